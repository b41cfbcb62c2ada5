/*
 * ShareUtil keeps an item only if registered() returns true; doAction carries out the item's
 * action.
 */
package com.zalrevio.mobileplatform.share.util;

public abstract class ShareHandler {

	public abstract void doAction(ShareUtil.ShareContent shareContent);

	public abstract boolean registered();
}
