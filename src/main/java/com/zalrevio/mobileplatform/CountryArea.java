/*
 * A Parcelable row of a dial-code list, either a group header or a country or area, with a name,
 * dial code and maximum length. A new row is a GROUP with empty name and code and maxLength 0.
 */
package com.zalrevio.mobileplatform;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the country/area dial-code list: a GROUP header or a CHILD entry with its code.
 */
public class CountryArea implements Parcelable {
    /**
     * Stores the Type's int value rather than the enum, so it parcels as a plain int. Compare it
     * with Type.GROUP.value() or Type.CHILD.value().
     */
    private int type = Type.GROUP.value();
    private String name = "";
    private String code = "";
    private int maxLength;

    public CountryArea() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeInt(maxLength);
    }

    public static final Creator<CountryArea> CREATOR = new Creator<CountryArea>() {
        @Override
        public CountryArea createFromParcel(Parcel source) {
            // Builds the row with the no-arg constructor, then overwrites every field in
            // writeToParcel's order: type, name, code, maxLength.
            CountryArea area = new CountryArea();
            area.type = source.readInt();
            area.name = source.readString();
            area.code = source.readString();
            area.maxLength = source.readInt();
            return area;
        }

        @Override
        public CountryArea[] newArray(int size) {
            return new CountryArea[size];
        }
    };

    public enum Type {
        GROUP(0), // 分组标题
        CHILD(1); // 国家或地区

        /**
         * GROUP carries 0 and CHILD 1, and these are the numbers that type holds.
         */
        private int value;

        Type(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
