/*
 * Draws a vertical strip of index letters and turns touches on it into letter selections. The
 * letters live in a static array set through setIndexs, and onDraw paints one per singleHeight
 * row, highlighting the touched one. Touch handling maps the y position to a row, tells the
 * listener, and shows the letter in the attached TextView. Lifting the finger clears the highlight
 * and hides that text.
 */
package com.zalrevio.mobileplatform.contact.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

public class SideBar extends View {
    /**
     * Static, so every SideBar instance draws and hit-tests the same letters.
     */
    public static String[] indexes;
    /**
     * Each row is 17dp converted to pixels. The activity also uses it to size the view, so drawing
     * and layout stay in step.
     */
    public static final int singleHeight = DensityUtils.dip2px(17);
    /**
     * -1 means no letter is highlighted.
     */
    private int choose = -1;
    private Paint paint = new Paint();
    private TextView mTextDialog;
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private Context context;

    public SideBar(Context context) {
        super(context);
        this.context = context;
    }

    public SideBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public SideBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
    }

    /**
     * 重写这个方法
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(); // 获取对应宽度
        if (indexes != null && indexes.length > 0) {
            for (int i = 0; i < indexes.length; i++) {
                paint.setColor(Color.parseColor("#888888"));
                paint.setAntiAlias(true);
                paint.setTextSize(DensityUtils.sp2px(12));
                if (i == choose) {
                    paint.setColor(Color.parseColor("#3398ff"));
                    paint.setFakeBoldText(true);
                }
                // 测量字符宽度
                float xPos = width / 2 - paint.measureText(indexes[i]) / 2;
                // This is the text baseline at the bottom of row i: row 0 at singleHeight, row 1
                // at twice that.
                float yPos = singleHeight * i + singleHeight;
                canvas.drawText(indexes[i], xPos, yPos, paint);
                // Resetting clears the highlight colour and bold setting before the next letter is
                // drawn.
                paint.reset();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = choose;
        final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        // The touch height is scaled to a row index. For example, with a height of 340px and 20
        // letters, y = 100 gives 100 / 340 × 20 ≈ 5.88, which truncates to row 5.
        final int c = (int) (y / getHeight() * indexes.length);// 点击y坐标所占总高度的比例*letters数组的长度就等于点击letters中的个数

        switch (action) {
            // Only ACTION_UP clears the state. Down, move and every other action go to the default
            // branch.
            case MotionEvent.ACTION_UP:
                ViewUtil.setBackground(SideBar.this, new ColorDrawable(0));
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.sidebar_background);
                drawable.setAlpha(60);
                ViewUtil.setBackground(SideBar.this,drawable);
                // The listener fires only when the finger enters a new row, and rows outside the
                // array are ignored.
                if (oldChoose != c) {
                    if (c >= 0 && c < indexes.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(indexes[c]);
                        }
                        if (mTextDialog != null) {
                            mTextDialog.setText(indexes[c]);
                            mTextDialog.setVisibility(View.VISIBLE);
                        }

                        choose = c;
                        invalidate();
                    }
                }
                break;
        }
        // The view consumes every touch event it is given.
        return true;
    }

    /**
     * 向外公开的方法
     *
     * @param onTouchingLetterChangedListener
     */
    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    public void setIndexs(String[] strings) {
        indexes = strings;
        // Only a new layout is requested here; the bar redraws on its next draw pass.
        requestLayout();
    }

    /**
     * 设置
     *
     * @param text
     */
    public void setTextView(TextView text) {
        mTextDialog = text;
    }

    /**
     * 接口
     *
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

}
