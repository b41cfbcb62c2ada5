/*
 * Parcelable settings of a discussion group: ids, name, creator and owner, topic title,
 * description and icon, link, business id, public flag, member cap, approval flag, member source,
 * candidate and joined member lists, discussion type and app code. Fields are private and reached
 * through plain getters and setters. Both parcel directions must agree on the parcel order, which
 * differs from the declaration order: topicIcon travels after memberFrom, and owner and appCode
 * come last.
 */
package com.zalrevio.mobileplatform.im.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DiscussGroupInfo implements Parcelable {
    private String discussionId = "";
    private String discussionGroupName = "";
    private String creatorId = "";
    private String owner = "";//群主
    private String topicIcon = "";
    private String topicTitle = "";
    private String topicDescription = "";
    private String openUrl = "";
    /**
     * Unlike the string fields this list starts null; writeList and readArrayList carry a null
     * list across as null, so readers must check for it.
     */
    private ArrayList<DetailUserInfo> optionalMember;
    private String businessId = "";

    private boolean isPublic = true;
    /**
     * Member cap of 300 unless a setter or the parcel changes it.
     */
    private int maxUsers = 300;
    private boolean approval = false;
    /**
     * Defaults to the any source, whose string value is "any".
     */
    private String memberFrom = MemberFrom.any.value();
    private ArrayList<DetailUserInfo> joinedMember;
    /**
     * Starts null; writeParcelable and readParcelable carry null through unchanged.
     */
    private DiscussType discussType;

    private String appCode = "20000";

    public DiscussGroupInfo() {
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public boolean isApproval() {
        return approval;
    }

    public void setApproval(boolean approval) {
        this.approval = approval;
    }

    public String getDiscussionGroupName() {
        return discussionGroupName;
    }

    public void setDiscussionGroupName(String discussionGroupName) {
        this.discussionGroupName = discussionGroupName;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public String getTopicDescription() {
        return topicDescription;
    }

    public void setTopicDescription(String topicDescription) {
        this.topicDescription = topicDescription;
    }

    /**
     * Returns the held list itself, so edits made through it change this group.
     */
    public ArrayList<DetailUserInfo> getOptionalMember() {
        return optionalMember;
    }

    /**
     * Stores the given list by reference; null is allowed.
     */
    public void setOptionalMember(ArrayList<DetailUserInfo> optionalMember) {
        this.optionalMember = optionalMember;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getDiscussionId() {
        return discussionId;
    }

    public void setDiscussionId(String discussionId) {
        this.discussionId = discussionId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getMemberFrom() {
        return memberFrom;
    }

    public void setMemberFrom(String memberFrom) {
        this.memberFrom = memberFrom;
    }

    public String getTopicIcon() {
        return topicIcon;
    }

    public void setTopicIcon(String topicIcon) {
        this.topicIcon = topicIcon;
    }

    public ArrayList<DetailUserInfo> getJoinedMember() {
        return joinedMember;
    }

    public void setJoinedMember(ArrayList<DetailUserInfo> joinedMember) {
        this.joinedMember = joinedMember;
    }

    public DiscussType getDiscussType() {
        return discussType;
    }

    public void setDiscussType(DiscussType discussType) {
        this.discussType = discussType;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    /**
     * Builds a group with the no-arg constructor, then overwrites each field in the order
     * writeToParcel uses.
     */
    public static Creator<DiscussGroupInfo> CREATOR = new Creator<DiscussGroupInfo>() {
        @Override
        public DiscussGroupInfo[] newArray(int size) {
            return new DiscussGroupInfo[size];
        }

        @Override
        public DiscussGroupInfo createFromParcel(Parcel source) {
            DiscussGroupInfo group = new DiscussGroupInfo();
            group.discussionId = source.readString();
            group.discussionGroupName = source.readString();
            group.creatorId = source.readString();
            group.topicTitle = source.readString();
            group.topicDescription = source.readString();
            group.openUrl = source.readString();
            // DetailUserInfo's class loader is passed so the list's Parcelable elements can be
            // found and rebuilt.
            group.optionalMember = source.readArrayList(DetailUserInfo.class.getClassLoader());
            group.businessId = source.readString();
            group.isPublic = source.readInt() == 1;
            group.maxUsers = source.readInt();
            group.approval = source.readInt() == 1;
            group.memberFrom = source.readString();
            group.topicIcon = source.readString();
            group.joinedMember = source.readArrayList(DetailUserInfo.class.getClassLoader());
            // Uses DiscussType's class loader; writeParcelable stored the class name ahead of the
            // fields.
            group.discussType = source.readParcelable(DiscussType.class.getClassLoader());
            group.owner = source.readString();
            group.appCode = source.readString();
            return group;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(discussionId);
        dest.writeString(discussionGroupName);
        dest.writeString(creatorId);
        dest.writeString(topicTitle);
        dest.writeString(topicDescription);
        dest.writeString(openUrl);
        // writeList writes each element as a tagged value, so each DetailUserInfo is parceled
        // through its own writeToParcel.
        dest.writeList(optionalMember);
        dest.writeString(businessId);
        dest.writeInt(isPublic ? 1 : 0);
        dest.writeInt(maxUsers);
        dest.writeInt(approval ? 1 : 0);
        dest.writeString(memberFrom);
        dest.writeString(topicIcon);
        dest.writeList(joinedMember);
        // flags are passed on to the type's writeToParcel.
        dest.writeParcelable(discussType, flags);
        dest.writeString(owner);
        dest.writeString(appCode);
    }

    /**
     * String codes for where members may come from; each value is the constant's own name.
     */
    public enum MemberFrom {
        specify("specify"),
        any("any");

        private String value = "";

        MemberFrom(String v) {
            this.value = v;
        }

        public String value() {
            return value;
        }
    }
}
