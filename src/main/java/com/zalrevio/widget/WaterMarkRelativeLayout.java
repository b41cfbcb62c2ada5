/*
 * A RelativeLayout that paints a watermark behind its children. Each constructor binds a
 * WaterMarkLayoutUtil to this view, and every draw pass asks it to paint onto the canvas before
 * the children. The watermark is shown by default and can be toggled at runtime with setShowWater.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class WaterMarkRelativeLayout extends RelativeLayout {

    public WaterMarkRelativeLayout(Context context) {
        super(context);
        initWaterMarkUtil(context, this);
    }

    public WaterMarkRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWaterMarkUtil(context, this);
    }

    public WaterMarkRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWaterMarkUtil(context, this);
    }
    private WaterMarkLayoutUtil waterMarkLayoutUtil;
    /**
     * Defaults to on. No XML attribute is read, so only setShowWater can disable it.
     */
    private boolean showWater = true;

    public void setShowWater(boolean showWater) {
        this.showWater = showWater;
        // Invalidating forces dispatchDraw to run again with the new flag.
        invalidate();
    }

    /**
     * 用于给指定的布局或者listview加背景图片
     */
    private void initWaterMarkUtil(Context context, ViewGroup viewGroup){
        waterMarkLayoutUtil = new WaterMarkLayoutUtil(context, viewGroup);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Drawing first keeps the watermark underneath the children.
        if (showWater && waterMarkLayoutUtil != null)
            waterMarkLayoutUtil.drawWaterMark(canvas);
        super.dispatchDraw(canvas);
    }
}
