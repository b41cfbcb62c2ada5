package com.zalrevio.mobileplatform.mine.entity

/**
 * Account states; the two _ING values mark a logout or login still in progress.
 */
enum class UserStatus {

    // 注销
    LOGOUT,
    // 当前用户
    CURRENT,
    // 正在注销
    LOGOUT_ING,
    // 正在登录
    LOGIN_ING

}
