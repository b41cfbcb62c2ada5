/*
 * Mutable holder for one schedule participant, read and written only through getters and setters.
 * Its String fields start empty rather than null, and count starts at 0 until set.
 */
package com.zalrevio.mobileplatform.schedule.entity;

/**
 * 日程参与人：一个人(wzsUserId)或一个部门(deptId, count 人)
 */
public class SelectPeople {
    private boolean person;
    private String wzsUserId = "";
    private String deptId = "";
    private String name = "";
    /**
     * Stored as given; nothing here derives it from deptId.
     */
    private int count;

    public boolean isPerson() {
        return person;
    }

    public void setPerson(boolean person) {
        this.person = person;
    }

    public String getWzsUserId() {
        return wzsUserId;
    }

    public void setWzsUserId(String wzsUserId) {
        this.wzsUserId = wzsUserId;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
