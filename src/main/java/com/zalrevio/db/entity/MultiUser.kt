/*
 * Sugar ORM record holding one cached account per row: tenant, credentials, login type, display
 * data and switch-list state.
 */
package com.zalrevio.db.entity

import com.zalrevio.common.http.Constant
import com.zalrevio.mobileplatform.mine.entity.SwitchItemType
import com.zalrevio.mobileplatform.mine.entity.UserStatus
import com.orm.SugarRecord

/**
 * 多用户缓存
* */
class MultiUser: SugarRecord<MultiUser>() {
    var tenantId:String = ""
    var tenantCode = ""
    var tenantName = ""
    var wzsUserId = ""
    var userCode = ""
    var phone = ""
    var userPw = ""
    var loginType = Constant.LOGIN_TYPE_ACCOUNT
    var groupKey = ""
    var avatar = ""  //头像
    var name = ""
    /**
     * Enum ordinals are persisted, so reordering UserStatus or SwitchItemType changes what stored
     * rows mean.
     */
    var userStatus = UserStatus.LOGOUT.ordinal //登录状态
    var itemType = SwitchItemType.USER.ordinal
}
