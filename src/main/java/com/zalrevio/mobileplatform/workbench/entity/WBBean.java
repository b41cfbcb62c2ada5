/*
 * One workbench group: server header fields, a WBType code and an untyped data payload. The parser
 * sets data to a list matching the type, or leaves it null for the often group.
 */
package com.zalrevio.mobileplatform.workbench.entity;

import com.zalrevio.weizhushou.R;

/**
 * 工作首页数据项
 * data 类型根据type来决定
 */

public class WBBean {
    public String groupName = "";
    public String groupIconUrl = "";
    public int layoutType;
    public double heightRate;
    public int groupIconResId = R.drawable.micapp_group_icon;
    public int type;
    public Object data;

    public WBBean(int type, Object data) {
        this.type = type;
        this.data = data;
    }

}
