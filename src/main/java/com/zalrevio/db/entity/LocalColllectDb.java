/*
 * Sugar ORM row that ties one saved contact id to the user who saved it, along with an update time
 * kept as text. The no-argument constructor lets the ORM build rows when it loads them.
 */
package com.zalrevio.db.entity;

import com.orm.SugarRecord;

/**
 * Description：本地通讯录常用联系人（按用户保存）
 */
public class LocalColllectDb extends SugarRecord<LocalColllectDb> {

    public long contactId;
    public String updateTime = "";
    public String userId = "";

    public LocalColllectDb() {
    }

    public LocalColllectDb(long contactId, String updateTime, String userId) {
        this.contactId = contactId;
        this.updateTime = updateTime;
        this.userId = userId;
    }

    public long getContactId() {
        return contactId;
    }
}
