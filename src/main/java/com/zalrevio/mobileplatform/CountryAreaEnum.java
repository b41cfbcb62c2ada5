/*
 * Maps each supported region to its phone calling code, returned as a string by value().
 */
package com.zalrevio.mobileplatform;

public enum CountryAreaEnum {
    // 中国
    Chinese("+86"),

    // 香港
    Hongkong("+852");

    private String value = "";

    private CountryAreaEnum(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }
}
