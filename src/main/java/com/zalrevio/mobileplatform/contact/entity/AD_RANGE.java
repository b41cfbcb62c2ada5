/*
 * Two picker search ranges, each with a fixed int code, 0 or 1, which CHParam stores as its
 * adRange.
 */
package com.zalrevio.mobileplatform.contact.entity;

/**
 * <p>
 * Description 通讯录选择器搜索范围
 *
 */
public enum AD_RANGE {

    NORMAL(0),
    MAIN_AD(1);

    private int value = 0;

    AD_RANGE(int value) {
        this.value = value;
    }


    public int value() {
        return value;
    }
}
