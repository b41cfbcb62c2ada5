/*
 * A group in the voice search results. Its VSBase fields describe the group, and childData holds
 * its rows.
 */
package com.zalrevio.mobileplatform.voice.entity;

import java.util.ArrayList;

/**
 * 语音搜索结果的一个分组及其子行。
 */
public class VSGroup extends VSBase {
    private ArrayList<VSBase> childData = new ArrayList<>();

    public ArrayList<VSBase> getChildData() {
        return childData;
    }

    /**
     * Replaces the list; passing null makes getChildData return null.
     */
    public void setChildData(ArrayList<VSBase> childData) {
        this.childData = childData;
    }
}
