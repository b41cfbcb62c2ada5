/*
 * Kept in FilterBean.pullWay, which stays null until a pull direction is set.
 */
package com.zalrevio.mobileplatform.report.entity

/**
 * 拉取数据类型
 */
enum class PullWay {
    PULL_DOWN,

    PULL_UP
}
