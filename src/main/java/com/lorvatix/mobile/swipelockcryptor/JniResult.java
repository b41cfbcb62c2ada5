package com.lorvatix.mobile.swipelockcryptor;

/**
 * Result of one cryptor call: an error code (jni_success when it worked) and the value the call
 * produces, of whichever type that call returns.
 */
public class JniResult {

    public static final int jni_success = 0;

    private final int errorCode;
    private long longResult;
    private String stringResult;
    private int[] intArrayResult;
    private boolean boolResult;

    JniResult(int errorCode) {
        this.errorCode = errorCode;
    }

    JniResult(long longResult) {
        this(jni_success);
        this.longResult = longResult;
    }

    JniResult(String stringResult) {
        this(jni_success);
        this.stringResult = stringResult;
    }

    JniResult(int[] intArrayResult) {
        this(jni_success);
        this.intArrayResult = intArrayResult;
    }

    JniResult(boolean boolResult) {
        this(jni_success);
        this.boolResult = boolResult;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getLongResult() {
        return longResult;
    }

    public String getStringResult() {
        return stringResult;
    }

    public int[] getIntArrayResult() {
        return intArrayResult;
    }

    public boolean getBoolResult() {
        return boolResult;
    }
}
