/*
 * Sugar ORM row that records a recently used contact id for one user, with its update time as
 * text. The empty constructor lets the ORM create instances when it reads rows back.
 */
package com.zalrevio.db.entity;

import com.orm.SugarRecord;

/**
 * Description：本地通讯录最近联系人（按用户保存）
 */
public class LocalRecentDb extends SugarRecord<LocalRecentDb> {

    public long contactId;
    public String updateTime = "";
    public String userId = "";

    public LocalRecentDb() {
    }

    public LocalRecentDb(long contactId, String updateTime, String userId) {
        this.contactId = contactId;
        this.updateTime = updateTime;
        this.userId = userId;
    }

    public long getContactId() {
        return contactId;
    }
}
