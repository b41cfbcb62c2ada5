/*
 * Wraps a SignRecord keyed by aaid, keyID and user name and exposes its sign counter. The record
 * is held by reference, so setCounter changes the same SignRecord that getRecord hands to the DAO
 * for update.
 */
package cn.com.dalrevex.fido.bean.counter;

import cn.com.dalrevex.fidopattern.model.record.SignRecord;

/**
 * 签名计数记录，即 {@link SignRecord}（aaid、keyID、用户名、计数）
 */
public class SignCounter {
    private final SignRecord record;

    public SignCounter(String aaid, String keyId, String userName) {
        record = new SignRecord(aaid, keyId, userName);
    }

    public SignCounter(SignRecord record) {
        this.record = record;
    }

    public int getCounter() {
        return record.getSignCounter();
    }

    public void setCounter(int counter) {
        record.setSignCounter(counter);
    }

    public SignRecord getRecord() {
        return record;
    }
}
