/*
 * Variant of the fido.db SignCounterDao that works with CredentialRecord: findCredential queries
 * the inner dao directly and wraps the result, or returns null when absent. insertCredential and
 * updateCredential hand the record to the inherited insert and update, which persist its
 * SignRecord.
 */
package cn.com.dalrevex.fido.storage;

import android.content.Context;

import cn.com.dalrevex.fido.bean.record.CredentialRecord;
import cn.com.dalrevex.fido.db.SignCounterDao;
import cn.com.dalrevex.fidopattern.model.record.SignRecord;

/**
 * 签名计数持久化，同 {@link SignCounterDao}
 */
public class CredentialStore extends SignCounterDao {
    public CredentialStore(Context context) {
        super(context);
    }

    public CredentialRecord findCredential(String aaid, String keyId, String userName) {
        SignRecord record = dao.find(aaid, keyId, userName);
        return record == null ? null : new CredentialRecord(record);
    }

    public void insertCredential(CredentialRecord record) {
        insert(record);
    }

    public void updateCredential(CredentialRecord record) {
        update(record);
    }
}
