/*
 * Draws a circular capture button: an outer ring, a progress arc over it that starts at the top
 * and sweeps clockwise, and an inner filled circle that becomes a rounded square in VIDEO mode
 * while takingVideo is set. onMeasure makes the view square and derives the drawing rectangles,
 * which onDraw paints in order. Touches animate the inner circle only in PICTURE mode. When the
 * finger lifts inside the bounds, the listener receives the current mode. setMode, the progress
 * setters and reset change the colors or the arc and then redraw.
 */
package com.zalrevio.watermarkcamera.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

/**
 * 拍摄按钮
 */
public class TakeButton extends View {
    private static final String TAG = "TakeButton";

    /**
     * All three colors start white in init; only setMode changes buttonColor afterwards.
     */
    private int color, progressColor, buttonColor;
    private float progressWidth, gapWidth, roundButtonRadius;
    private int maxProgress, currentProgress;
    private Paint paint;
    private final RectF progressOval = new RectF();
    private final RectF buttonOval = new RectF();
    private final RectF currentButtonOval = new RectF();
    private final RectF roundButtonOval = new RectF();
    private Mode mode = Mode.PICTURE;
    private OnTakeButtonClickListener onTakeButtonClickListener;
    private boolean takingVideo = false;

    public TakeButton(Context context) {
        this(context, null);
    }

