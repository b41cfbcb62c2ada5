/*
 * onMeasure keeps the given width and asks for a height that fits the taller of the two bar
 * strokes and the text. It also stores the width inside the padding in mRealWidth, which onDraw
 * depends on. onDraw works along the vertical centre line: first the reached line, then the
 * percent text at the progress position, then the unreached line after the text. Half of
 * mTextOffset is left as a gap on each side of the text.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with the percentage drawn after the reached part.
 */
public class HorizontalProgressBarWithNumber extends ProgressBar {

    protected Paint mPaint = new Paint();
    protected int mTextColor = Color.parseColor("#229AFF");
    protected int mTextSize = sp2px(10);
    protected int mTextOffset = dp2px(10);
    protected int mReachedBarColor = Color.parseColor("#229AFF");
    protected int mReachedProgressBarHeight = dp2px(2);
    protected int mUnReachedBarColor = Color.parseColor("#D3D6DA");
    protected int mUnReachedProgressBarHeight = dp2px(2);
    protected boolean mIfDrawText = true;
    /**
     * Width between the paddings, set in onMeasure and used by onDraw; it is 0 until the first
     * measure.
     */
    protected int mRealWidth;

    public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setTextSize(mTextSize);
        mPaint.setColor(mTextColor);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float textHeight = mPaint.descent() - mPaint.ascent();
        int expect = (int) (getPaddingTop() + getPaddingBottom()
                + Math.max(Math.max(mReachedProgressBarHeight, mUnReachedProgressBarHeight), Math.abs(textHeight)));
        setMeasuredDimension(width, resolveSize(expect, heightMeasureSpec));
        mRealWidth = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(getPaddingLeft(), getHeight() / 2f);

        float radio = getProgress() * 1.0f / getMax();
        // Example: progress 30 of max 100 with mRealWidth 400 gives x = 120; the int cast drops
        // any fraction.
        float progressPosX = (int) (mRealWidth * radio);
        // The label shows the raw progress value, so it equals a percentage only when max is 100.
        String text = getProgress() + "%";
        float textWidth = mPaint.measureText(text);
        // ascent is negative, so half of descent plus ascent is the text's centre offset. Using
        // its negation as the baseline centres the text on y 0.
        float textHeight = (mPaint.descent() + mPaint.ascent()) / 2;
        boolean noNeedBg = false;
        // A label that would run past the end is pinned to the right edge, and no unreached line
        // is drawn because no room is left after it.
        if (progressPosX + textWidth > mRealWidth) {
            progressPosX = mRealWidth - textWidth;
            noNeedBg = true;
        }
        float endX = progressPosX - mTextOffset / 2f;
        // The reached line ends half a gap before the text and is skipped when that end is not
        // past 0, e.g. at progress 0.
        if (endX > 0) {
            mPaint.setColor(mReachedBarColor);
            mPaint.setStrokeWidth(mReachedProgressBarHeight);
            canvas.drawLine(0, 0, endX, 0, mPaint);
        }
        if (mIfDrawText) {
            mPaint.setColor(mTextColor);
            canvas.drawText(text, progressPosX, -textHeight, mPaint);
        }
        if (!noNeedBg) {
            float start = progressPosX + mTextOffset / 2f + textWidth;
            mPaint.setColor(mUnReachedBarColor);
            mPaint.setStrokeWidth(mUnReachedProgressBarHeight);
            canvas.drawLine(start, 0, mRealWidth, 0, mPaint);
        }
        canvas.restore();
    }

    protected int dp2px(int dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, getResources().getDisplayMetrics());
    }

    protected int sp2px(int spVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal, getResources().getDisplayMetrics());
    }
}
