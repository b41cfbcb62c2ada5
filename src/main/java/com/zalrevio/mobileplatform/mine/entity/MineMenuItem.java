/*
 * Encapsulated row holder: a type int, text as either a string resource id or a styled Spanned, a
 * divider flag and a target activity class, each read and changed through a getter and setter.
 */
package com.zalrevio.mobileplatform.mine.entity;

import android.text.Spanned;

public class MineMenuItem {
    /**
     * Styled text; assigned only by the Spanned constructor or setStr, otherwise null.
     */
    private Spanned str;
    private int type;
    private int strRscId;
    private boolean showDivider;
    private Class<?> targetActivity;

    public MineMenuItem(int type, int strRscId, boolean showDivider, Class<?> targetActivity) {
        this.type = type;
        this.strRscId = strRscId;
        this.showDivider = showDivider;
        this.targetActivity = targetActivity;
    }

    /**
     * Text goes through setStr; strRscId stays 0 here, just as str stays null when the resource-id
     * constructor is used.
     */
    public MineMenuItem(int type, Spanned str, boolean showDivider, Class<?> targetActivity) {
        this.type = type;
        this.setStr(str);
        this.showDivider = showDivider;
        this.targetActivity = targetActivity;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStrRscId() {
        return strRscId;
    }

    public void setStrRscId(int strRscId) {
        this.strRscId = strRscId;
    }

    public boolean isShowDivider() {
        return showDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public Class<?> getTargetActivity() {
        return targetActivity;
    }

    public void setTargetActivity(Class<?> targetActivity) {
        this.targetActivity = targetActivity;
    }

    public Spanned getStr() {
        return str;
    }

    public void setStr(Spanned str) {
        this.str = str;
    }
}
