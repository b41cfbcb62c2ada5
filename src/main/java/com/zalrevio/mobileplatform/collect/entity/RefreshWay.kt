/*
 * Names the two ways a list is refreshed; callers pass the choice around by ordinal.
 */
package com.zalrevio.mobileplatform.collect.entity

/**
 * 列表刷新方式
 * */
enum class RefreshWay {
    PULL_DOWN, PULL_UP
}
