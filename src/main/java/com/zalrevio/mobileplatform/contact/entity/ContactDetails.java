/*
 * Holds one person's details in one tenant and organisation as plain fields with getters and
 * setters. Every string starts as an empty string and both lists start empty, so a field that is
 * never set reads as "" or an empty list rather than null. The setters store whatever they
 * receive, null included, so that default holds only until a setter is called.
 */
package com.zalrevio.mobileplatform.contact.entity;

import java.util.ArrayList;

/**
 * One entry of get-contact-detail "details": the person as seen in one tenant/organisation.
 * org holds one department chain (root first) per final department.
 */
public class ContactDetails {
    /**
     * These ids all default to the empty string, so an id the server leaves out reads as ""
     * instead of null.
     */
    private String userId = "";
    private String wzsUserId = "";
    private String imUserId = "";
    private String name = "";
    private String avatar = "";
    private String phone = "";
    private String email = "";
    private String post = "";
    private String extra = "";
    /**
     * -1 is the value before any sex is set; the meaning of other values is decided by whoever
     * sets it.
     */
    private int sex = -1;
    /**
     * False until set.
     */
    private boolean favorite;
    /**
     * The tenant and organisation fields name the one tenant and organisation this entry
     * describes; a person in two tenants needs two ContactDetails.
     */
    private String tenantId = "";
    private String tenantName = "";
    private String orgId = "";
    private String orgName = "";
    private String orgUserId = "";
    private String userCode = "";
    private String qyWxUserId = "";
    private String yzsUserCode = "";
    /**
     * A person in two final departments gives two inner lists here. getOrg returns this list
     * itself, not a copy, so changes made through it show up in this object.
     */
    private ArrayList<ArrayList<BaseContact>> org = new ArrayList<>();
    /**
     * Starts empty; getCustomFields also returns the list itself rather than a copy.
     */
    private ArrayList<CustomField> customFields = new ArrayList<>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWzsUserId() {
        return wzsUserId;
    }

    public void setWzsUserId(String wzsUserId) {
        this.wzsUserId = wzsUserId;
    }

    public String getImUserId() {
        return imUserId;
    }

    public void setImUserId(String imUserId) {
        this.imUserId = imUserId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgUserId(String orgUserId) {
        this.orgUserId = orgUserId;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getQyWxUserId() {
        return qyWxUserId;
    }

    public void setQyWxUserId(String qyWxUserId) {
        this.qyWxUserId = qyWxUserId;
    }

    public String getYzsUserCode() {
        return yzsUserCode;
    }

    public void setYzsUserCode(String yzsUserCode) {
        this.yzsUserCode = yzsUserCode;
    }

    public ArrayList<ArrayList<BaseContact>> getOrg() {
        return org;
    }

    /**
     * Replaces the whole chain list; passing null makes getOrg return null afterwards.
     */
    public void setOrg(ArrayList<ArrayList<BaseContact>> org) {
        this.org = org;
    }

    public ArrayList<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(ArrayList<CustomField> customFields) {
        this.customFields = customFields;
    }
}
