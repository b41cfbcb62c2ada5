/*
 * Values for ShareContent.contentType, which selects a link share or a local-image share.
 */
package com.zalrevio.mobileplatform.share.util;

public enum ExtContentType {
	WEB(0), IMAGE(1);
	int value = 0;

	ExtContentType(int value) {
		this.value = value;
	}

	public int value() {
		return this.value;
	}
}
