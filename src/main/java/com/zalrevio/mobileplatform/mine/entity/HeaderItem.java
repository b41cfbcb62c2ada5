/*
 * Mutable data object for one row of SettingAdapter or of a multi-type adapter from the
 * BaseRecyclerViewAdapterHelper library, whose type int selects the row kind. Each constructor
 * fills only some fields; the rest keep Java defaults, 0 for ids and sex and null for strings and
 * the class, until their setters are called.
 */
package com.zalrevio.mobileplatform.mine.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class HeaderItem implements MultiItemEntity {
    private int updateSrcId;
    private int titleSrcId;
    private String title;
    private String summary;
    private int sex;
    private String imgPath;
    private int imgSrcId;
    /**
     * Read by SettingAdapter as an ItemType value; the default 0 means CATEGORY there.
     */
    private int type;
    private Class<?> targetActivity;

    /**
     * Leaves type at 0, which SettingAdapter draws as a CATEGORY separator.
     */
    public HeaderItem() {

    }

    public HeaderItem(int type) {
        this.type = type;
    }

    public HeaderItem(int type,int titleSrcId, Class<?> targetActivity){
        this.type=type;
        this.titleSrcId=titleSrcId;
        this.targetActivity=targetActivity;
    }

    public HeaderItem(int type, int titleSrcId, int imgSrcId, Class<?> targetActivity) {
        this.type = type;
        this.titleSrcId = titleSrcId;
        this.imgSrcId = imgSrcId;
        this.targetActivity = targetActivity;
    }

    /**
     * Same as the previous constructor but with a literal title; the two title forms live in
     * separate fields and titleSrcId stays 0 here.
     */
    public HeaderItem(int type, String title, int imgSrcId, Class<?> targetActivity) {
        this.type = type;
        this.title = title;
        this.imgSrcId = imgSrcId;
        this.targetActivity = targetActivity;
    }

    /**
     * Returns the same field as getType, so one item serves both SettingAdapter and
     * MultiItemEntity-based adapters.
     */
    @Override
    public int getItemType() {
        return type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public int getImgSrcId() {
        return imgSrcId;
    }

    public void setImgSrcId(int imgSrcId) {
        this.imgSrcId = imgSrcId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleSrcId() {
        return titleSrcId;
    }

    public void setTitleSrcId(int titleSrcId) {
        this.titleSrcId = titleSrcId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getUpdateSrcId() {
        return updateSrcId;
    }

    public void setUpdateSrcId(int updateSrcId) {
        this.updateSrcId = updateSrcId;
    }

    public Class<?> getTargetActivity() {
        return targetActivity;
    }

    public void setTargetActivity(Class<?> targetActivity) {
        this.targetActivity = targetActivity;
    }
}
