/*
 * Three direct share targets with codes 0 to 2, returned by value().
 */
package com.zalrevio.mobileplatform.share.util;

 /**直接分享方式：QQ、微信好友、朋友圈
 */
public enum DirectShareWay {
	QQ(0), WEIXIN(1),PYQ(2);
	int value = 0;

	DirectShareWay(int value) {
		this.value = value;
	}

	public int value() {
		return this.value;
	}
}
