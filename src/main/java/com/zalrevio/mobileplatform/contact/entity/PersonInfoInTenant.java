/*
 * Groups the info rows shown for one person under one tenant and organisation; the strings and the
 * row list start empty, so an unfilled tab reads as blank with no rows.
 */
package com.zalrevio.mobileplatform.contact.entity;

import java.util.ArrayList;

/**
 * The info rows of one person in one tenant; one tab of the contact detail page.
 */
public class PersonInfoInTenant {
    private String tenantId = "";
    private String tenantName = "";
    private String orgId = "";
    private String orgName = "";
    /**
     * getInfoItems returns this list itself, so rows added through it belong to this object;
     * setInfoItems replaces the whole list, null included.
     */
    private ArrayList<PersonInfoItem> infoItems = new ArrayList<>();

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

    public ArrayList<PersonInfoItem> getInfoItems() {
        return infoItems;
    }

    public void setInfoItems(ArrayList<PersonInfoItem> infoItems) {
        this.infoItems = infoItems;
    }
}
