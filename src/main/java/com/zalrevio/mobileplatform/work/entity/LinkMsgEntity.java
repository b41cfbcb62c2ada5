/*
 * News message: the main article's title, description, picture and link sit in this entity's own
 * fields, and further articles go into subMsgItemList. The fields from BaseMsgEntity apply to the
 * whole message.
 */
package com.zalrevio.mobileplatform.work.entity;

import java.util.ArrayList;

/**
 * 图文消息 (msg_type "news"): the first article fills this entity, the others are sub items.
 */
public class LinkMsgEntity extends BaseMsgEntity {
    private String title = "";
    private String description = "";
    private String picUrl = "";
    private String url = "";
    /**
     * The list is created empty and has no setter, so fillers add to the list returned by
     * getSubMsgItemList instead of replacing it.
     */
    private ArrayList<SubMsgItem> subMsgItemList = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ArrayList<SubMsgItem> getSubMsgItemList() {
        return subMsgItemList;
    }

    /**
     * One further article with the same four fields as the main one. It has no BaseMsgEntity part,
     * so a sub item carries no message id or type of its own.
     */
    public static class SubMsgItem {
        private String title = "";
        private String description = "";
        private String picUrl = "";
        private String url = "";

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
