/*
 * Each constant carries a string equal to its own name, and value() returns that string.
 */
package com.zalrevio.mobileplatform.schedule.entity;

/**
 * 重复频率，对应服务端 repeat_freq
 */
public enum RepeatFreq {
    DAILY("DAILY"),
    WEEKDAY("WEEKDAY"),
    WEEKLY("WEEKLY"),
    MONTHLY("MONTHLY"),
    YEARLY("YEARLY");

    private String value;

    RepeatFreq(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
