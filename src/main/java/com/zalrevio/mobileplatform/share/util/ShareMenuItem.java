/*
 * One panel entry: its icon, label, row and handler. ShareUtil puts share targets in row 0 and
 * utility actions in row 1.
 */
package com.zalrevio.mobileplatform.share.util;

public class ShareMenuItem {
	public int iconResId;
	public String menueTxt = "";
	public int rowIndex = 0;
	public ShareHandler mShareHandler;

	public ShareMenuItem(int resId, String title, int rowIndex,
			ShareHandler shareHandler) {
		this.iconResId = resId;
		this.menueTxt = title;
		this.rowIndex = rowIndex;
		this.mShareHandler = shareHandler;
	}

}
