package com.zalrevio.common.util;

import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtils {

    public static final String BLANK_STRING = "";

    public static String getNoneNullString(CharSequence str) {
        return str == null ? BLANK_STRING : str.toString();
    }

    /**
     * A hash that agrees with equalsIgnoreCase: each char is folded the way it compares them. null gives 0.
     */
    public static int ignoreCaseHash(CharSequence str) {
        int h = 0;
        for (int i = 0; str != null && i < str.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(str.charAt(i)));
        }
        return h;
    }

    /**
     * Blank (null, empty or only whitespace) counts as null.
     */
    public static boolean isNull(CharSequence str) {
        return str == null || str.toString().trim().length() == 0;
    }

    /**
     * A missing key or a JSON null gives "" instead of the "null" that JSONObject.optString returns.
     */
    public static String optString(JSONObject object, String key) {
        if (object == null || key == null || object.isNull(key)) {
            return BLANK_STRING;
        }
        return object.optString(key, BLANK_STRING);
    }

    /**
     * Like optString(object, key), but fallback when the key is missing or null.
     */
    public static String optString(JSONObject object, String key, String fallback) {
        if (object == null || key == null || object.isNull(key)) {
            return fallback;
        }
        return object.optString(key, fallback);
    }

    public static String optString(JSONArray array, int index) {
        if (array == null || array.isNull(index)) {
            return BLANK_STRING;
        }
        return array.optString(index, BLANK_STRING);
    }

    public static String requestParams2Str(RequestParams params) {
        return params == null ? BLANK_STRING : params.toString();
    }

    /**
     * Only repeatable entities (such as StringEntity) are read, so the body can still be sent.
     */
    public static String httpEntity2Str(HttpEntity entity) {
        if (entity == null || !entity.isRepeatable()) {
            return BLANK_STRING;
        }
        try {
            return EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            return BLANK_STRING;
        }
    }

    public static String formatKeyValue(String key, String value) {
        return "[" + key + ":" + value + "] ";
    }

    public static int string2int(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Line breaks become &lt;br&gt; so they survive Html.fromHtml.
     */
    public static String replaceNewLine(String str) {
        if (str == null) {
            return BLANK_STRING;
        }
        return str.replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>");
    }

    /**
     * The character at index as a string, or "" when the index is outside the string.
     */
    public static String indexOf(String str, int index) {
        if (str == null || index < 0 || index >= str.length()) {
            return BLANK_STRING;
        }
        return String.valueOf(str.charAt(index));
    }

    public static String replaceAllBlank(String str) {
        if (str == null) {
            return BLANK_STRING;
        }
        return str.replaceAll("\\s", "");
    }

    /**
     * Maps a cursor position in before to the position after the same number of non-blank
     * characters in after, e.g. ("1381", "138 1", 4) gives 5.
     */
    public static int getSelection(String before, String after, int location) {
        before = getNoneNullString(before);
        after = getNoneNullString(after);
        int count = 0;
        for (int i = 0; i < Math.min(location, before.length()); i++) {
            if (before.charAt(i) != ' ') {
                count++;
            }
        }
        int pos = 0;
        while (pos < after.length() && count > 0) {
            if (after.charAt(pos) != ' ') {
                count--;
            }
            pos++;
        }
        return pos;
    }

    /**
     * The value in base 32, left-padded with '0' to length (longer values are kept whole).
     */
    public static String get32StringFromLong(long value, int length) {
        StringBuilder builder = new StringBuilder(Long.toString(value, 32));
        while (builder.length() < length) {
            builder.insert(0, '0');
        }
        return builder.toString();
    }

    /**
     * Escapes LIKE wildcards and quotes with '/' as the escape character (used with "escape '/'").
     */
    public static String sqliteEscape(String keyword) {
        if (keyword == null) {
            return BLANK_STRING;
        }
        return keyword.replace("/", "//").replace("'", "''").replace("[", "/[").replace("]", "/]")
                .replace("%", "/%").replace("&", "/&").replace("_", "/_").replace("(", "/(").replace(")", "/)");
    }

    /**
     * compareTo with null first; 0 means equal.
     */
    public static int Compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
