package com.zalrevio.mobileplatform.im.entity;

/**
 * Row types of the member and discussion pickers; value() is the ItemBean.type and view type.
 */
public enum DataType {
    PERSON(0),
    ALL_SELECT(1),
    CONTACT(2),
    HISTORY_DISCUSS(3),
    HISTORY_DISCUSS_CATEGORY(4);

    private int value;

    DataType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
