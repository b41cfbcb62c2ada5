/*
 * Parcelable bundle of parameters for opening a conversation: topic texts and links, the target IM
 * user and name, mode, chat and content type, ids, and whether recipients must be chosen. Fields
 * are public and start with defaults. The parcel constructor reads them in exactly the order
 * writeToParcel writes them.
 */
package com.zalrevio.mobileplatform.im.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.mobileplatform.share.util.YzsContentType;

import org.apache.cordova.MIm.MIm;

public class ConversationCreate implements Parcelable {
    public String title = "";
    public String description = "";
    public String openUrl = "";
    public String iconUrl = "";
    public String imUserId = "";
    public String name = "";
    public String avatar = "";
    public String localResourceId = "";
    /**
     * Defaults to the TALK mode string from the MIm plugin.
     */
    public String mode = MIm.Mode.TALK.value();
    public int chatType = 1;
    public String userId = "";
    public String orgId = "";
    /**
     * Default content type is the WEB_AND_IMAGE code.
     */
    public int contentType = YzsContentType.WEB_AND_IMAGE.value();
    public boolean needChooseUser = true;

    public ConversationCreate() {
    }

    /**
     * A null string written to the parcel comes back null here, replacing the empty-string
     * default.
     */
    protected ConversationCreate(Parcel in) {
        title = in.readString();
        description = in.readString();
        openUrl = in.readString();
        iconUrl = in.readString();
        imUserId = in.readString();
        name = in.readString();
        avatar = in.readString();
        localResourceId = in.readString();
        mode = in.readString();
        chatType = in.readInt();
        userId = in.readString();
        orgId = in.readString();
        contentType = in.readInt();
        // The boolean travels as an int: 1 reads as true and anything else as false.
        needChooseUser =  (in.readInt() == 1);
    }

    public static final Creator<ConversationCreate> CREATOR = new Creator<ConversationCreate>() {
        @Override
        public ConversationCreate createFromParcel(Parcel in) {
            return new ConversationCreate(in);
        }

        @Override
        public ConversationCreate[] newArray(int size) {
            return new ConversationCreate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(openUrl);
        dest.writeString(iconUrl);
        dest.writeString(imUserId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(localResourceId);
        dest.writeString(mode);
        dest.writeInt(chatType);
        dest.writeString(userId);
        dest.writeString(orgId);
        dest.writeInt(contentType);
        dest.writeInt(needChooseUser ? 1 : 0);
    }
}
