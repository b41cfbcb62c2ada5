/*
 * Extends BaseMsgEntity with the fields of a work item: title, author, content and link, display
 * form rows, rich-text data, attachment count, status text and color, timeout, supervision and
 * urgency flags, and an optional scheme URL and content line limit. Every field is read and
 * written through plain accessors, and none of them is checked or converted here.
 */
package com.zalrevio.mobileplatform.work.entity;

import java.util.ArrayList;
import java.util.HashMap;

public class OaMsgEntity extends BaseMsgEntity {
    private String title;
    private String author;
    private String content;
    private String msg_url;
    /**
     * Each map in the list is one row of string keys and values. The list is null until setForm
     * runs, and the setter keeps the caller's list.
     */
    private ArrayList<HashMap<String, String>> form;//用于显示的字段
    private HashMap<String, String> rich;//优先判断此字段，用于富文本生成
    /**
     * Kept as a string, so any numeric test on it needs parsing first, and the caller has to
     * handle null or non-numeric values.
     */
    private String file_count;//此字段大于0则显示附件列表

    private String relation;
    private String text;
    private String bgcolor;
    /**
     * These three are boxed Booleans that stay null unless set, so unboxing one in a condition
     * throws NullPointerException when it was never set.
     */
    private Boolean is_timeout;//任务是否超时(是否超期)
    private Boolean is_urge;//任务是否督办
    private Boolean is_urgent;//任务是否能操作
    private String ywstatus_text;//状态文字
    private String ywstatus_color;//状态文字颜色

    //用于不用待办中心时跳转
    private String scheme_url = "";
    //只显示内容的n行，n要>=2
    private int content_max_line = 0;

    public String getMsg_url() {
        return msg_url;
    }

    public void setMsg_url(String msg_url) {
        this.msg_url = msg_url;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<HashMap<String, String>> getForm() {
        return form;
    }

    public void setForm(ArrayList<HashMap<String, String>> form) {
        this.form = form;
    }

    public HashMap<String, String> getRich() {
        return rich;
    }

    public void setRich(HashMap<String, String> rich) {
        this.rich = rich;
    }

    public String getFile_count() {
        return file_count;
    }

    public void setFile_count(String file_count) {
        this.file_count = file_count;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public Boolean getIs_timeout() {
        return is_timeout;
    }

    public void setIs_timeout(Boolean is_timeout) {
        this.is_timeout = is_timeout;
    }

    public Boolean getIs_urge() {
        return is_urge;
    }

    public void setIs_urge(Boolean is_urge) {
        this.is_urge = is_urge;
    }

    public Boolean getIs_urgent() {
        return is_urgent;
    }

    public void setIs_urgent(Boolean is_urgent) {
        this.is_urgent = is_urgent;
    }

    public String getYwstatus_text() {
        return ywstatus_text;
    }

    public void setYwstatus_text(String ywstatus_text) {
        this.ywstatus_text = ywstatus_text;
    }

    public String getYwstatus_color() {
        return ywstatus_color;
    }

    public void setYwstatus_color(String ywstatus_color) {
        this.ywstatus_color = ywstatus_color;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns an empty string, not null, until setScheme_url is called, unlike the other string
     * getters here.
     */
    public String getScheme_url() {
        return scheme_url;
    }

    public void setScheme_url(String scheme_url) {
        this.scheme_url = scheme_url;
    }

    /**
     * Returns 0 unless set, which is below the minimum of 2 stated on the field, and
     * setContent_max_line accepts any int without checking it.
     */
    public int getContent_max_line() {
        return content_max_line;
    }

    public void setContent_max_line(int content_max_line) {
        this.content_max_line = content_max_line;
    }


}
