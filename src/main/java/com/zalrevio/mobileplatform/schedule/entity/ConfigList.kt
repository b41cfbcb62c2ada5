/*
 * Each entry carries its configuration key as a string value.
 */
package com.zalrevio.mobileplatform.schedule.entity

/**
 * 层级配置相信
 */
enum class ConfigList(val value:String){
    ALL_DAY_TIME_RANGES("all-day-time-ranges"),//全天日程
}
