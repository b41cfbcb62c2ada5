// Stands in for the customised EaseUI kit: turns smiley codes into emoji.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class EaseSmileUtils {
    private static final String[][] SMILES = {{"[):]", "\uD83D\uDE0A"}, {"[:D]", "\uD83D\uDE03"}, {"[;)]", "\uD83D\uDE09"},
            {"[:(]", "\uD83D\uDE1E"}, {"[:'(]", "\uD83D\uDE22"}, {"[:p]", "\uD83D\uDE1B"}};

    public static String getSmiledText(CharSequence text) {
        String result = text == null ? "" : text.toString();
        for (String[] smile : SMILES) {
            result = result.replace(smile[0], smile[1]);
        }
        return result;
    }

    public static Spannable getSmiledText(Context context, CharSequence text) {
        // Gives plain emoji text, unlike EaseUI, which puts an image span over each smiley code.
        return new SpannableString(getSmiledText(text));
    }
}
