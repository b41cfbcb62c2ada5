/*
 * Carries login-screen options between components as a Parcelable, stored under KEY in an Intent
 * or Bundle. Each field starts with a non-null default. The parcel constructor and writeToParcel
 * move the same seven fields in the same order.
 */
package com.zalrevio.mobileplatform.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.common.http.Constant;
import com.zalrevio.mobileplatform.mine.entity.LoginPageMode;

public class LoginParam implements Parcelable {

    public static final String KEY = "loginParam";

    /**
     * Holds a LoginPageMode as its ordinal, so reordering that enum changes what stored numbers
     * mean.
     */
    public int loginPageMode = LoginPageMode.NORMAL.ordinal();

    public String userPw = "";

    public String toAddGroupKey = "";

    public int loginType = Constant.LOGIN_TYPE_ACCOUNT;

    public String unableEditTenantCode = "";

    public String unableEditUserCode = "";

    public String unableEditPhone = "";

    public LoginParam() {
    }

    /**
     * Reads must match writeToParcel field for field. Ints and strings interleave, so one swapped
     * line shifts every later value. A string written as null reads back as null and replaces its
     * default.
     */
    public LoginParam(Parcel parcel) {
        loginPageMode = parcel.readInt();
        userPw = parcel.readString();
        toAddGroupKey = parcel.readString();
        loginType = parcel.readInt();
        unableEditTenantCode = parcel.readString();
        unableEditUserCode = parcel.readString();
        unableEditPhone = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {

        parcel.writeInt(loginPageMode);
        parcel.writeString(userPw);
        parcel.writeString(toAddGroupKey);
        parcel.writeInt(loginType);
        parcel.writeString(unableEditTenantCode);
        parcel.writeString(unableEditUserCode);
        parcel.writeString(unableEditPhone);
    }

    public static final Parcelable.Creator<LoginParam> CREATOR = new Parcelable.Creator<LoginParam>() {
        public LoginParam createFromParcel(Parcel parcel) {
            return new LoginParam(parcel);
        }

        public LoginParam[] newArray(int size) {
            return new LoginParam[size];
        }
    };

}
