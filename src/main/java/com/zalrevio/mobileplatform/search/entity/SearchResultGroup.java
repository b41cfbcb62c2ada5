/*
 * Holds one section of search results: a named, typed group with a total count and three result
 * lists (server contacts, local contacts and messages), plus pinyin and organisation fields. It
 * has plain getters and setters only, and no field is derived from another.
 */
package com.zalrevio.mobileplatform.search.entity;

import com.zalrevio.mobileplatform.contact.entity.LocalSearchContact;

import java.util.ArrayList;

public class SearchResultGroup {
    private String groupName;
    private String groupId;
    private int groupType;
    /**
     * Set separately from the lists, so it can differ from their sizes; for example, a total of 40
     * while a list holds only the first few hits.
     */
    private int totalCount;
    /**
     * The three lists start empty rather than null. The getters hand out the live list, so a
     * caller's additions change this group directly, and the setters replace the reference without
     * copying.
     */
    private ArrayList<SearchResultContact> serverContacts = new ArrayList<>();
    private ArrayList<LocalSearchContact> localContacts = new ArrayList<>();
    private ArrayList<SearchResultMessage> messages = new ArrayList<>();

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public ArrayList<SearchResultContact> getServerContacts() {
        return serverContacts;
    }

    public void setServerContacts(ArrayList<SearchResultContact> serverContacts) {
        this.serverContacts = serverContacts;
    }

    public ArrayList<LocalSearchContact> getLocalContacts() {
        return localContacts;
    }

    public void setLocalContacts(ArrayList<LocalSearchContact> localContacts) {
        this.localContacts = localContacts;
    }

    public ArrayList<SearchResultMessage> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<SearchResultMessage> messages) {
        this.messages = messages;
    }

    /**
     * Stored as given; nothing here computes them from groupName.
     */
    private String fullPinYin;//全拼
    private String firstLetter;//首字母
    private String orgId;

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
}
