// Stands in for the customised EaseUI kit: the row of extra input actions (picture, camera, ...).
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the items out in one horizontal row, unlike EaseUI, whose extend menu is a grid of four
 * columns.
 */
public class EaseChatExtendMenu extends LinearLayout {
    public interface EaseChatExtendMenuItemClickListener {
        void onClick(int itemId, View view);
    }

    private final List<int[]> items = new ArrayList<>();
    private final List<EaseChatExtendMenuItemClickListener> listeners = new ArrayList<>();

    public EaseChatExtendMenu(Context context) {
        this(context, null);
    }

    public EaseChatExtendMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerMenuItem(int nameRes, int drawableRes, int itemId, EaseChatExtendMenuItemClickListener listener) {
        items.add(new int[]{nameRes, drawableRes, itemId});
        listeners.add(listener);
    }

    /** Builds one item (icon over name) per registered entry. */
    public void init() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < items.size(); i++) {
            final int[] item = items.get(i);
            final EaseChatExtendMenuItemClickListener listener = listeners.get(i);
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding((int) (12 * density), (int) (8 * density), (int) (12 * density), (int) (8 * density));
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(item[1]);
            cell.addView(icon, (int) (48 * density), (int) (48 * density));
            TextView name = new TextView(getContext());
            name.setText(item[0]);
            cell.addView(name);
            cell.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(item[2], v);
                }
            });
            addView(cell);
        }
    }
}
