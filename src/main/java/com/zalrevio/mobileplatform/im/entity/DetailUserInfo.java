/*
 * Parcelable user row holding an IM id, name, avatar, the select, self and joined flags, a second
 * user id, a group name and a sort index. Equality and hashing use only imUserId ignoring case, so
 * collections match users by id whatever their flags.
 */
package com.zalrevio.mobileplatform.im.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.common.util.StringUtils;

public class DetailUserInfo implements Parcelable {
    public String imUserId = "";
    public String name = "";
    public String avatar = "";
    public boolean select = false;
    public boolean self = false;

    public boolean joined = false;

    public String wzsUserId = "";
    public String groupName = "";
    public int sortIndex = 0;

    public static Creator<DetailUserInfo> CREATOR = new Creator<DetailUserInfo>() {

        @Override
        public DetailUserInfo[] newArray(int size) {
            return new DetailUserInfo[size];
        }

        @Override
        public DetailUserInfo createFromParcel(Parcel source) {
            // Fields are read in the same order writeToParcel writes them; changing one side alone
            // shifts every later field.
            DetailUserInfo user = new DetailUserInfo();
            user.imUserId = source.readString();
            user.name = source.readString();
            user.avatar = source.readString();
            user.select = source.readInt() == 1;
            user.self = source.readInt() == 1;
            user.joined = source.readInt() == 1;

            user.wzsUserId = source.readString();
            user.groupName = source.readString();
            user.sortIndex = source.readInt();

            return user;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imUserId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeInt(select ? 1 : 0);
        dest.writeInt(self ? 1 : 0);
        dest.writeInt(joined ? 1 : 0);
        dest.writeString(wzsUserId);
        dest.writeString(groupName);
        dest.writeInt(sortIndex);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof DetailUserInfo)) {
            return false;
        }
        DetailUserInfo info =  (DetailUserInfo)obj;
        // Case is ignored, so ids "Abc" and "aBC" are equal even if names or flags differ.
        return imUserId.equalsIgnoreCase(info.imUserId);
    }

    @Override
    public int hashCode() {
        // Paired with the case-ignoring equals, so the hash comes from a case-ignoring helper as
        // well.
        return StringUtils.ignoreCaseHash(imUserId);
    }
}
