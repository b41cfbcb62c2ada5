/*
 * Three share scopes with codes 0, 1 and 2, returned by value().
 */
package com.zalrevio.mobileplatform.share.util;

public enum ShareType {
	ALL(0),
	LIMIT(1),
	ONLY_YZS(2);
	int value = 0;

	ShareType(int value) {
		this.value = value;
	}

	public int value() {
		return this.value;
	}

}
