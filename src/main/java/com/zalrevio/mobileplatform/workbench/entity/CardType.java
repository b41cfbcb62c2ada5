/*
 * Each constant carries the int returned by value(), from 1 for ONE to 7 for SEVEN. No lookup from
 * an int back to a constant is provided.
 */
package com.zalrevio.mobileplatform.workbench.entity;

/**
 * 工作台卡片布局类型，对应服务端 layout_type
 */
public enum CardType {
    ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7);

    private int value;

    CardType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
