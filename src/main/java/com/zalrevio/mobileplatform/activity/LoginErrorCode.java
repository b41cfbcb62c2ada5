/*
 * Login error codes, each mapped to a fixed negative integer returned by value().
 */
package com.zalrevio.mobileplatform.activity;

public enum LoginErrorCode {
    //验证码错误
    CAPTCHA_INVALID(-100001),
    //网络连接错误
    NO_NET(-100002),
    //密码为空
    PASSWORD_EMPTY(-100003);

    int value = 0;

    private LoginErrorCode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
