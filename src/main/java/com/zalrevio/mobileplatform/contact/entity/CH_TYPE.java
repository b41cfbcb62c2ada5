/*
 * Eight contact-picker modes with no fields or codes; only each constant's identity and ordinal
 * tell them apart.
 */
package com.zalrevio.mobileplatform.contact.entity;

/**
 * <p>
 * Description 当前通讯录选择模式
 *
 */
public enum CH_TYPE {
    NORMAL,
    ADD_COLLECT,
    PLUGIN_CREATE_DISCUSS,
    PLUGIN_CHOOSE,
    ADD_USER_TO_DISCUSS,
    APP_CREATE_DISCUSS,
    SHARE_OR_TALK,
    FILTER_WORK_REPORT,
}
