/*
 * A Parcelable menu row for picking a reminder: noticeType holds a NoticeType code and viewType a
 * MenuItemType code, both as ints, defaulting to NONE and NORMAL.
 */
package com.zalrevio.mobileplatform.schedule.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述: 提醒选择Item
 */
public class NoticeItem implements Parcelable {
    public int noticeType = NoticeType.NONE.value();
    public int viewType = MenuItemType.NORMAL.value();

    public NoticeItem() {

    }
    public NoticeItem(int noticeType, int viewType) {
        this.noticeType = noticeType;
        this.viewType = viewType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.noticeType);
        dest.writeInt(this.viewType);
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild items from a parcel.
     */
    public static Parcelable.Creator<NoticeItem> CREATOR = new Parcelable.Creator<NoticeItem>() {

        @Override
        public NoticeItem[] newArray(int size) {
            return new NoticeItem[size];
        }

        @Override
        public NoticeItem createFromParcel(Parcel in) {
            // Starts from the no-argument defaults, then overwrites both fields from the parcel.
            NoticeItem noticeItem = new NoticeItem();
            noticeItem.noticeType = in.readInt();
            noticeItem.viewType = in.readInt();
            return noticeItem;
        }
    };
}
