/*
 * Input text kinds with int codes; SAVE_TAG, code 0, is the only one.
 */
package com.zalrevio.mobileplatform.schedule.entity;

public enum InputTextType {
    SAVE_TAG(0);

    private int value;
    InputTextType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
