package com.zalrevio.mobileplatform.workbench.entity;

/**
 * 工作台分组类型
 */
public enum WBType {
    /**
     * Client group types. Server group_type strings map here through serverType2ClientType.
     */
    ADD_OFTEN(1),//添加常用
    OFTEN(2),//常用
    GRID(3),//9宫格
    BANNER(4),//广告横幅
    CARD(5),//卡券
    CARD_GRID(6),//卡券上面多一个分类
    ;

    private int value = 0;

    private WBType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
