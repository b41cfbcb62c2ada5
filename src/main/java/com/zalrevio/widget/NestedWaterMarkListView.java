/*
 * A list view measured with an AT_MOST height so large that it lays out every row at full height,
 * so it can sit inside another scrolling container.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NestedWaterMarkListView extends WaterMarkListView {
    public NestedWaterMarkListView(Context context) {
        super(context);
    }

    public NestedWaterMarkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedWaterMarkListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifted right by 2 because MeasureSpec keeps its mode in the top two bits, so the size
        // must fit in the lower 30.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
