/*
 * Names the list categories received, sent and search, each with a fixed integer code (1, 2, 3)
 * returned by value().
 */
package com.zalrevio.mobileplatform.report.entity;

public enum ListType {
    RECEIVED(1),
    SEND(2),
    SEARCH(3);
    int value;

    ListType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
