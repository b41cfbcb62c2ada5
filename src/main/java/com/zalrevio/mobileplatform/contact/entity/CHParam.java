/*
 * Bundles the contact-picker options into one Parcelable that can be passed between Android
 * components. These cover single or multi select, what may be picked, the search range, which
 * sections show, and the selection cap with its tip. Each option is a plain field with a getter
 * and setter, and no method checks one option against another. writeToParcel and CREATOR share one
 * fixed order of thirteen values, so a new option must go in at the same place in both.
 */
package com.zalrevio.mobileplatform.contact.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * Description 通讯录选择器配置
 *
 */
public class CHParam implements Parcelable {
    /**
     * A constant string key; nothing in this class reads it.
     */
    public final static String KEY = "choose_param";

    //多选还是单选的标志
    private boolean selectMode = false;

    //是否可以多选
    private boolean enableMultiSelect = false;
    //是否能选择部门
    private boolean enableSelectDept = false;
    //是否能选择自己
    private boolean enableSelectSelf = false;

    // 搜索范围
    private int adRange = AD_RANGE.NORMAL.value();

    //是否开启即时通讯群组
    private boolean enableShowImGroup = false;
    //是否显示收藏
    private boolean enableShowCollect = true;
    //是否显示最近访问
    private boolean enableShowRecent = true;
    //是否显示手机通讯录
    private boolean enableShowPhoneContact = true;

    //默认false，为true时将已加入讨论组的组织架构人员不显示，并且加入额外标识【已加入】
    private boolean disableJoined = false;

    //最大选择人员数。为大于0时生效。
    private int max = 0;
    //selectMode为true 且 enableMultiSelect为true 且 max大于0 时，若超过最大选择人员数时的tip。无值时，使用默认文案
    private String limitTip = "";

    //选人模式下，是否显示全选按钮
    private boolean enableAllSelect = false;

    /**
     * Leaves every option at its field default: nothing selectable, range NORMAL (0), the collect,
     * recent and phone-contact sections shown, no cap, an empty tip and no select-all.
     */
    public CHParam() {
    }