    public TakeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TakeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        color = 0xFFFFFFFF;
        progressColor = 0xFFFFFFFF;
        buttonColor = 0xFFFFFFFF;
        progressWidth = QMUIDisplayHelper.dp2px(context, 6);
        gapWidth = QMUIDisplayHelper.dp2px(context, 2);
        roundButtonRadius = QMUIDisplayHelper.dp2px(context, 5);
        maxProgress = 100;
        currentProgress = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * EXACTLY uses the spec size, AT_MOST caps the default at the spec size, and any other mode
     * returns the default. For example, a default of 180 px under AT_MOST 150 gives 150.
     */
    public static int measureSize(int measureSpec, int defaultSize) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        } else {
            result = defaultSize;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = QMUIDisplayHelper.dp2px(getContext(), 60);
        // The smaller of the two measured sides is used for both, so the button is square.
        size = Math.min(measureSize(widthMeasureSpec, size), measureSize(heightMeasureSpec, size));
        setMeasuredDimension(size, size);
        progressOval.set(0, 0, size, size);
        // Insets by half the stroke so that the ring stroke, centered on this oval, stays inside
        // the view.
        progressOval.inset(progressWidth / 2f, progressWidth / 2f);
        buttonOval.set(progressOval);
        // Another half stroke plus the gap puts the inner circle gapWidth inside the ring's inner
        // edge. At 60 dp the ring oval spans 3..57 dp and the button 8..52 dp.
        buttonOval.inset(progressWidth / 2f + gapWidth, progressWidth / 2f + gapWidth);
        roundButtonOval.set(buttonOval);
        // r - r·sin45° is the inset that fits a square exactly inside the button circle, and the
        // extra 5 dp shrinks it further. For a 44 dp button, r is 22, so each side moves in about
        // 6.4 + 5 = 11.4 dp, leaving a square about 21 dp wide.
        float rOffset = buttonOval.width() / 2 - (float) (buttonOval.width() / 2 * Math.sin(Math.toRadians(45))) + QMUIDisplayHelper.dp2px(getContext(), 5);
        roundButtonOval.inset(rOffset, rOffset);
        // Each measure pass resets the animated inner circle to full size.
        currentButtonOval.set(buttonOval);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCircle(canvas);
        drawProgress(canvas);
        drawButton(canvas);
    }

    // 绘制外环
    private void drawCircle(Canvas canvas) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        canvas.drawCircle(progressOval.centerX(), progressOval.centerY(), progressOval.width() / 2, paint);
    }

    // 绘制进度
    private void drawProgress(Canvas canvas) {
        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The sweep is 360 * current / max computed in float, starting at -90 (the top); for
        // example, 25 of 100 sweeps 90°.
        canvas.drawArc(progressOval, -90, (float) 360 * currentProgress / maxProgress, false, paint);
    }

    // 绘制内圆
    private void drawButton(Canvas canvas) {
        paint.setColor(buttonColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        if (mode == Mode.VIDEO && takingVideo) {
            // 停止状态用圆角正方形表示
            canvas.drawRoundRect(roundButtonOval, roundButtonRadius, roundButtonRadius, paint);
        } else {
            canvas.drawCircle(currentButtonOval.centerX(), currentButtonOval.centerY(), currentButtonOval.width() / 2, paint);
        }
    }

    // 切换按钮缩放动画
    private void toggleButtonAnim(boolean isScale) {
        // Animates an inset from 0 to one eighth of the button width, or back, over 100 ms; a 44
        // dp circle shrinks to 33 dp.
        ValueAnimator valueAnim = isScale ? ValueAnimator.ofFloat(0, buttonOval.width() / 8f) : ValueAnimator.ofFloat(buttonOval.width() / 8f, 0);
        valueAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            currentButtonOval.set(buttonOval.left + value, buttonOval.top + value, buttonOval.right - value, buttonOval.bottom - value);
            invalidate();
        });
        valueAnim.setDuration(100);
        valueAnim.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, every touch is consumed with no animation and no callback.
        if (!isEnabled()) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (mode) {
                    case PICTURE:
                        // 拍照模式下按下按钮会缩小内圆
                        toggleButtonAnim(true);
                        break;
                    case VIDEO:
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                switch (mode) {
                    case PICTURE:
                        // 拍照模式下抬起时内圆回到原大小
                        toggleButtonAnim(false);
                        break;
                    case VIDEO:
                        break;
                }
                // 抬起点在按钮外时视为取消
                if (event.getX() < 0 || event.getX() > getWidth() || event.getY() < 0 || event.getY() > getHeight()) {
                    Log.d(TAG, "onTouchEvent: cancel");
                    break;
                }
                // Reached only for lifts inside the view; the listener gets the mode in effect at
                // lift time.
                if (onTakeButtonClickListener != null) {
                    onTakeButtonClickListener.onTakeButtonClick(mode);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled press never reaches the listener; in picture mode it only restores
                // the circle.
                if (mode == Mode.PICTURE) {
                    toggleButtonAnim(false);
                }
                break;
        }
        return true;
    }

    /**
     * 拍摄模式
     */
    public enum Mode {
        PICTURE, VIDEO
    }

    /**
     * 设置拍摄模式
     *
     * @param mode 拍摄模式
     */
    public void setMode(Mode mode) {
        // PICTURE fills the progress ring completely and makes the button white; VIDEO clears the
        // ring and switches the button to another color.
        switch (mode) {
            case PICTURE:
                buttonColor = 0xFFFFFFFF;
                currentProgress = maxProgress;
                break;
            case VIDEO:
                buttonColor = 0xFFF83029;
                currentProgress = 0;
                break;
        }
        this.mode = mode;
        invalidate();
    }

    /**
     * 处理点击监听
     */
    public interface OnTakeButtonClickListener {
        void onTakeButtonClick(Mode mode);
    }

    /**
     * 配置按钮点击监听
     */
    public void setOnTakeButtonClickListener(OnTakeButtonClickListener onTakeButtonClickListener) {
        this.onTakeButtonClickListener = onTakeButtonClickListener;
    }

    /**
     * 设置进度最大值
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    /**
     * 设置当前进度
     */
    public void setProgress(int progress) {
        currentProgress = progress;
        invalidate();
    }

    /**
     * 设置当前进度百分比
     */
    public void setPercent(float percent) {
        // percent is a fraction of maxProgress and is truncated: 0.5 with a max of 100 gives 50,
        // and 0.999 gives 99.
        currentProgress = (int) (percent * maxProgress);
        invalidate();
    }

    /**
     * 重置为未拍摄状态
     */
    public void reset() {
        // Mode and colors are kept; only progress and takingVideo return to their start values, so
        // in PICTURE mode the full ring set by setMode is cleared.
        currentProgress = 0;
        takingVideo = false;
        invalidate();
    }
}
