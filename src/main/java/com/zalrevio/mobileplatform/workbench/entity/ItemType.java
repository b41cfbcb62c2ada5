/*
 * Integer codes that tell an app entry (1) from a module entry (2).
 */
package com.zalrevio.mobileplatform.workbench.entity;

public enum ItemType {
    APP(1),
    MODULE(2),;

    private int value = 1;

    private ItemType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
