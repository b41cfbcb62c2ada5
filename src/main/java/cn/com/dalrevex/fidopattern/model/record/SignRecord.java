/*
 * Modifiable record of one signature counter, keyed by aaid, key id and user name, matching the
 * columns SignCounterDao reads and writes.
 */
package cn.com.dalrevex.fidopattern.model.record;

public final class SignRecord {
	private String aaid;
	private String keyId;
	private String userName;
	private int signCounter;

	public SignRecord() {
	};

	/**
	 * A record built here starts its counter at 1. The no-argument constructor leaves it at 0 so a
	 * database row can fill it.
	 */
	public SignRecord(String aaid, String keyId, String userName) {
		this.aaid = aaid;
		this.keyId = keyId;
		this.userName = userName;
		signCounter = 1;
	}

	public final String getAaid() {
		return aaid;
	}

	public final void setAaid(String aaid) {
		this.aaid = aaid;
	}

	public final String getKeyId() {
		return keyId;
	}

	public final void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public final String getUserName() {
		return userName;
	}

	public final void setUserName(String userName) {
		this.userName = userName;
	}

	public final int getSignCounter() {
		return signCounter;
	}

	public final void setSignCounter(int signCounter) {
		this.signCounter = signCounter;
	}
}
