/*
 * Converts sp to whole pixels by scaledDensity, rounding: 14 sp at 2.75 gives 38.5 + 0.5, so 39.
 */
package com.zalrevio.media_browser.util;

import android.content.Context;

public class DisplayUtils {

    public static int sp2px(Context context, float spValue) {
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
