/*
 * One login snapshot row, written by `UserInfoUtil.updateUserInfo` and found by tenant and account
 * codes or by phone within an environment.
 */
package com.zalrevio.db.entity;

import com.orm.SugarRecord;

/**
 * description：用户信息
 */
public class UserInfo extends SugarRecord<UserInfo> {
    public String tenantId;//租户id
    public String tenantCode;// 租户code
    public String tenantLogoUrl;//租户logo
    public String wzsUserId;//用户的id
    public String erpUserCode;//登陆帐号
    public String phone;//电话号码
    public String pageCode; //个人名片详情 pc 字段
    public String avatar;
    public String name;//用户昵称
    /**
     * Both the replace-on-save delete and every lookup filter on this field, so rows from
     * different product modes never mix.
     */
    public int environment;//环境，取值同产品模式
    /**
     * Set from `System.currentTimeMillis()` when saved. Lookups sort on it descending, so the
     * newest snapshot comes first.
     */
    public long time; //时间，区别修改时间
    public UserInfo() {

    }

    /**
     * Prints every field, including phone and avatar, so the text reveals the full profile
     * wherever it is logged.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "tenantId='" + tenantId + '\'' +
                ", tenantCode='" + tenantCode + '\'' +
                ", tenantLogoUrl='" + tenantLogoUrl + '\'' +
                ", wzsUserId='" + wzsUserId + '\'' +
                ", erpUserCode='" + erpUserCode + '\'' +
                ", phone='" + phone + '\'' +
                ", pageCode='" + pageCode + '\'' +
                ", avatar='" + avatar + '\'' +
                ", name='" + name + '\'' +
                ", environment=" + environment +
                ", time=" + time +
                '}';
    }
}
