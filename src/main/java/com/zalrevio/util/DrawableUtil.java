/*
 * Creates colored placeholder shapes for avatars and recolors shape resources. A string is mapped
 * to one of nine fixed colors, and the shape builders fill an oval or a rounded rectangle with
 * that color. The resource-based methods load a GradientDrawable, mutate it and then recolor it.
 */
package com.zalrevio.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import androidx.core.content.ContextCompat;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.weizhushou.R;

public class DrawableUtil {

    public static int getColorByPinyin(String strPinyin) {
        String[] nColorPinyinStrs = {"#67cac9", "#5ec9f6", "#ff953f", "#e9c068", "#f65e5e", "#e085e3", "#6b77e7", "#947df4", "#a8ca6c"};
        // The sum of the string's char codes modulo 9 picks the color, so the same string always
        // gets the same color. For example, "ab" sums to 97+98=195, and 195%9=6 selects "#6b77e7".
        // A string that StringUtils.isNull accepts uses index 0.
        int nIndex = 0;
        int nLength = 0;
        if (!StringUtils.isNull(strPinyin)) {
            for (int i = 0; i < strPinyin.length(); i++) {
                nLength += strPinyin.charAt(i);
            }
            nIndex = nLength % 9;
        }
        return Color.parseColor(nColorPinyinStrs[nIndex]);
    }

    public static Drawable getDefaultIconDrawable(String nPinyin) {
        return getDefaultIconDrawable(DrawableUtil.getColorByPinyin(nPinyin), new OvalShape());
    }

    public static Drawable getDefaultRoundIconDrawable(String nPinyin, int nRadiusDp) {
        return getDefaultRoundIconDrawable(DrawableUtil.getColorByPinyin(nPinyin), nRadiusDp);
    }

    public static Drawable getDefaultRoundIconDrawable(String nPinyin) {
        return getDefaultRoundIconDrawable(DrawableUtil.getColorByPinyin(nPinyin));

    }

    public static Drawable getDefaultRoundIconDrawable(int nColor, int nRadiusDp) {
        // The radius is converted from dp to px and repeated eight times, because RoundRectShape
        // takes an x and a y radius for each of the four corners. The null inner arguments give a
        // filled shape with no hole.
        float nRadius = DensityUtils.dip2px(nRadiusDp);
        float[] outerRadii = new float[]{nRadius, nRadius, nRadius, nRadius, nRadius, nRadius, nRadius, nRadius};
        return getDefaultIconDrawable(nColor, new RoundRectShape(outerRadii, null, null));
    }

    public static Drawable getDefaultRoundIconDrawable(int nColor) {
        // The default corner radius is 8dp.
        return getDefaultRoundIconDrawable(nColor, 8);
    }

    public static Drawable getDefaultIconDrawable(int nColor, Shape shape) {
        ShapeDrawable oval = new ShapeDrawable(shape);
        oval.getPaint().setColor(nColor);
        return oval;
    }

    public static Drawable getStrokeIconDrawable(Context context, String nPinyin) {
        // mutate gives this drawable its own state, so the alpha of 178 out of 255 and the new
        // color do not reach other users of the resource. The cast only works if the resource is a
        // shape drawable.
        GradientDrawable oval = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.bg_person_info_img).mutate();
        oval.setAlpha(178);
        oval.setColor(getColorByPinyin(nPinyin));
        return oval;
    }

    public static Drawable getDrawableByResCorStr(Context context, int resId, int nColor) {
        // Returns null when the resource cannot be loaded, so callers must handle a null result.
        GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(context, resId);
        if (gradientDrawable != null) {
            gradientDrawable.mutate();
            gradientDrawable.setColor(nColor);
        }
        return gradientDrawable;
    }

}
