/*
 * Word-segmentation tags; PER is matched against each item's "ne" value to collect person names.
 */
package com.zalrevio.mobileplatform.voice.entity;

public enum FenCiType {
    PER("PER"), // 人名
    V("v");
    private String value = "";

    private FenCiType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

}
