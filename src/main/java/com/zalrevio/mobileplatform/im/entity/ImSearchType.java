/*
 * The two kinds of search item; each decides whether ImSearchBean data holds a String or an
 * EMMessage.
 */
package com.zalrevio.mobileplatform.im.entity;

public enum ImSearchType {

    SELECTION(0),    // 人员、讨论组
    CONTENT(1);      // 消息内容

    private int value = 0;

    private ImSearchType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
