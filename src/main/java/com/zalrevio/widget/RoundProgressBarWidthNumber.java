/*
 * Draws progress as a circular ring with the percentage centred inside, reusing the bar colours,
 * stroke heights and paint inherited from HorizontalProgressBarWithNumber. Construction reads the
 * radius attribute and turns the paint into an anti-aliased, round-capped stroke. onMeasure forces
 * a square size, recomputes mRadius to fit it and sizes oval to that radius. onDraw then paints
 * the unreached full circle, the reached arc over it and the text, all on a canvas shifted by the
 * padding and half the widest stroke.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.zalrevio.weizhushou.R;

/**
 * 带数字的圆形进度条（数字居中）
 *
 */
public class RoundProgressBarWidthNumber extends HorizontalProgressBarWithNumber {

    /**
     * 半径
     */
    private int mRadius = dp2px(30);

    /**
     * 画圆所在的距形区域
     */
    private RectF oval;

    /**
     * 最大画笔宽度
     */
    private int mMaxPaintWidth;

    public RoundProgressBarWidthNumber(Context context) {
        this(context, null);
        oval = new RectF();
    }

    public RoundProgressBarWidthNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The reached ring is 2.5 times the unreached height, truncated to int; for example, 4px
        // unreached gives 10px reached.
        mReachedProgressBarHeight = (int) (mUnReachedProgressBarHeight * 2.5f);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBarWidthNumber);
        // Index 0 is the first attribute of the styleable; when it is absent, the 30dp default
        // stays.
        mRadius = (int) ta.getDimension(0, mRadius);
        ta.recycle();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        oval = new RectF();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 最大的宽度（已到达/未到达）
        mMaxPaintWidth = Math.max(mReachedProgressBarHeight,
                mUnReachedProgressBarHeight);
        // The preferred side is the diameter plus the widest stroke plus horizontal padding; for
        // example, radius 90 and stroke 10 with no padding ask for 190.
        int expect = mRadius * 2 + mMaxPaintWidth + getPaddingLeft()
                + getPaddingRight();
        //(内圆半径*2 + 宽)
        // 尺寸最好是正方形
        int width = resolveSize(expect, widthMeasureSpec);
        int height = resolveSize(expect, heightMeasureSpec);
        // Taking the smaller resolved side keeps the view square; for example, resolved 300x200
        // gives 200, and mRadius becomes (200 - 10) / 2 = 95.
        int realWidth = Math.min(width, height);
        // 调整半径（最大绘制区域）
        mRadius = (realWidth - getPaddingLeft() - getPaddingRight() - mMaxPaintWidth) / 2;
        setMeasuredDimension(realWidth, realWidth);

        if (oval != null) {
            // The oval sits at the origin, and the translate in onDraw moves it into place
            // together with the circle and the text.
            oval.set(0.0F, 0.0F, (float) (mRadius * 2), (float) (mRadius * 2));
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        String text = getProgress() + "%";
        // 绘制文字区域
        float textWidth = mPaint.measureText(text);
        // Ascent is negative, so the sum is negative; for example, ascent -30 and descent 8 give
        // -22, and the baseline at mRadius + 11 centres the glyphs vertically.
        float y = mPaint.descent() + mPaint.ascent();

        // 圈心
        canvas.save();
        // Shifting by half the widest stroke keeps a stroke centred on the circle's edge inside
        // the view.
        canvas.translate(getPaddingLeft() + mMaxPaintWidth / 2, getPaddingTop() + mMaxPaintWidth / 2);
        // 绘制进度条
        mPaint.setStyle(Paint.Style.STROKE);
        // The style is set back to STROKE here because the text step at the end of the previous
        // draw left it at FILL.
        mPaint.setColor(mUnReachedBarColor);
        mPaint.setStrokeWidth(mUnReachedProgressBarHeight);
        canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
        // 已到达
        mPaint.setColor(mReachedBarColor);
        mPaint.setStrokeWidth(mReachedProgressBarHeight);
        // Progress 25 of max 100 gives 90 degrees; drawArc starts at the 3 o'clock position and
        // sweeps clockwise.
        float sweepAngle = getProgress() * 1.0f / getMax() * 360;
        canvas.drawArc(oval, 0, sweepAngle, false, mPaint); //根据进度画圆弧
        // 绘制文字
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, mRadius - textWidth / 2,
                mRadius - y / 2, mPaint);
        canvas.restore();
    }

}
