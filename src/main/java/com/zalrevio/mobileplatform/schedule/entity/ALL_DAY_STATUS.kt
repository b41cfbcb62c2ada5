package com.zalrevio.mobileplatform.schedule.entity

/**
 * 全天日程  设置
 */
enum class ALL_DAY_STATUS {
    /**
     * Whether all-day scheduling is switched off or on.
     */
    CLOSE,//关闭
    OPEN//开启
}
