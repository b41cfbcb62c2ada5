package com.zalrevio.mobileplatform.workbench.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * One workbench grid cell: type is a GridType value and data the bean it shows.
 */
public class GridBean implements MultiItemEntity {
    public int type;
    public Object data;

    public GridBean() {
    }

    public GridBean(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public int getItemType() {
        return type;
    }
}
