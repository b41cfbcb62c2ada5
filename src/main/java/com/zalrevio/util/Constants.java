/*
 * Holds the key under which agreement to the privacy statement is stored.
 */
package com.zalrevio.util;

public interface Constants {
    //是否同意隐私保护声明
    String IS_AGREE_PRIVACY = "IsAgreePrivacy";
}
