/*
 * Carries one contact hit from a search, adding identity, phone, avatar, department, pinyin and
 * department-membership fields to the base contact, and makes it Parcelable so it can cross
 * Android component boundaries. writeToParcel first lets the base class write its own fields, then
 * appends this class's fields in a fixed order. The CREATOR rebuilds an instance by reading the
 * base fields and then this class's fields in that same order, so the two methods must change
 * together.
 */
package com.zalrevio.mobileplatform.search.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.mobileplatform.contact.entity.BaseContact;
import com.zalrevio.mobileplatform.contact.entity.BelongDept;

import java.util.ArrayList;

public class SearchResultContact extends BaseContact implements Parcelable {
    /**
     * Defaults to an empty string rather than null, as does orgUserId, so a freshly built instance
     * returns "" from both getters until they are set.
     */
    private String imUserId = "";//聊天唯一id
    private String orgUserId = "";//组织用户id
    private String phone;
    private String wzsUserId;
    private String userId;
    private String avatar;
    private String department;//部门
    private String fullPinYin;//全拼
    private String firstLetter;//首字母
    /**
     * Starts empty so that createFromParcel can append straight into it through the getter.
     */
    private ArrayList<BelongDept> belongDept = new ArrayList<>();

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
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

    public String getOrgUserId() {
        return orgUserId;
    }

    public void setOrgUserId(String orgUserId) {
        this.orgUserId = orgUserId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first, and the CREATOR's first seven reads consume them before any
        // field of this class.
        super.writeToParcel(dest, flags);
        dest.writeString(phone);
        dest.writeString(wzsUserId);
        dest.writeString(userId);
        dest.writeString(avatar);
        dest.writeString(department);
        dest.writeString(fullPinYin);
        dest.writeString(firstLetter);
        dest.writeString(imUserId);
        dest.writeString(orgUserId);
        // Written last, after the nine strings, so it must also be read last.
        dest.writeList(belongDept);
    }

    public static Parcelable.Creator<SearchResultContact> CREATOR = new Creator<SearchResultContact>() {

        public SearchResultContact[] newArray(int size) {
            return new SearchResultContact[size];
        }

        public SearchResultContact createFromParcel(Parcel in) {
            SearchResultContact contact = new SearchResultContact();
            // These reads must match, in order and type, what the base class writes: an int, three
            // strings, a boolean written as an int (1 means true), a string, and another boolean
            // as an int.
            contact.setContactType(in.readInt());
            contact.setName(in.readString());
            contact.setId(in.readString());
            contact.setPid(in.readString());
            contact.setSelect(in.readInt() == 1);
            contact.setSingleDeptCode(in.readString());
            contact.setFinalDept(in.readInt() == 1);
            contact.setPhone(in.readString());
            contact.setWzsUserId(in.readString());
            contact.setUserId(in.readString());
            contact.setAvatar(in.readString());
            contact.setDepartment(in.readString());
            contact.setFullPinYin(in.readString());
            contact.setFirstLetter(in.readString());
            contact.setImUserId(in.readString());
            contact.setOrgUserId(in.readString());
            // Appends the parcelled departments to the list created by the no-arg constructor,
            // using BelongDept's class loader to rebuild each element.
            in.readList(contact.getBelongDept(), BelongDept.class.getClassLoader());
            return contact;
        }
    };
}
