package com.zalrevio.mobileplatform.workbench.entity

/**
 * 轻应用类型
 */
enum class IsAppType {
    /**
     * 通知
     */
    MSG,
    /**
     * 页面
     */
    PAGE,
}
