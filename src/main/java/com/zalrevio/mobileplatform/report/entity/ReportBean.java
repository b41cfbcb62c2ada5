/*
 * Carries one report between screens as a Parcelable. writeToParcel writes every field in a fixed
 * order, and CREATOR reads them back in exactly that order into a fresh bean. The receivers travel
 * as SendPersonBean entries inside the same parcel.
 */
package com.zalrevio.mobileplatform.report.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 一篇工作汇报。images 为逗号分隔的图片地址；showWriteTip 只在本地列表中使用。
 */
public class ReportBean implements Parcelable {
    public int reportId;
    public String userId = "";
    public String wzsUserId = "";
    public String avatar = "";
    public String name = "";
    public String reportTime = "";
    public String sendTime = "";
    public String content = "";
    /**
     * A new bean starts with both flags at 1; the parcel round trip keeps whatever value was set.
     */
    public int isWrite = 1;
    public int isSend = 1;
    public String queryKey = "";
    public String images = "";
    /**
     * Created with the bean, so createFromParcel can read the receivers straight into this list.
     */
    public ArrayList<SendPersonBean> send_person = new ArrayList<>();
    public int showWriteTip;

    public ReportBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel field for field. A field added on one side only,
        // or at a different place, shifts every later read onto the wrong data.
        dest.writeInt(reportId);
        dest.writeString(userId);
        dest.writeString(wzsUserId);
        dest.writeString(avatar);
        dest.writeString(name);
        dest.writeString(reportTime);
        dest.writeString(sendTime);
        dest.writeString(content);
        dest.writeInt(isWrite);
        dest.writeInt(isSend);
        dest.writeString(queryKey);
        dest.writeString(images);
        // Writes the count, then each receiver through its own writeToParcel.
        dest.writeTypedList(send_person);
        dest.writeInt(showWriteTip);
    }

    public static final Creator<ReportBean> CREATOR = new Creator<ReportBean>() {
        @Override
        public ReportBean createFromParcel(Parcel in) {
            ReportBean bean = new ReportBean();
            bean.reportId = in.readInt();
            // readString returns null where null was written, so an unparceled String field can be
            // null even though the initializers set it to empty.
            bean.userId = in.readString();
            bean.wzsUserId = in.readString();
            bean.avatar = in.readString();
            bean.name = in.readString();
            bean.reportTime = in.readString();
            bean.sendTime = in.readString();
            bean.content = in.readString();
            bean.isWrite = in.readInt();
            bean.isSend = in.readInt();
            bean.queryKey = in.readString();
            bean.images = in.readString();
            // Fills the list made by the field initializer, building each entry with
            // SendPersonBean.CREATOR.
            in.readTypedList(bean.send_person, SendPersonBean.CREATOR);
            bean.showWriteTip = in.readInt();
            return bean;
        }

        @Override
        public ReportBean[] newArray(int size) {
            return new ReportBean[size];
        }
    };
}
