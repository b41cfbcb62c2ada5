/*
 * Draws a small filled triangle pointing left inside a fixed 13dp box, coloured from a string set
 * through setBackGroundColor, with a divider-coloured outline when that colour resolves to opaque
 * white. Each onDraw resets and rebuilds both paints and paths, so setBackGroundColor only has to
 * store the string and invalidate.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.util.ColorUtil;
import com.zalrevio.weizhushou.R;

/**
 *自定义三角形View
 */
public class TriangleView extends View {

    /**
     * Starts empty; onDraw passes it to ColorUtil.getColor with opaque white as the given default.
     */
    private String colorStr = "";

    private Paint paint = new Paint();
    private Path path = new Path();
    private Paint pStroke = new Paint();
    private Path strokePath = new Path();

    public TriangleView(Context context) {
        super(context);
        invalidate();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        invalidate();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();
        int color = ColorUtil.getColor(colorStr,0xFFFFFFFF);
        paint.setColor(color);
        path.reset();
        // The right edge runs down x = 13dp from the top to 13dp, and the apex sits at (6dp,
        // 6.5dp) halfway down, so the triangle points left; these coordinates are fixed and don't
        // scale with the view's size.
        path.moveTo(DensityUtils.dip2px(13), 0);
        path.lineTo(DensityUtils.dip2px(6), DensityUtils.dip2px(6.5f));
        path.lineTo(DensityUtils.dip2px(13), DensityUtils.dip2px(13));
        path.close();
        canvas.drawPath(path, paint);
        // 背景色为白色，增加边框色
        if (color == 0xFFFFFFFF){
            pStroke.reset();
            pStroke.setColor(ContextCompat.getColor(getContext(), R.color.default_divider));
            pStroke.setStyle(Paint.Style.STROKE);
            pStroke.setStrokeWidth(2.0f);
            strokePath.reset();
            // The stroke path is not closed, so only the two slanted edges are outlined, not the
            // vertical right edge.
            strokePath.moveTo(DensityUtils.dip2px(13), 0);
            strokePath.lineTo(DensityUtils.dip2px(6), DensityUtils.dip2px(6.5f));
            strokePath.lineTo(DensityUtils.dip2px(13), DensityUtils.dip2px(13));
            canvas.drawPath(strokePath, pStroke);
        }
    }

    public void setBackGroundColor(String colorStr){
        this.colorStr = colorStr;
        invalidate();
    }
}
