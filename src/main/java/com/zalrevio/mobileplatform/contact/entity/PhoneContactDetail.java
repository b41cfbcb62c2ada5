/*
 * Details of a device contact: a collection flag and a list of typed label and value attributes.
 * ATTRIBUTE_TYPE gives each attribute kind a fixed int code and offers a reverse lookup. Only the
 * flag crosses a Parcel: writeToParcel writes it as 1 or 0, and createFromParcel reads it into a
 * new instance whose attribute list starts empty.
 */
package com.zalrevio.mobileplatform.contact.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PhoneContactDetail implements Parcelable {

    public enum ATTRIBUTE_TYPE {
        PHONE(0), // 手机号码
        PHONE_OTHER(1), // 其他电话
        EMAIL(2), // 邮箱
        NAME(3); // 系统联系人用户名显示

        public int value = 0;

        private ATTRIBUTE_TYPE(int value) {
            this.value = value;
        }

        /**
         * Maps a stored code back to its constant; for example, 2 gives EMAIL. Any code outside 0
         * to 3 gives null, so callers must check the result. This overload takes an int and is
         * separate from the enum's built-in valueOf(String).
         */
        public static ATTRIBUTE_TYPE valueOf(int value) {
            switch (value) {
            case 0:
                return PHONE;
            case 1:
                return PHONE_OTHER;
            case 2:
                return EMAIL;
            case 3:
                return NAME;
            default:
                return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    public static class CONTACT_ATTRIBUTE {

        public ATTRIBUTE_TYPE type;
        public String lable;
        public String value;

    }

    private boolean isCollection;

    public boolean isCollection() {
        return isCollection;
    }

    public void setCollection(boolean isCollection) {
        this.isCollection = isCollection;
    }

    /**
     * The list is created up front and returned by reference, with no setter, so callers add
     * attributes to it in place.
     */
    private ArrayList<CONTACT_ATTRIBUTE> attributes = new ArrayList<CONTACT_ATTRIBUTE>();

    public ArrayList<CONTACT_ATTRIBUTE> getAttributes() {
        return attributes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isCollection ? 1 : 0);
    }

    public static Creator<PhoneContactDetail> CREATOR = new Creator<PhoneContactDetail>() {

        @Override
        public PhoneContactDetail[] newArray(int size) {
            return new PhoneContactDetail[size];
        }

        @Override
        public PhoneContactDetail createFromParcel(Parcel source) {

            PhoneContactDetail temp = new PhoneContactDetail();
            temp.setCollection(source.readInt() == 1);

            return temp;
        }
    };

}
