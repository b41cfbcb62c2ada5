/*
 * Plain holder for one row of the main page settings list, with a selection flag that can be
 * toggled; strings default to empty, type to 0 and select to false until set.
 */
package com.zalrevio.mobileplatform.mine.entity;

/**
 * 首页设置的一项：type 为 MainPageSettingAdapter.ItemType 值，code 为页面或应用编码
 */
public class MainPageSettingItem {
    private int type;
    private String code = "";
    private String title = "";
    private String iconUrl = "";
    /**
     * Nothing in this class limits how many items are selected at once, so any such rule has to be
     * kept by whoever calls setSelect.
     */
    private boolean select;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