    /**
     * Sets ten of the options. max, limitTip and enableAllSelect keep their defaults of 0, empty
     * and false, so callers must set them through their setters when needed.
     */
    public CHParam(boolean selectMode, boolean enableMultiSelect, boolean enableSelectDept, boolean enableSelectSelf, int adRange, boolean enableShowImGroup, boolean enableShowCollect, boolean enableShowRecent, boolean enableShowPhoneContact, boolean disableJoined) {
        this.selectMode = selectMode;
        this.enableMultiSelect = enableMultiSelect;
        this.enableSelectDept = enableSelectDept;
        this.enableSelectSelf = enableSelectSelf;
        this.adRange = adRange;
        this.enableShowImGroup = enableShowImGroup;
        this.enableShowCollect = enableShowCollect;
        this.enableShowRecent = enableShowRecent;
        this.enableShowPhoneContact = enableShowPhoneContact;
        this.disableJoined = disableJoined;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public boolean isEnableMultiSelect() {
        return enableMultiSelect;
    }

    public void setEnableMultiSelect(boolean enableMultiSelect) {
        this.enableMultiSelect = enableMultiSelect;
    }

    public boolean isEnableSelectDept() {
        return enableSelectDept;
    }

    public void setEnableSelectDept(boolean enableSelectDept) {
        this.enableSelectDept = enableSelectDept;
    }

    public boolean isEnableSelectSelf() {
        return enableSelectSelf;
    }

    public void setEnableSelectSelf(boolean enableSelectSelf) {
        this.enableSelectSelf = enableSelectSelf;
    }

    /**
     * Holds a raw AD_RANGE code, 0 for NORMAL or 1 for MAIN_AD. Neither the setter nor the parcel
     * reader checks that the value is in range.
     */
    public int getAdRange() {
        return adRange;
    }

    public void setAdRange(int adRange) {
        this.adRange = adRange;
    }

    public boolean isEnableShowImGroup() {
        return enableShowImGroup;
    }

    public void setEnableShowImGroup(boolean enableShowImGroup) {
        this.enableShowImGroup = enableShowImGroup;
    }

    public boolean isEnableShowCollect() {
        return enableShowCollect;
    }

    public void setEnableShowCollect(boolean enableShowCollect) {
        this.enableShowCollect = enableShowCollect;
    }

    public boolean isEnableShowRecent() {
        return enableShowRecent;
    }

    public void setEnableShowRecent(boolean enableShowRecent) {
        this.enableShowRecent = enableShowRecent;
    }

    public boolean isEnableShowPhoneContact() {
        return enableShowPhoneContact;
    }

    public void setEnableShowPhoneContact(boolean enableShowPhoneContact) {
        this.enableShowPhoneContact = enableShowPhoneContact;
    }

    public boolean isDisableJoined() {
        return disableJoined;
    }

    public void setDisableJoined(boolean disableJoined) {
        this.disableJoined = disableJoined;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public String getLimitTip() {
        return limitTip;
    }

    /**
     * A null tip is stored as given and comes back as null after parcelling, because writeString
     * and readString carry null through.
     */
    public void setLimitTip(String limitTip) {
        this.limitTip = limitTip;
    }

    public boolean isEnableAllSelect() {
        return enableAllSelect;
    }

    public void setEnableAllSelect(boolean enableAllSelect) {
        this.enableAllSelect = enableAllSelect;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Each boolean is written as 1 or 0 so the reader can test for 1.
        parcel.writeInt(selectMode ? 1 : 0);
        parcel.writeInt(enableMultiSelect ? 1 : 0);
        parcel.writeInt(enableSelectDept ? 1 : 0);
        parcel.writeInt(enableSelectSelf ? 1 : 0);
        parcel.writeInt(adRange);
        parcel.writeInt(enableShowImGroup ? 1 : 0);
        parcel.writeInt(enableShowCollect ? 1 : 0);
        parcel.writeInt(enableShowRecent ? 1 : 0);
        parcel.writeInt(enableShowPhoneContact ? 1 : 0);
        parcel.writeInt(disableJoined ? 1 : 0);
        // max, limitTip and enableAllSelect come after the ten constructor options, in the same
        // slot order the reader uses.
        parcel.writeInt(max);
        parcel.writeString(limitTip);
        parcel.writeInt(enableAllSelect ? 1 : 0);
    }

    /**
     * Android's Parcelable mechanism looks up this public static CREATOR field to rebuild
     * instances.
     */
    public static Creator<CHParam> CREATOR = new Creator<CHParam>() {
        @Override
        public CHParam[] newArray(int size) {
            return new CHParam[size];
        }

        @Override
        public CHParam createFromParcel(Parcel parcel) {
            // Fields are assigned directly, in exactly the write order, not through the setters.
            // Any int other than 1 reads back as false.
            CHParam param = new CHParam();
            param.selectMode = (parcel.readInt() == 1) ? true : false;
            param.enableMultiSelect = (parcel.readInt() == 1) ? true : false;
            param.enableSelectDept = (parcel.readInt() == 1) ? true : false;
            param.enableSelectSelf = (parcel.readInt() == 1) ? true : false;
            // adRange is copied back unchecked, so a value other than 0 or 1 passes straight
            // through.
            param.adRange = parcel.readInt();
            param.enableShowImGroup = (parcel.readInt() == 1) ? true : false;
            param.enableShowCollect = (parcel.readInt() == 1) ? true : false;
            param.enableShowRecent = (parcel.readInt() == 1) ? true : false;
            param.enableShowPhoneContact = (parcel.readInt() == 1) ? true : false;
            param.disableJoined = (parcel.readInt() == 1) ? true : false;
            param.max = parcel.readInt();
            param.limitTip = parcel.readString();
            param.enableAllSelect = (parcel.readInt() == 1) ? true : false;
            return param;
        }
    };
}
