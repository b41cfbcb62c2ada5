/*
 * An IM account record holding the IM user id, name, avatar and password for a tenant and user,
 * all defaulting to empty strings rather than null.
 */
package com.zalrevio.db.entity;

import com.orm.SugarRecord;

/**
 * Description：IM用户信息
 */
public class ImUserInfo extends SugarRecord<ImUserInfo> {

    public String imUserId = "";
    public String userId = "";
    public String name = "";
    public String avatar = "";
    public String passWord = "";
    public String tenantId = "";
    public String wzsUserId = "";

}
