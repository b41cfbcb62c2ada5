/*
 * Menu row kinds; the notice and repeat adapters treat any value other than NORMAL as a divider.
 */
package com.zalrevio.mobileplatform.schedule.entity;

public enum MenuItemType {
    NORMAL(0),
    DIVIDER(1);

    private int value;

    private MenuItemType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
