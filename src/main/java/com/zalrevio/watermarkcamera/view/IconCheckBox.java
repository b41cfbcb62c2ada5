/*
 * Image view that keeps its own checked flag and copies it into the view's selected state, so a
 * state-list image can show on and off. toggle goes through setChecked, which also redraws. With
 * no drawable set, onDraw rebuilds the bolt from fractions of the current size on every frame, so
 * the shape scales with the view.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Checkable icon button (the flash switch). Without an image it draws a lightning bolt, white when
 * checked and grey when not; with an image, the checked state is its selected state.
 */
public class IconCheckBox extends AppCompatImageView implements Checkable {

    private boolean checked;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bolt = new Path();

    public IconCheckBox(Context context) {
        this(context, null);
    }

    public IconCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 40dp minimum is converted with the display density, e.g. density 3 gives 120px on
        // each side.
        setMinimumWidth((int) (40 * getResources().getDisplayMetrics().density));
        setMinimumHeight((int) (40 * getResources().getDisplayMetrics().density));
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // A state-list image reacts to the selected state, while the drawn bolt reads the flag in
        // onDraw and needs invalidate to pick up the new colour.
        setSelected(checked);
        invalidate();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A set image replaces the bolt entirely.
        if (getDrawable() != null) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        // Reset drops the previous frame's points before the path is rebuilt at the current width
        // and height.
        bolt.reset();
        bolt.moveTo(w * 0.55f, h * 0.15f);
        bolt.lineTo(w * 0.3f, h * 0.55f);
        bolt.lineTo(w * 0.5f, h * 0.55f);
        bolt.lineTo(w * 0.42f, h * 0.85f);
        bolt.lineTo(w * 0.72f, h * 0.42f);
        bolt.lineTo(w * 0.52f, h * 0.42f);
        bolt.close();
        paint.setColor(checked ? Color.WHITE : 0xFF888888);
        canvas.drawPath(bolt, paint);
    }
}
