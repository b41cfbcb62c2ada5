package com.zalrevio.mobileplatform.activity

/**
 * Ways a user can change the password.
 */
enum class ModifyPwWay {
    PHONE_OLD_PW,// 旧手机号 + 旧密码修改
    CAPTCHA,// 新手机号验证码修改
    ACCOUNT,// 账号+密码+手机修改
}
