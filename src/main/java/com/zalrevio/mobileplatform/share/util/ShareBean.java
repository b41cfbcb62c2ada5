/*
 * Mutable holder for what is shared next, filled through setters. Every String starts empty rather
 * than null, so a getter returns "" for anything never set.
 */
package com.zalrevio.mobileplatform.share.util;

/**
 * Content of the next share: title, text, link and logo (by URL, or by drawable id).
 */
public class ShareBean {
    private String title = "";
    private String content = "";
    private String url = "";
    private String logoUrl = "";
    /**
     * The logo by drawable id, as the alternative to logoUrl; 0 until set.
     */
    private int logoId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }
}
