/*
 * Two row kinds with int codes; valueOf(int) maps 1 to MENU and every other number, including
 * unknown ones, to HEAD.
 */
package com.zalrevio.mobileplatform.mine.entity;

public enum MineItemType {
    HEAD(0), MENU(1);
    public int value = 0;

    private MineItemType(int value) {
        this.value = value;
    }

    public static MineItemType valueOf(int value) {
        switch (value) {
            case 1:
                return MENU;
            default:
                return HEAD;
        }
    }

    public int value() {
        return value;
    }
}
