/*
 * Device address-book contact that carries an id, a name, an avatar and pinyin sort keys, and is
 * marked local through the inherited contactType. It can be sent through an Android Parcel.
 * writeToParcel and CREATOR.createFromParcel handle the same six fields in the same order, so a
 * field added to one must be added at the same position in the other.
 */
package com.zalrevio.mobileplatform.contact.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneContact extends TypeContact implements Parcelable {

    private long id;

    private String name;

    private String avatar;

    private String fullPinYin;

    private String firstLetter;

    public PhoneContact() {
        super();

        // Replaces TypeContact's server default, so every instance built here is tagged local.
        setContactType(ItemType.LOCAL_CONTACT.value());
    }

    public String getFullPinYin() {
        return fullPinYin;
    }

    public void setFullPinYin(String fullPinYin) {
        this.fullPinYin = fullPinYin;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getContactType());
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(fullPinYin);
        dest.writeString(firstLetter);

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static Creator<PhoneContact> CREATOR = new Creator<PhoneContact>() {

        @Override
        public PhoneContact[] newArray(int size) {
            return new PhoneContact[size];
        }

        @Override
        public PhoneContact createFromParcel(Parcel source) {

            PhoneContact temp = new PhoneContact();
            // Restores the written tag, which replaces the local tag the constructor just set.
            temp.setContactType(source.readInt());
            temp.id = source.readLong();
            temp.name = source.readString();
            temp.avatar = source.readString();
            temp.fullPinYin = source.readString();
            temp.firstLetter = source.readString();

            return temp;
        }
    };

}
