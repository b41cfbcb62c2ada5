/*
 * Parcelable form of one report receiver. writeToParcel writes the person flag as a byte, then
 * four strings, and CREATOR reads them back in the same order into a new bean.
 */
package com.zalrevio.mobileplatform.report.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 汇报接收人：一个人(user_id)或一个部门(dept_id)，字段名同服务端 send_person
 */
public class SendPersonBean implements Parcelable {
    public boolean is_person;
    public String avatar = "";
    public String dept_id = "";
    public String name = "";
    public String user_id = "";

    public SendPersonBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (is_person ? 1 : 0));
        dest.writeString(avatar);
        dest.writeString(dept_id);
        dest.writeString(name);
        dest.writeString(user_id);
    }

    public static final Creator<SendPersonBean> CREATOR = new Creator<SendPersonBean>() {
        @Override
        public SendPersonBean createFromParcel(Parcel in) {
            SendPersonBean bean = new SendPersonBean();
            // Any non-zero byte reads back as true, so the write-then-read round trip keeps the
            // flag.
            bean.is_person = in.readByte() != 0;
            // A null string written on the other side comes back as null here, not as the empty
            // default.
            bean.avatar = in.readString();
            bean.dept_id = in.readString();
            bean.name = in.readString();
            bean.user_id = in.readString();
            return bean;
        }

        @Override
        public SendPersonBean[] newArray(int size) {
            return new SendPersonBean[size];
        }
    };
}
