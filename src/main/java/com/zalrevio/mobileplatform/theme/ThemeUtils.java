/*
 * Builds the app's themed drawables and color lists from a small set of public static colors. init
 * replaces the default primary colors and creates the single instance that getInstance hands out,
 * so instance methods can be reached only after init has run. The shape helpers produce
 * GradientDrawables whose sizes pass through DensityUtils.dip2px, and the button backgrounds
 * combine three such shapes in a StateListDrawable. The vector helpers load drawables through
 * MyApplication's resources and theme, then tint them. Every method reads the static colors at
 * call time, so changing a color affects only drawables built afterwards.
 */
package com.zalrevio.mobileplatform.theme;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.MyApplication;

public class ThemeUtils {
    /**
     * Stays null until init is called; getInstance never creates it.
     */
    private static ThemeUtils instance;
    /**
     * init does not change this value, so the default button background always uses this
     * translucent disabled color.
     */
    public static int sDisableColor = 0x33D8D8D8;
    public static int sPrimaryColor = 0xFF3296FA;
    public static int sPrimaryDarkColor = 0xFF2061A0;
    public static int sPrimaryDisableColor = 0xFF95D0F8;

    public static int sTabLogoColor = 0xFF323233;

    private ThemeUtils() {
    }

    /**
     * Overwrites the primary, dark and disabled colors that later shapes, tints and buttons read,
     * then creates the instance.
     */
    public static void init() {
        // 这里是自定义的颜色
        sPrimaryColor = 0xFF4162FF;
        sPrimaryDarkColor = 0xFF344ECC;
        sPrimaryDisableColor = 0xFFC9CCD1;
        instance = new ThemeUtils();
    }

    public static ThemeUtils getInstance() {
        return instance;
    }

    //获取shape
    public Drawable getShapeSize(int width, int height) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(sPrimaryColor);
        // Width and height use the same units as the radius arguments below and pass through
        // DensityUtils.dip2px before being set as the intrinsic size.
        gradientDrawable.setSize(DensityUtils.dip2px(width), DensityUtils.dip2px(height));
        return gradientDrawable;
    }

    //获取shape
    public Drawable getShape(int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(sPrimaryColor);
        gradientDrawable.setCornerRadius(DensityUtils.dip2px(radius));
        return gradientDrawable;
    }

    //获取shape
    public Drawable getShape(int radius, int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(DensityUtils.dip2px(radius));
        return gradientDrawable;
    }

    /**
     * Sets no fill color, so only a stroke of the given width and color is drawn around the
     * rounded outline.
     */
    public Drawable getShape(int radius, int strokeWidth, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(DensityUtils.dip2px(radius));
        gradientDrawable.setStroke(DensityUtils.dip2px(strokeWidth), strokeColor);
        return gradientDrawable;
    }

    //hack tint主题色
    public Drawable tintDrawable(Drawable drawable) {
        // Taking a new drawable from the constant state, when there is one, keeps the tint off
        // other drawables created from the same resource.
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState != null) {
            drawable = constantState.newDrawable();
        }
        // mutate gives the wrapped drawable its own state, so setTint changes only this copy.
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, sPrimaryColor);
        return drawable;
    }


    //获取button背景
    public Drawable getButtonBackground() {
        return getButtonBackground(sPrimaryDarkColor, sDisableColor, sPrimaryColor);
    }

    //获取button背景
    public Drawable getButtonBackground(int pressColor, int disableColor, int normalColor) {
        StateListDrawable source = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so pressed is checked before
        // not-enabled (the minus sign means the state is absent). All three entries use the same
        // 4-unit radius.
        source.addState(new int[]{android.R.attr.state_pressed}
                , getShape(4, pressColor));
        source.addState(new int[]{-android.R.attr.state_enabled}
                , getShape(4, disableColor));
        // The empty state set matches any state, so it must stay last; placed earlier it would
        // hide the pressed and disabled entries.
        source.addState(new int[]{}
                , getShape(4, normalColor));
        return source;
    }

    //设置button背景颜色
    public void setButton(TextView textView) {
        textView.setBackground(getButtonBackground());
    }

    //设置button背景颜色
    public void setButtonPrimary(TextView textView) {
        textView.setBackground(getButtonBackground(sPrimaryDarkColor, sPrimaryDisableColor, sPrimaryColor));
    }

    /**
     * The enabled entry comes first; the empty set is the fallback for any view that is not
     * enabled.
     */
    public ColorStateList getEnabledColors(int enableColor, int disableColor) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        enableColor,
                        disableColor
                }
        );
    }

    public ColorStateList getSelectedColors(int selectedColor, int unselectedColor) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{
                        selectedColor,
                        unselectedColor
                }
        );
    }

    public Drawable getSvgDrawableSelect(@DrawableRes int resId, @DrawableRes int unSelectoedId) {
        VectorDrawableCompat drawableAdd = VectorDrawableCompat.create(MyApplication.getInstance().getResources(), resId, MyApplication.getInstance().getTheme());
        VectorDrawableCompat drawableNoneAdd = VectorDrawableCompat.create(MyApplication.getInstance().getResources(), unSelectoedId, MyApplication.getInstance().getTheme());
        // Only the selected drawable is tinted with the primary color; the unselected one keeps
        // its own colors.
        drawableAdd.setTint(sPrimaryColor);
        StateListDrawable source = new StateListDrawable();
        source.addState(new int[]{android.R.attr.state_selected}, drawableAdd);
        source.addState(new int[]{-android.R.attr.state_selected}, drawableNoneAdd);
        return source;
    }

    public Drawable getSvgDrawable(@DrawableRes int resId) {
        VectorDrawableCompat drawableAdd = VectorDrawableCompat.create(MyApplication.getInstance().getResources(), resId, MyApplication.getInstance().getTheme());
        drawableAdd.setTint(sPrimaryColor);
        return drawableAdd;
    }

    public Drawable getSvgDrawable(@DrawableRes int resId, int color) {
        VectorDrawableCompat drawableAdd = VectorDrawableCompat.create(MyApplication.getInstance().getResources(), resId, MyApplication.getInstance().getTheme());
        drawableAdd.setTint(color);
        return drawableAdd;
    }

    public Drawable getSvgDrawable(@DrawableRes int resId, int paddingLeft, int paddingRight) {
        VectorDrawableCompat drawableAdd = VectorDrawableCompat.create(MyApplication.getInstance().getResources(), resId, MyApplication.getInstance().getTheme());
        drawableAdd.setTint(sPrimaryColor);
        // Bounds start at the origin, with width taken from paddingLeft and height from
        // paddingRight, each passed through dip2px.
        drawableAdd.setBounds(0, 0, DensityUtils.dip2px(paddingLeft), DensityUtils.dip2px(paddingRight));
        return drawableAdd;
    }

    //把msb的主题色转换成sring类型
    public String getPrimaryColor() {
        // The mask drops the alpha byte so six hex digits remain; after init, 0xFF4162FF becomes
        // "#4162FF".
        return String.format("#%06X", 0xFFFFFF & sPrimaryColor);
    }
}
