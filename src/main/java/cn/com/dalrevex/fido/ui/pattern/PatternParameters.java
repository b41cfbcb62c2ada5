/*
 * Holds display settings for the pattern screen as plain fields with getters and setters, plus two
 * static helpers that reset stored error counters. The first helper checks which counters exist
 * for an app id. The second writes an encrypted "0" into PrefsStore under the given key. The
 * encryption path depends on the API level: API 23 and up uses an alias, and API 18 to 22 uses a
 * key pair looked up by the key name.
 */
package cn.com.dalrevex.fido.ui.pattern;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.ByteUtils;
import cn.com.dalrevex.fido.util.KeyPairHelper;
import cn.com.dalrevex.fido.util.PrefsStore;

import java.security.KeyPair;

/**
 * 手势识别参数
 */
public class PatternParameters {

    private int circleColor;
    private int backgroundColor;
    private int highlightColor;
    private int inputLength;
    private int breakpoint;
    private int thumbnailsWH;
    private int alpha;
    private long truePathDuration;
    private long errorPathDuration;
    private long vibratorDuration;
    private int pathMode;
    private float circleSize;
    private boolean showArrows;
    /**
     * Stored as given by setLocation, with no copy.
     */
    private int[] location;
    private Activity activity;
    private int thumbUncheckedColor;
    private int thumbCheckedColor;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int[] getLocation() {
        return location;
    }

    public void setLocation(int[] location) {
        this.location = location;
    }

    /**
     * The get/setbCircleColor pair reads and writes circleColor.
     */
    public int getbCircleColor() {
        return circleColor;
    }

    public void setbCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public boolean isShowArrows() {
        return showArrows;
    }

    public void setShowArrows(boolean showArrows) {
        this.showArrows = showArrows;
    }

    public long getTruePathDuration() {
        return truePathDuration;
    }

    public void setTruePathDuration(long truePathDuration) {
        this.truePathDuration = truePathDuration;
    }

    public long getErrorPathDuration() {
        return errorPathDuration;
    }

    public void setErrorPathDuration(long errorPathDuration) {
        this.errorPathDuration = errorPathDuration;
    }

    /**
     * The get/setSetVibrator pair reads and writes vibratorDuration, and get/setSetBCircleSize
     * reads and writes circleSize.
     */
    public long getSetVibrator() {
        return vibratorDuration;
    }

    public void setSetVibrator(long vibratorDuration) {
        this.vibratorDuration = vibratorDuration;
    }

    public int getInputLength() {
        return inputLength;
    }

    public void setInputLength(int inputLength) {
        this.inputLength = inputLength;
    }

    public int getBreakpoint() {
        return breakpoint;
    }

    public void setBreakpoint(int breakpoint) {
        this.breakpoint = breakpoint;
    }

    public float getSetBCircleSize() {
        return circleSize;
    }

    public void setSetBCircleSize(float circleSize) {
        this.circleSize = circleSize;
    }

    public int getPathMode() {
        return pathMode;
    }

    public void setPathMode(int pathMode) {
        this.pathMode = pathMode;
    }

    public int getThumbnailsWH() {
        return thumbnailsWH;
    }

    public void setThumbnailsWH(int thumbnailsWH) {
        this.thumbnailsWH = thumbnailsWH;
    }

    public int getThumbunUncheckedColor() {
        return thumbUncheckedColor;
    }

    public void setThumbunUncheckedColor(int thumbunUncheckedColor) {
        this.thumbUncheckedColor = thumbunUncheckedColor;
    }

    /**
     * Returns thumbCheckedColor, while getThumbunUncheckedColor above returns thumbUncheckedColor.
     */
    public int getThumbuncheckedColor() {
        return thumbCheckedColor;
    }

    public void setThumbuncheckedColor(int thumbuncheckedColor) {
        this.thumbCheckedColor = thumbuncheckedColor;
    }

    /**
     * 重置为原始错误次数
     */
    public static void resetErrorCount(String appID, Context context) {
        // Keys are the app id followed by a fixed suffix; for example app id "app1" checks
        // "app1PatternErrorCount" and "app1PINErrorCount".
        PrefsStore store = PrefsStore.getInstance(context);
        // 清空手势错误次数
        String error = store.get(appID + "PatternErrorCount");
        // Only a counter that already holds a non-empty value is rewritten; for both keys the
        // alias is CryptoTools.digest of the app id with "SHA256".
        if (error != null && !error.equals("")) {
            resetErrorCount(appID + "PatternErrorCount", context, CryptoTools.digest(appID, "SHA256"));
        }
        // 清空 PIN 错误次数
        error = store.get(appID + "PINErrorCount");
        if (error != null && !error.equals("")) {
            resetErrorCount(appID + "PINErrorCount", context, CryptoTools.digest(appID, "SHA256"));
        }
    }

    /**
     * 重置为原始错误次数
     * <p>将相关变量的值重置为原始值，原始值为"0"，并加密存储
     */
    public static void resetErrorCount(String type, Context context, byte[] alias) {
        // count stays null below API 18, because neither branch runs there, and that null is what
        // gets stored.
        String count = null;
        // API 23 and up hands type, the bytes of "0" and alias to CryptoTools.encrypt, which
        // returns the stored string.
        if (Build.VERSION.SDK_INT >= 23) {
            count = CryptoTools.encrypt(type, "0".getBytes(), alias);
        }
        // On API 18 to 22 the alias is not used; the key pair is looked up by type, the bytes of
        // "0" are encrypted with its public key and the result is encoded to a string.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < 23) {
            KeyPair keyPair = KeyPairHelper.getKeyPair(type, context);
            count = ByteUtils.encode(CryptoTools.encrypt("0".getBytes(), keyPair.getPublic()));
        }
        // Overwrites the counter under the same type key that was used to pick the key pair or
        // encryption input.
        PrefsStore store = PrefsStore.getInstance(context);
        store.put(type, count);
    }

}
