/*
 * A compound view that inflates the search bar layout into itself and hands out its mic icon and
 * text view so callers can configure them.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.weizhushou.R;

public class SearchView extends RelativeLayout {

    private Context context;

    //搜索 右侧图标
    private ImageView micIcon;
    //搜索输入框
    private TextView textView;

    private View searchView;

    public SearchView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public SearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        // With attachToRoot true, the layout's children become children of this view, and the
        // returned view is this layout itself.
        searchView = LayoutInflater.from(context).inflate(R.layout.view_search, this, true);
        micIcon = searchView.findViewById(R.id.micIcon);
        // The lookup runs once at construction; getTextView returns null if the inflated layout
        // has no view with this id.
        textView = searchView.findViewById(androidx.media.R.id.text);
    }

    public ImageView getMicIcon() {
        return micIcon;
    }

    public TextView getTextView(){
        return textView;
    }

}
