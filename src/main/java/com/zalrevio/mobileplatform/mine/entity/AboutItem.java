/*
 * Plain public-field holder for one list row: an icon and a text resource id, a divider flag and a
 * target activity class.
 */
package com.zalrevio.mobileplatform.mine.entity;

public class AboutItem {
    public int strRscId;
    public int iconRscId;
    public boolean showDivider;
    public Class<?> targetActivity;

    public AboutItem(int iconRscId, int strRscId, boolean showDivider, Class<?> targetActivity) {
        this.iconRscId = iconRscId;
        this.strRscId = strRscId;
        this.showDivider = showDivider;
        this.targetActivity = targetActivity;
    }
}
