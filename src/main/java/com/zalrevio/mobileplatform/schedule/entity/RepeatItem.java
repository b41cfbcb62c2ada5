/*
 * A Parcelable menu row for choosing how a schedule repeats: label is a string resource id for the
 * row text, repeatType a RepeatType code and viewType a MenuItemType code. The defaults describe a
 * normal row with no repetition.
 */
package com.zalrevio.mobileplatform.schedule.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.weizhushou.R;

/**
 * 描述: 重复选择
 */
public class RepeatItem implements Parcelable {
    /**
     * Holds an R.string resource id, not the text itself, so it must be resolved through a Context
     * before display.
     */
    public int label = R.string.sc_repeat_none;
    public int repeatType = RepeatType.NONE.value();
    public int viewType = MenuItemType.NORMAL.value();

    public RepeatItem() {
    }

    public RepeatItem(int label, int repeatType, int viewType) {
        this.label = label;
        this.repeatType = repeatType;
        this.viewType = viewType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.label);
        dest.writeInt(this.repeatType);
        dest.writeInt(this.viewType);
    }

    /**
     * Android looks up this public static CREATOR field by name when turning a parcel back into
     * RepeatItem objects.
     */
    public static Parcelable.Creator<RepeatItem> CREATOR = new Parcelable.Creator<RepeatItem>() {

        @Override
        public RepeatItem[] newArray(int size) {
            return new RepeatItem[size];
        }

        @Override
        public RepeatItem createFromParcel(Parcel in) {
            // The no-argument constructor's defaults are all overwritten from the parcel.
            RepeatItem repeatItem = new RepeatItem();
            repeatItem.label = in.readInt();
            repeatItem.repeatType = in.readInt();
            repeatItem.viewType = in.readInt();
            return repeatItem;
        }
    };
}
