/*
 * Parcelable pair of a numeric discussion type id and its display name. The no-arg constructor
 * leaves typeId at 0 and typeName empty, and both parcel directions handle the id before the name.
 */
package com.zalrevio.mobileplatform.im.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DiscussType implements Parcelable {
    public String typeName = "";
    public int typeId;

    public DiscussType() {
    }

    public DiscussType(int typeId, String typeName) {
        this.typeId = typeId;
        this.typeName = typeName;
    }

    public static Creator<DiscussType> CREATOR = new Creator<DiscussType>() {
        @Override
        public DiscussType[] newArray(int size) {
            return new DiscussType[size];
        }

        @Override
        public DiscussType createFromParcel(Parcel source) {
            // The id is read before the name to match writeToParcel; swapping either side breaks
            // the round trip.
            DiscussType type = new DiscussType();
            type.typeId = source.readInt();
            type.typeName = source.readString();
            return type;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.typeId);
        dest.writeString(this.typeName);
    }
}
