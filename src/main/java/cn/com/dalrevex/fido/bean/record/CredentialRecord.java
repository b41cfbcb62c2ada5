/*
 * SignCounter subclass with no added members, used as the record type of CredentialStore; each
 * constructor simply defers to SignCounter.
 */
package cn.com.dalrevex.fido.bean.record;

import cn.com.dalrevex.fido.bean.counter.SignCounter;
import cn.com.dalrevex.fidopattern.model.record.SignRecord;

/**
 * 签名计数记录，同 {@link SignCounter}
 */
public class CredentialRecord extends SignCounter {
    public CredentialRecord(String aaid, String keyId, String userName) {
        super(aaid, keyId, userName);
    }

    public CredentialRecord(SignRecord record) {
        super(record);
    }
}
