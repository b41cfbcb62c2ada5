/*
 * Mention states, each carrying the integer code that value() and the public value field return.
 */
package com.zalrevio.mobileplatform.im.entity;

public enum AtType {
    NONE(0),    //无
    AT_ME(1),   //@我
    AT_ALL(2);  //@所有人

    public int value;
    AtType(int t) {
        this.value = t;
    }
    public int value() {
        return value;
    }
}
