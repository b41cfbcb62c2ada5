/*
 * Relative time labels, each carrying its Chinese display text, running from the day before
 * yesterday up to this month.
 */
package com.zalrevio.mobileplatform.voice.entity;

public enum TimeText {
    THE_DAY_BEFORE_YESTERDAY("前天"), 
    YESTERDAY("昨天"), 
    TODAY("今天"), 
    THIS_WEEK("本周"),
    LAST_WEEK("上周"), 
    THIS_MONTH("本月");

    private String value = "";

    private TimeText(String value) {
		this.value = value;
	}

    public String value() {
		return value;
	}

}
