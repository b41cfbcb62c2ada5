/*
 * If a left compound drawable is present, onDraw adds the text width, the drawable width and the
 * drawable padding. It then shifts the canvas right by half of the spare content width before the
 * normal draw, so the text and the drawable appear centred as one group. The constructor sets
 * start gravity so that this shift is measured from the left edge.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that draws its left drawable and its text together in the horizontal centre.
 */
public class DrawableTextView extends AppCompatTextView {

    public DrawableTextView(Context context) {
        this(context, null);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the constructor checks for a left drawable, so one added later with setDrawable
        // keeps the earlier gravity.
        if (getCompoundDrawables()[0] != null) {
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Puts the drawable at the given side (0 left, 1 top, 2 right, 3 bottom), sized width x height.
     */
    public void setDrawable(int position, Drawable drawable, int width, int height) {
        // setCompoundDrawables uses the drawable's own bounds, so width and height set here are
        // the drawn size.
        drawable.setBounds(0, 0, width, height);
        Drawable[] drawables = getCompoundDrawables();
        drawables[position] = drawable;
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        if (left == null) {
            super.onDraw(canvas);
            return;
        }
        float bodyWidth = getPaint().measureText(getText().toString()) + left.getBounds().width() + getCompoundDrawablePadding();
        // Example: content width 300, text 100, drawable 24 and padding 8 give an offset of
        // (300-132)/2 = 84. Text wider than the space gives a negative offset, which is clamped to
        // 0.
        float offset = (getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth) / 2;
        canvas.save();
        canvas.translate(Math.max(offset, 0), 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
