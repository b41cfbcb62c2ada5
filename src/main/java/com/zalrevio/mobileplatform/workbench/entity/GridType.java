/*
 * Integer codes for grid cell kinds; the parser reads app_type and builds grid cells against
 * value().
 */
package com.zalrevio.mobileplatform.workbench.entity;

public enum GridType {
    H5_APP(0),
    NATIVE_APP(1),
    OFFLINE_APP(2),
    CATEGORY(3),
    MORE(4),
    ;

    private int value = 0;

    private GridType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
