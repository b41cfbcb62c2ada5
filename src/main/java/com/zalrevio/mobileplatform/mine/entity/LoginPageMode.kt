/*
 * Distinguishes a normal login page from one opened to switch accounts.
 */
package com.zalrevio.mobileplatform.mine.entity

enum class LoginPageMode {

    NORMAL,
    // 切换账号模式
    SWITCH_ACCOUNT
}
