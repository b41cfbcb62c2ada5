// Stands in for the customised EaseUI kit: pinyin of Chinese text, through the ICU transliterator of the platform.
package com.hyphenate.easeui.utils;

import android.icu.text.Transliterator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PinYinUtil {
    private static PinYinUtil instance;
    private Transliterator transliterator;
    private final Map<Character, String> cache = new HashMap<>();

    public static synchronized PinYinUtil getInstance() {
        if (instance == null) {
            instance = new PinYinUtil();
        }
        return instance;
    }

    private static boolean isHan(char c) {
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    /** Pinyin (lower case, no tones) of a Chinese character; any other character as it is. */
    private synchronized String pinyin(char c) {
        if (!isHan(c)) {
            return String.valueOf(c);
        }
        String p = cache.get(c);
        if (p == null) {
            if (transliterator == null) {
                transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            p = transliterator.transliterate(String.valueOf(c)).trim().toLowerCase(Locale.US);
            p = p.isEmpty() ? String.valueOf(c) : p;
            cache.put(c, p);
        }
        return p;
    }

    /** Pinyin of the first character of single. */
    public String convert(String single) {
        return single == null || single.isEmpty() ? "" : pinyin(single.charAt(0));
    }

    /** Each Chinese character replaced by its pinyin, e.g. "张三a" gives "zhangsana". */
    public String getFullPinYin(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; text != null && i < text.length(); i++) {
            sb.append(pinyin(text.charAt(i)));
        }
        return sb.toString();
    }

    public static boolean isNotContainZhongWen(String text) {
        for (int i = 0; text != null && i < text.length(); i++) {
            if (isHan(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Initials: one letter per Chinese character and the first character of each other word, e.g. "张三 Tom" gives "zst". */
    public static String splitSingleWordPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        boolean inWord = false;
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            if (isHan(c)) {
                sb.append(getInstance().pinyin(c).charAt(0));
                inWord = false;
            } else if (Character.isWhitespace(c)) {
                inWord = false;
            } else if (!inWord) {
                sb.append(Character.toLowerCase(c));
                inWord = true;
            }
        }
        return sb.toString();
    }
}
