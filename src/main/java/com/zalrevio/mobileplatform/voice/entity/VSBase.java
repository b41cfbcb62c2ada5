/*
 * Base row of the voice search results. VSGroup, VSApp and VSContact extend it, so one VSBase list
 * can hold groups, result rows and tag-only rows. Fields are set through setters and default to
 * empty strings and a zero count.
 */
package com.zalrevio.mobileplatform.voice.entity;

/**
 * 语音搜索结果的一行：所属分组(groupId/groupName/groupType 为 VSType 值)与总数；
 * 只有 tag 的行是分组末尾的“查看更多/没有更多”行。
 */
public class VSBase {
    private String tag = "";
    private String groupId = "";
    private String groupName = "";
    private String groupType = "";
    /**
     * 0 until set.
     */
    private int totalCount;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
