/*
 * Public-field holder for one typed list row whose text is given either as a string resource id or
 * as a styled Spanned, plus a divider flag and a target activity class.
 */
package com.zalrevio.mobileplatform.mine.entity;

import android.text.Spanned;

public class GesturePwLockItem {
    public int type;
    public int strRscId;
    public boolean showDivider;
    public Class<?> targetActivity;
    public Spanned str;

    public GesturePwLockItem(int type, int strRscId, boolean showDivider, Class<?> targetActivity) {
        this.type = type;
        this.strRscId = strRscId;
        this.showDivider = showDivider;
        this.targetActivity = targetActivity;
    }

    /**
     * strRscId stays 0 here, just as str stays null in the resource-id constructor.
     */
    public GesturePwLockItem(int type, Spanned str, boolean showDivider, Class<?> targetActivity) {
        this.type = type;
        this.str = str;
        this.showDivider = showDivider;
        this.targetActivity = targetActivity;
    }
}
