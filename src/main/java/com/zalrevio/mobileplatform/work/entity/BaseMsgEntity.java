/*
 * Common fields of one app message, kept under their snake_case wire names; TextMsgEntity and
 * LinkMsgEntity extend it. Strings default to "" and share_type to 0.
 */
package com.zalrevio.mobileplatform.work.entity;

/**
 * Common part of one app message (text, news or oa), as get-message-detail sends it.
 */
public class BaseMsgEntity {
    private String msg_id = "";
    private String msg_type = "";
    /**
     * The message time is stored as text exactly as received; nothing here parses it.
     */
    private String msg_time = "";
    private int share_type;

    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getMsg_time() {
        return msg_time;
    }

    public void setMsg_time(String msg_time) {
        this.msg_time = msg_time;
    }

    public int getShare_type() {
        return share_type;
    }

    public void setShare_type(int share_type) {
        this.share_type = share_type;
    }
}
