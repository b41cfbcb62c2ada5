/*
 * Wraps a list of BadgeInfo entries that starts empty; setInfoList stores the caller's list
 * itself, not a copy.
 */
package com.zalrevio.mobileplatform.work.entity;

import java.util.ArrayList;
import java.util.List;

public class BadgeInfoList {
    private List<BadgeInfo> infoList;

    public BadgeInfoList() {
        infoList = new ArrayList<>();
    }

    public List<BadgeInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<BadgeInfo> infoList) {
        this.infoList = infoList;
    }
}
