/*
 * Holds the name, id, parent id, selection flag, single-department code and final-department flag
 * of a contact-tree entry, on top of the contact type kept by TypeContact. It carries all of these
 * across Android Parcels. A new instance is tagged SERVER_CONTACT, code 4, until setContactType
 * changes it. writeToParcel and CREATOR must list the same seven values in the same order.
 */
package com.zalrevio.mobileplatform.contact.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 通讯录基础类，包括组织、部门、系统联系人
 */
public class BaseContact extends TypeContact implements Parcelable {

    private String name;
    private String id;

    private String pid;

    /**
     * Picker selection state; it is parcelled along with the data fields.
     */
    private boolean select = false;

    /**
     * Starts as an empty string rather than null, though the setter or a parcel carrying null can
     * still store null.
     */
    private String singleDeptCode = "";

    private boolean isFinalDept = false;

    public BaseContact() {
        super();
        this.setContactType(ItemType.SERVER_CONTACT.value());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getSingleDeptCode() {
        return singleDeptCode;
    }

    public void setSingleDeptCode(String singleDeptCode) {
        this.singleDeptCode = singleDeptCode;
    }

    public boolean isFinalDept() {
        return isFinalDept;
    }

    public void setFinalDept(boolean finalDept) {
        isFinalDept = finalDept;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getContactType());
        parcel.writeString(name);
        parcel.writeString(id);
        parcel.writeString(pid);
        // Booleans are written as 1 or 0. On read only 1 counts as true, so any other int comes
        // back as false.
        parcel.writeInt(select ? 1 : 0);
        parcel.writeString(singleDeptCode);
        parcel.writeInt(isFinalDept ? 1 : 0);
    }

    public static Creator<BaseContact> CREATOR = new Creator<BaseContact>() {
        @Override
        public BaseContact[] newArray(int size) {
            return new BaseContact[size];
        }

        @Override
        public BaseContact createFromParcel(Parcel parcel) {
            // The reader overwrites the SERVER_CONTACT type set by the constructor with the
            // parcelled type, which it reads first.
            BaseContact contact = new BaseContact();
            contact.setContactType(parcel.readInt());
            contact.setName(parcel.readString());
            contact.setId(parcel.readString());
            contact.setPid(parcel.readString());
            contact.setSelect((parcel.readInt() == 1) ? true : false);
            contact.setSingleDeptCode(parcel.readString());
            contact.setFinalDept((parcel.readInt() == 1) ? true : false);
            return contact;
        }
    };
}
