/*
 * Shows a centered row of round dots that marks which page of a pager is current: the current dot
 * uses the theme's primary color at a larger size, and the rest use the disabled color at a
 * smaller size. setDotCount rebuilds every child ImageView from scratch. setCurrent and setSize
 * only swap drawables on the existing children. A current index outside 0 to dotCount-1 leaves
 * every dot in the not-current style.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.theme.ThemeUtils;

public class DotPagerIndicator extends LinearLayout {
    /**
     * Kept because initView creates the dot ImageViews from it, and initDotDrawable builds nothing
     * while it is null.
     */
    private Context context;
    private int dotCount = 0;
    private int current = 0;
    private Drawable currentDrawable;
    private Drawable notCurrentDrawable;

    /**
     * Dot sizes in dip, 6 for the current dot and 5 for the others; mNotCurSize also sets each
     * dot's left and right margin.
     */
    private int mCurSize = 6;
    private int mNotCurSize = 5;


    /**
     * Each constructor runs initView while dotCount is still 0, so only the drawables and
     * centering are set up; no dots exist until setDotCount is called.
     */
    public DotPagerIndicator(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public DotPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public DotPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public DotPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    private void initDotDrawable() {
        if (context == null) {
            return;
        }
        // Built only when missing, so repeated rebuilds reuse the same two drawables; setSize is
        // the only place that replaces them.
        if (currentDrawable == null) {
            currentDrawable = getShape(ThemeUtils.sPrimaryColor, mCurSize);
        }
        if (notCurrentDrawable == null) {
            notCurrentDrawable = getShape(ThemeUtils.sPrimaryDisableColor, mNotCurSize);
        }
    }
    /**
     * The corner radius equals the side length, more than half of it, so the corners round fully
     * into a dot; with size 6 on a 2x screen, that is a 12x12 px shape with radius 12 px.
     */
    private Drawable getShape(int color, int size) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setSize(DensityUtils.dip2px(size), DensityUtils.dip2px(size));
        gradientDrawable.setCornerRadius(DensityUtils.dip2px(size));
        return gradientDrawable;
    }

    private void initView() {
        // Clearing first makes a new count replace the old dots: setDotCount(3) followed by
        // setDotCount(5) leaves 5 dots, not 8.
        removeAllViews();
        initDotDrawable();
        setGravity(Gravity.CENTER);
        if (dotCount > 0) {
            for (int index = 0; index < dotCount; index++) {
                ImageView imageView = new ImageView(context);
                if (current < 0 || current >= dotCount) {
                    imageView.setImageDrawable(notCurrentDrawable);
                } else {//如果越界,则全部不设置成当前position
                    if (current == index) {
                        imageView.setImageDrawable(currentDrawable);
                    } else {
                        imageView.setImageDrawable(notCurrentDrawable);
                    }
                }
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Margins are fixed when each dot is created, so a later setSize does not change
                // the spacing; with the defaults, neighbouring dots sit 10 dip apart and have 8
                // dip above and below.
                layoutParams.leftMargin = DensityUtils.dip2px(mNotCurSize);
                layoutParams.rightMargin = DensityUtils.dip2px(mNotCurSize);
                layoutParams.topMargin = DensityUtils.dip2px(8);
                layoutParams.bottomMargin = DensityUtils.dip2px(8);
                imageView.setLayoutParams(layoutParams);
                addView(imageView);
            }
        }

    }

    public int getDotCount() {
        return dotCount;
    }

    /**
     * current is kept across the rebuild: with current 3, setDotCount(3) makes every dot
     * not-current, and setDotCount(4) highlights the fourth.
     */
    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        initView();
    }

    public int getCurrent() {
        return current;
    }

    /**
     * Only restyles the first dotCount children and skips any that are missing; the index is
     * stored even when out of range, so a later setDotCount can make it valid.
     */
    public void setCurrent(int current) {
        this.current = current;
        for (int i = 0; i < dotCount; i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            if(imageView!=null) {
                if (current < 0 || current >= dotCount) {
                    imageView.setImageDrawable(notCurrentDrawable);
                } else {//如果越界,则全部不设置成当前position
                    if (current == i) {
                        imageView.setImageDrawable(currentDrawable);
                    } else {
                        imageView.setImageDrawable(notCurrentDrawable);
                    }
                }
            }
        }
    }

    /**
     * Replaces both drawables with new sizes, then calls setCurrent so the existing dots pick them
     * up without a rebuild.
     */
    public void setSize(int curSize, int notCurSize) {
        mCurSize = curSize;
        mNotCurSize = notCurSize;
        currentDrawable = getShape(ThemeUtils.sPrimaryColor, mCurSize);
        notCurrentDrawable = getShape(ThemeUtils.sPrimaryDisableColor, mNotCurSize);
        setCurrent(current);
    }
}
