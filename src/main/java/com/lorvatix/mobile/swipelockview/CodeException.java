/*
 * Checked exception carrying an int code next to the usual message and cause; all four
 * constructors set the code, and getCode returns it.
 */
package com.lorvatix.mobile.swipelockview;

/**
 * SwipeLock产生的异常类
 */
public class CodeException extends Exception {

    /**
     * These hex literals have the top bit set, so as Java ints they are negative; compare
     * getCode() with the constants rather than with printed positive values.
     */
    public static final int ERROR_CLEAR_ALL_CONTENT_FAILURE = 0xB0010005;
    public static final int ERROR_CREATE_KEYBOARD_FAILURE = 0xB0010003;

    public static final int ERROR_PROPERTY_PARAMETER = 0xB0010006;
    public static final int ERROR_INPUT_LENGTH_TOO_SHORT = 0xB0010008;
    public static final int ERROR_KINK_NUM_TOO_LESS = 0xB0010009;
    public static final int ERROR_SHOW_MODE = 0xB0010011;
    public static final int ERROR_KINK_NUM_TOO_MUCH = 0xB0010010;

    public static final int ERROR_RELEASE_SWIPELOCK_KERNAL_FAILURE = 0xB0010002;

    public static final int ERROR_CREATE_SWIPELOCK_KERNAL_FAILURE = 0xB0010004;

    public static final int ERROR_INPUT_LENGTH_OUT_RANGE = 0xB0010001;
    public static final int ERROR_INITIALIZE_RANDOM_TAG_FAILURE = 0xB0010007;

    /**
     * SwipeLockCryptor fills this with the error code it received from the native result.
     */
    private int code;

    public int getCode() {
        return code;
    }

    public CodeException(int code) {
        super();
        this.code = code;
    }

    public CodeException(int code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }

    public CodeException(int code, Throwable throwable) {
        super(throwable);
        this.code = code;
    }

    public CodeException(int code, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.code = code;
    }
}
