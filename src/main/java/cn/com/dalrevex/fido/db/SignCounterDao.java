/*
 * Adapts the fidopattern SignCounterDao to SignCounter objects: find wraps a found SignRecord and
 * returns null when none matches, while insert and update unwrap the record and pass it on.
 * Subclasses reach the inner DAO through the protected dao field.
 */
package cn.com.dalrevex.fido.db;

import android.content.Context;

import cn.com.dalrevex.fido.bean.counter.SignCounter;
import cn.com.dalrevex.fidopattern.model.record.SignRecord;

/**
 * 签名计数持久化，即 {@link cn.com.dalrevex.fidopattern.database.SignCounterDao}
 */
public class SignCounterDao {
    protected final cn.com.dalrevex.fidopattern.database.SignCounterDao dao;

    public SignCounterDao(Context context) {
        dao = new cn.com.dalrevex.fidopattern.database.SignCounterDao(context);
    }

    public SignCounter find(String aaid, String keyId, String userName) {
        SignRecord record = dao.find(aaid, keyId, userName);
        return record == null ? null : new SignCounter(record);
    }

    public void insert(SignCounter counter) {
        dao.insert(counter.getRecord());
    }

    public void update(SignCounter counter) {
        dao.update(counter.getRecord());
    }
}
