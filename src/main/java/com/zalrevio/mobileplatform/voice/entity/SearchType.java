/*
 * Search scopes; value() is sent back as arg1 of the search-finished message, ALL being 0.
 */
package com.zalrevio.mobileplatform.voice.entity;

public enum SearchType {

    LOCAL_CONTACT(1), SERVER_CONTACT(2), MSG(3), APP(4), ALL(0);

	private int value = 0;

    private SearchType(int value) {
		this.value = value;
	}

    public int value() {
		return value;
	}

}
