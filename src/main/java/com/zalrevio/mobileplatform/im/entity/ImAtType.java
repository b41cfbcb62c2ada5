/*
 * Kinds of entry, each with a fixed int code; ImAtBean stores that code in its type field, PERSON
 * (0) by default.
 */
package com.zalrevio.mobileplatform.im.entity;

public enum ImAtType {

    PERSON(0),      // 成员
    ALL(1),         // ALL
    DIVIDER(2),     // 分割线
    SEARCH(3);      // Search

    private int value = 0;

    private ImAtType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
