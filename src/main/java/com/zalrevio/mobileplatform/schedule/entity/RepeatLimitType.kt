/*
 * Three repeat limit kinds, ALWAYS, LIMIT_DATE and LIMIT_COUNT, with no fields.
 */
package com.zalrevio.mobileplatform.schedule.entity

/**
 * 创建重复日程重复次数状态
 */
enum class RepeatLimitType {
    ALWAYS, LIMIT_DATE, LIMIT_COUNT
}
