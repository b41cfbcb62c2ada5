/*
 * Parses color strings with a fallback, checks strings for validity, and builds ColorStateLists
 * from color ints.
 */
package com.zalrevio.util;

import android.content.res.ColorStateList;
import android.graphics.Color;

import com.zalrevio.common.util.StringUtils;

public class ColorUtil {

    public static int getColor(String nByColor, int defaultColor) {
        int color = defaultColor;
        // Every "#" is removed and a single "#" is put in front, so "ff4141" and "##ff4141" both
        // become "#ff4141". A string that Color.parseColor rejects leaves defaultColor.
        if (!StringUtils.isNull(nByColor)) {
            String nColor = ColorUtil.replaceAllSymbol(nByColor);
            try {
                color = Color.parseColor(nColor);
            } catch (Exception Ex) {

            }
        }
        return color;
    }

    public static String replaceAllSymbol(String strColor) {
        return "#" + StringUtils.getNoneNullString(strColor).replaceAll("#", "");
    }

    public static boolean isLegalColor(String strColor) {
        try {
            Color.parseColor(strColor);
            return true;
        } catch (Exception Ex) {

        }
        return false;
    }

    public static ColorStateList toColorStateList(int normalColor,int pressedColor, int focusedColor,int unableColor) {
        // ColorStateList uses the first state set that matches, so the order matters. Pressed and
        // enabled gives pressedColor; enabled and focused, or focused alone, gives focusedColor;
        // enabled alone gives normalColor; window-focused gives unableColor; the empty set catches
        // everything else with normalColor.
        final int[] colors = new int[] {pressedColor, focusedColor,normalColor, focusedColor,unableColor, normalColor};
        final int[][] states = new int[6][];
        states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
        states[1] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
        states[2] = new int[] { android.R.attr.state_enabled };
        states[3] = new int[] { android.R.attr.state_focused };
        states[4] = new int[] { android.R.attr.state_window_focused };
        states[5] = new int[] {};
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }

    public static ColorStateList toColorStateList(int normalColor,int pressedColor) {
        // In this overload focused states use pressedColor, and the window-focused case uses
        // normalColor.
        return ColorUtil.toColorStateList(normalColor,pressedColor,pressedColor,normalColor);
    }
}
