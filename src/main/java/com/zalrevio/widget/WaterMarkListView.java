/*
 * A ListView that can paint a watermark behind its rows through a WaterMarkLayoutUtil bound to
 * this view. Unlike the layout variants, it is off by default. It is turned on either by a boolean
 * XML attribute read at construction or later through setShowWater. Each draw pass paints the
 * watermark onto the canvas before the rows.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrevio.weizhushou.R;

public class WaterMarkListView extends ListView {

    public WaterMarkListView(Context context) {
        super(context);
        // With no AttributeSet, showWater keeps its false default.
        initWaterMarkUtil(context, this, null);
    }

    public WaterMarkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWaterMarkUtil(context, this, attrs);
    }

    public WaterMarkListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWaterMarkUtil(context, this, attrs);
    }

    private WaterMarkLayoutUtil waterMarkLayoutUtil;
    /**
     * Starts off; the XML attribute or setShowWater may enable it.
     */
    private boolean showWater = false;

    public void setShowWater(boolean showWater) {
        this.showWater = showWater;
        invalidate();
    }

    /**
     * 用于给指定的布局或者listView加背景图片
     */
    private void initWaterMarkUtil(Context context, ViewGroup viewGroup, AttributeSet attrs) {
        waterMarkLayoutUtil = new WaterMarkLayoutUtil(context, viewGroup);
        if (attrs != null) {
            // Index 0 is the first attribute declared in the WaterMarkListView styleable. A
            // missing attribute yields false.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WaterMarkListView);
            showWater = a.getBoolean(0, false);
            // The TypedArray must be recycled after reading so the framework can reuse it.
            a.recycle();
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Painting before super puts the watermark under the list rows and dividers.
        if (showWater && waterMarkLayoutUtil != null)
            waterMarkLayoutUtil.drawWaterMark(canvas);
        super.dispatchDraw(canvas);
    }
}
