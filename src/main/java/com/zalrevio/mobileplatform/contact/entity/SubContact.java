/*
 * Organization-directory entry built on BaseContact that stands either for a person (isPerson
 * true) or for a group node with a member count. It holds the person's ids across systems, a
 * phone, an avatar, pinyin sort keys, an update time and the departments the entry belongs to.
 * writeToParcel writes the base fields through super.writeToParcel and then this class's fields.
 * createFromParcel reads them all back in one flat sequence. equals picks its identity key from
 * the isPerson flag.
 */
package com.zalrevio.mobileplatform.contact.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.common.util.StringUtils;

import java.util.ArrayList;

public class SubContact extends BaseContact implements Parcelable {

    /**
     * Defaults to true, so an entry counts as a person unless it is marked otherwise.
     */
    private boolean isPerson = true;

    private int count;

    private String phone;

    private String wzsUserId;

    private String orgId;

    private String orgUserId;

    private String userId;

    private String avatar;

    private int type;

    /**
     * Starts as an empty string rather than null, as do imUserId and hierarchyCode.
     * MultiTypeContact parses this text into epoch milliseconds.
     */
    private String updateTime = "";

    private String fullPinYin;

    private String firstLetter;

    private String imUserId = "";

    private String hierarchyCode = "";

    /**
     * Allocated up front so that createFromParcel can fill it in place with readList.
     */
    private ArrayList<BelongDept> belongDept = new ArrayList<BelongDept>();

    public String getHierarchyCode() {
        return hierarchyCode;
    }

    public void setHierarchyCode(String hierarchyCode) {
        this.hierarchyCode = hierarchyCode;
    }

    public ArrayList<BelongDept> getBelongDept() {
        return belongDept;
    }

    public void setBelongDept(ArrayList<BelongDept> belongDept) {
        this.belongDept = belongDept;
    }

    public String getImUserId() {
        return imUserId;
    }

    public void setImUserId(String imUserId) {
        this.imUserId = imUserId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isPerson() {
        return isPerson;
    }

    public void setPerson(boolean isPerson) {
        this.isPerson = isPerson;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWzsUserId() {
        return wzsUserId;
    }

    public void setWzsUserId(String wzsUserId) {
        this.wzsUserId = wzsUserId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgUserId() {
        return orgUserId;
    }

    public void setOrgUserId(String orgUserId) {
        this.orgUserId = orgUserId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first. createFromParcel reads contactType, name, id, pid, the select
        // flag, singleDeptCode and the final-dept flag before any field of this class, so it must
        // stay in step with what the superclass writes.
        super.writeToParcel(dest, flags);

        // Booleans travel as ints, 1 for true and 0 for false, and are read back by comparing with
        // 1.
        dest.writeInt(isPerson ? 1 : 0);

        dest.writeInt(count);

        dest.writeString(phone);

        dest.writeString(wzsUserId);

        dest.writeString(orgId);

        dest.writeString(userId);

        dest.writeString(avatar);

        dest.writeInt(type);

        dest.writeString(updateTime);

        dest.writeString(fullPinYin);

        dest.writeString(firstLetter);

        dest.writeString(imUserId);

        // orgUserId comes after imUserId, not next to orgId. The reader follows the same order, so
        // the two sides must change together.
        dest.writeString(orgUserId);

        dest.writeString(hierarchyCode);

        dest.writeList(belongDept);
    }

    public static Creator<SubContact> CREATOR = new Creator<SubContact>() {

        @Override
        public SubContact[] newArray(int size) {
            return new SubContact[size];
        }

        @Override
        public SubContact createFromParcel(Parcel source) {
            SubContact sub = new SubContact();

            sub.setContactType(source.readInt());

            sub.setName(source.readString());

            sub.setId(source.readString());

            sub.setPid(source.readString());

            sub.setSelect(source.readInt() == 1);

            sub.setSingleDeptCode(source.readString());

            sub.setFinalDept(source.readInt() == 1);

            sub.setPerson(source.readInt() == 1);

            sub.setCount(source.readInt());

            sub.setPhone(source.readString());

            sub.setWzsUserId(source.readString());

            sub.setOrgId(source.readString());

            sub.setUserId(source.readString());

            sub.setAvatar(source.readString());

            sub.setType(source.readInt());

            sub.setUpdateTime(source.readString());

            sub.setFullPinYin(source.readString());

            sub.setFirstLetter(source.readString());

            sub.setImUserId(source.readString());

            sub.setOrgUserId(source.readString());

            sub.setHierarchyCode(source.readString());

            // Appends into the list created by the field initializer and rebuilds each element
            // with BelongDept's class loader.
            source.readList(sub.getBelongDept(), BelongDept.class.getClassLoader());

            return sub;
        }
    };

    @Override
    public boolean equals(Object o) {

        // Rejects null and any object that is not a SubContact; subclasses pass this check.
        if (o == null || o instanceof SubContact == false) {
            return false;
        }

        SubContact contact = (SubContact) o;

        // A person never equals a group node, even when their ids match.
        if (this.isPerson != contact.isPerson) {
            return false;
        }

        if (isPerson) {

            // Persons are matched by wzsUserId, ignoring case. Only this side goes through
            // getNoneNullString, and equalsIgnoreCase returns false when the other id is null.
            String id1 = StringUtils.getNoneNullString(wzsUserId);

            String id2 = contact.getWzsUserId();

            return id1.equalsIgnoreCase(id2);
        } else {
            // Group nodes are matched by the base id in the same way; for example, "D01" and "d01"
            // count as equal.
            String id1 = StringUtils.getNoneNullString(getId());

            String id2 = contact.getId();

            return id1.equalsIgnoreCase(id2);
        }

    }

    @Override
    public String toString() {
        // Lists every field for logging, with base fields read through their getters; belongDept
        // is printed through the list's own toString.
        return "SubContact{" +
                "isPerson=" + isPerson +
                ", count=" + count +
                ", phone='" + phone + '\'' +
                ", wzsUserId='" + wzsUserId + '\'' +
                ", orgId='" + orgId + '\'' +
                ", orgUserId='" + orgUserId + '\'' +
                ", userId='" + userId + '\'' +
                ", avatar='" + avatar + '\'' +
                ", type=" + type +
                ", updateTime='" + updateTime + '\'' +
                ", fullPinYin='" + fullPinYin + '\'' +
                ", firstLetter='" + firstLetter + '\'' +
                ", imUserId='" + imUserId + '\'' +
                ", hierarchyCode='" + hierarchyCode + '\'' +
                ", pid='" + getPid() + '\'' +
                ", id='" + getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", isFinalDept='" + isFinalDept() + '\'' +
                ", singleDeptCode='" + getSingleDeptCode() + '\'' +
                ", belongDept=" + belongDept +
                '}';
    }
}
