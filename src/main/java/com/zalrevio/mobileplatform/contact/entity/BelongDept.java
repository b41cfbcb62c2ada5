/*
 * Pairs a department's hierarchy code with its display name. Two instances are equal when their
 * hierarchy codes match ignoring case, whatever their names. hashCode is derived from the
 * hierarchy code alone, so it never depends on deptName.
 */
package com.zalrevio.mobileplatform.contact.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.common.util.StringUtils;

/**
 * <p>
 * Description 所属部门的部门编码和部门名称，按部门编码判断相等
 *
 */
public class BelongDept implements Parcelable {

    public String hierarchyCode = "";
    public String deptName = "";

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BelongDept)) {
            return false;
        }
        BelongDept temp = (BelongDept) o;
        // For example, codes "A01" and "a01" compare equal even when the two deptName values
        // differ.
        if (hierarchyCode.equalsIgnoreCase(temp.hierarchyCode)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return StringUtils.ignoreCaseHash(hierarchyCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // CREATOR must read in the same order: the code first, then the name.
        parcel.writeString(hierarchyCode);
        parcel.writeString(deptName);
    }

    public static Creator<BelongDept> CREATOR = new Creator<BelongDept>() {
        @Override
        public BelongDept[] newArray(int size) {
            return new BelongDept[size];
        }

        @Override
        public BelongDept createFromParcel(Parcel parcel) {
            BelongDept belongDept = new BelongDept();
            belongDept.hierarchyCode = parcel.readString();
            belongDept.deptName = parcel.readString();
            return belongDept;
        }
    };
}
