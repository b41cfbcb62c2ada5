package com.zalrevio.mobileplatform.work.entity;

/**
 * Element type of BadgeInfoList; nothing in the app reads its fields.
 */
public class BadgeInfo {
}
