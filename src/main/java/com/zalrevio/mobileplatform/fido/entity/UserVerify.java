/*
 * Lists the identity-verification modes, each carrying the integer code that the FIDO settings
 * helpers compare against and put into server requests.
 */
package com.zalrevio.mobileplatform.fido.entity;

/**
 * 身份验证的方式
 */
public enum UserVerify {

    /**
     * 不需验证
     */
    NONE(0),

    /**
     * 指纹验证
     */
    FINGERPRINT(0x00008002),

    /**
     * 手势密码验证
     */
    GESTURE(0x0080);

    public int value() {
        return value;
    }

    private int value;

    UserVerify(int value) {
        this.value = value;
    }

}
