/*
 * Carries one ImAtType code and six strings (user id, name, avatar, full pinyin, first letter,
 * jianPin) between Android components as a Parcelable. writeToParcel writes the fields in a fixed
 * order, and CREATOR reads them back in that same order into a fresh instance, so the two lists
 * must always change together. All strings start empty and the type starts at PERSON's code.
 */
package com.zalrevio.mobileplatform.im.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ImAtBean implements Parcelable {

    /**
     * Android looks this field up by name to rebuild instances from a Parcel, so it must stay
     * public and static.
     */
    public static Creator<ImAtBean> CREATOR = new Creator<ImAtBean>() {

        @Override
        public ImAtBean[] newArray(int size) {
            return new ImAtBean[size];
        }

        @Override
        public ImAtBean createFromParcel(Parcel source) {
            ImAtBean imAtBean = new ImAtBean();
            // Reads follow writeToParcel exactly: the int type first, then the six strings; a
            // reordered or missing read shifts every later field. A string written as null comes
            // back as null, not the empty default.
            imAtBean.type = source.readInt();
            imAtBean.imUserId = source.readString();
            imAtBean.name = source.readString();
            imAtBean.avatar = source.readString();
            imAtBean.fullPinYin = source.readString();
            imAtBean.firstLetter = source.readString();
            imAtBean.jianPin = source.readString();
            return imAtBean;
        }
    };

    /**
     * Stored as the int from ImAtType.value() rather than the enum so it parcels with writeInt;
     * PERSON gives 0.
     */
    private int type = ImAtType.PERSON.value();
    private String imUserId = "";
    private String name = "";
    private String avatar = "";
    private String fullPinYin = "";
    private String firstLetter = "";
    private String jianPin = "";

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImUserId() {
        return imUserId;
    }

    public void setImUserId(String imUserId) {
        this.imUserId = imUserId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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

    public String getJianPin() {
        return jianPin;
    }

    public void setJianPin(String jianPin) {
        this.jianPin = jianPin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(imUserId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(fullPinYin);
        dest.writeString(firstLetter);
        dest.writeString(jianPin);
    }
}
