/*
 * A list view that drives a MultiStateAdapter by reading four placeholder layout ids from XML
 * attributes and passing them to the adapter in setAdapter. After every measure pass it gives the
 * adapter its measured height, so placeholder rows fill the list. The ids are copied only inside
 * setAdapter, so the setters below must be called before it to have any effect on the adapter.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zalrevio.weizhushou.R;

public class MultiStateListView extends WaterMarkListView {
    private MultiStateAdapter adapter;
    private int loadingViewResId;
    private int emptyViewResId;
    private int errorViewResId;
    private int initViewResId;

    public MultiStateListView(Context context) {
        super(context);
        init(null);
    }

    public void setAdapter(MultiStateAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        this.adapter.setMultiStateResourceId(getInitViewResId(), getLoadingViewResId(), getEmptyViewResId(), getErrorViewResId());
    }

    public MultiStateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MultiStateListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * The one-argument constructor passes no attributes, so all four ids stay 0, which the adapter
     * treats as no layout. Each id is read by styleable index with 0 as the fallback, and the
     * TypedArray is recycled once the values are copied.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.MultiStateListView);
            loadingViewResId = a.getResourceId(3, 0);
            emptyViewResId = a.getResourceId(0, 0);
            errorViewResId = a.getResourceId(1, 0);
            initViewResId = a.getResourceId(2, 0);
            a.recycle();
        }
    }

    public int getLoadingViewResId() {
        return loadingViewResId;
    }

    public void setLoadingViewResId(int loadingViewResId) {
        this.loadingViewResId = loadingViewResId;
    }

    public int getEmptyViewResId() {
        return emptyViewResId;
    }

    public void setEmptyViewResId(int emptyViewResId) {
        this.emptyViewResId = emptyViewResId;
    }

    public int getErrorViewResId() {
        return errorViewResId;
    }

    public void setErrorViewResId(int errorViewResId) {
        this.errorViewResId = errorViewResId;
    }

    public int getInitViewResId() {
        return initViewResId;
    }

    public void setInitViewResId(int initViewResId) {
        this.initViewResId = initViewResId;
    }

    public enum State {
        INIT,
        LOADING,
        EMPTY,
        ERROR,
        NORMAL
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs on every measure, so the adapter's placeholder height follows the list's size. The
        // new value is only used the next time getView builds a placeholder, because setHeight
        // does not refresh the list.
        int height = getMeasuredHeight();
        if (adapter != null)
            this.adapter.setHeight(height);
    }
}
