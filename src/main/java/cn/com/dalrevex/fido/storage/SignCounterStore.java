/*
 * Adds query, which reads through the inherited inner dao and wraps a match in SignCounterRecord,
 * or returns null; find, insert and update come unchanged from SignCounterDao.
 */
package cn.com.dalrevex.fido.storage;

import android.content.Context;

import cn.com.dalrevex.fido.bean.counter.SignCounterRecord;
import cn.com.dalrevex.fido.db.SignCounterDao;
import cn.com.dalrevex.fidopattern.model.record.SignRecord;

/**
 * 签名计数持久化，同 {@link SignCounterDao}
 */
public class SignCounterStore extends SignCounterDao {
    public SignCounterStore(Context context) {
        super(context);
    }

    public SignCounterRecord query(String aaid, String keyId, String userName) {
        SignRecord record = dao.find(aaid, keyId, userName);
        return record == null ? null : new SignCounterRecord(record);
    }
}
