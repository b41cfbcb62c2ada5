/*
 * Three outcomes of an add-user attempt; the constants carry no values of their own.
 */
package com.zalrevio.mobileplatform.contact.entity;

/**
 * <p>
 * Description 添加用户的状态，成功，已存在，超过上限
 *
 */
public enum ADD_STATUS {
    OVER_LIMIT,
    EXIST,
    SUCCESS,
}
