/*
 * Subclass of SignCounter that adds no behaviour; both constructors pass straight to the parent,
 * sharing its SignRecord handling.
 */
package cn.com.dalrevex.fido.bean.counter;

import cn.com.dalrevex.fidopattern.model.record.SignRecord;

/**
 * 签名计数记录，同 {@link SignCounter}
 */
public class SignCounterRecord extends SignCounter {
    public SignCounterRecord(String aaid, String keyId, String userName) {
        super(aaid, keyId, userName);
    }

    public SignCounterRecord(SignRecord record) {
        super(record);
    }
}
