/*
 * Sorts conversation list entries so that pinned entries come first, ordered by later pin time,
 * followed by the rest ordered by later message time.
 */
package com.zalrevio.mobileplatform.im.util;

import com.zalrevio.mobileplatform.work.entity.ConversationListEntity;

import java.util.Comparator;

public class MsgListComparator implements Comparator<ConversationListEntity> {
    @Override
    public int compare(ConversationListEntity someData1, ConversationListEntity someData2) {
        int retValue = 0;
        // A null on either side compares as equal to anything.
        if (null != someData1 && null != someData2) {
            // A stickTopTime above -1 marks a pinned entry. Example: entries pinned at 5 and 9
            // sort as 9 then 5, and any pinned entry precedes an unpinned one regardless of
            // message time.
            if (someData1.getStickTopTime() > -1) {//置顶操作
                if (someData2.getStickTopTime() > -1) {//另外置顶操作
                    //按照当前的置顶时间进行切换
                    if (someData1.getStickTopTime() > someData2.getStickTopTime()) {
                        return -1;
                    } else if (someData1.getStickTopTime() < someData2.getStickTopTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {//someData2未置顶，属于正常顺序
                    return -1;
                }
            } else {
                //someData1未进行置顶操作
                if (someData2.getStickTopTime() > -1) {
                    return 1;
                } else {
                    // Unpinned entries compare by getTime in descending order, and ties give 0.
                    if (someData1.getTime() > someData2.getTime()) {//按照信的时间进行排序
                        return -1;
                    } else if (someData1.getTime() < someData2.getTime()) {
                        return 1;
                    } else {
                        return retValue;
                    }
                }
            }
        } else {
            return retValue;
        }
    }
}
