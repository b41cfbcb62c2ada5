/*
 * Adds a last-update time string to the PhoneContact fields, appending it to the parcel after
 * whatever PhoneContact writes. The reader builds the object itself, in this order: contact type,
 * id as a long, name, avatar, full pinyin, first letter, then updateTime. That order must stay in
 * line with PhoneContact.writeToParcel.
 */
package com.zalrevio.mobileplatform.contact.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalContact extends PhoneContact implements Parcelable {

    /**
     * Starts as an empty string. The one-argument constructor sets it, and a parcel may restore
     * null here.
     */
    private String updateTime = "";

    public LocalContact() {
        super();
    }

    public LocalContact(String updateTime) {
        super();
        this.updateTime = updateTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(updateTime);
    }

    public static Creator<LocalContact> CREATOR = new Creator<LocalContact>() {
        @Override
        public LocalContact[] newArray(int size) {
            return new LocalContact[size];
        }

        @Override
        public LocalContact createFromParcel(Parcel parcel) {
            LocalContact localContact = new LocalContact();
            localContact.setContactType(parcel.readInt());
            localContact.setId(parcel.readLong());
            localContact.setName(parcel.readString());
            localContact.setAvatar(parcel.readString());
            localContact.setFullPinYin(parcel.readString());
            localContact.setFirstLetter(parcel.readString());
            localContact.setUpdateTime(parcel.readString());
            return localContact;
        }
    };

}
