/*
 * One contact row in the voice search results. It extends VSBase so it can sit in a VSGroup's
 * child list. phone and callPhone are separate fields set independently, and nothing here derives
 * one from the other. Every String starts empty rather than null.
 */
package com.zalrevio.mobileplatform.voice.entity;

import com.zalrevio.mobileplatform.contact.entity.BelongDept;

import java.util.ArrayList;

/**
 * 语音搜索结果中的联系人；contactType 为 contact.entity.ItemType 值(服务端或本机联系人)。
 */
public class VSContact extends VSBase {
    private String id = "";
    private String name = "";
    private String phone = "";
    private String callPhone = "";
    private String orgId = "";
    private String orgUserId = "";
    private String wzsUserId = "";
    private String avatar = "";
    private String dept = "";
    private String imUserId = "";
    /**
     * 0 until set.
     */
    private int contactType;
    /**
     * Created empty with the object. It has no setter, so callers fill the list returned by
     * getBelongDept.
     */
    private ArrayList<BelongDept> belongDept = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCallPhone() {
        return callPhone;
    }

    public void setCallPhone(String callPhone) {
        this.callPhone = callPhone;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgUserId() {
        return orgUserId;
    }

    public void setOrgUserId(String orgUserId) {
        this.orgUserId = orgUserId;
    }

    public String getWzsUserId() {
        return wzsUserId;
    }

    public void setWzsUserId(String wzsUserId) {
        this.wzsUserId = wzsUserId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public void setImUserId(String imUserId) {
        this.imUserId = imUserId;
    }

    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    /**
     * Returns the list itself, not a copy, so changes to it change this contact.
     */
    public ArrayList<BelongDept> getBelongDept() {
        return belongDept;
    }
}
