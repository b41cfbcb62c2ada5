/*
 * Lists the twelve kinds of row a contact list can show. Each has an int code equal to its
 * declared position, 0 to 11, and valueOf(int) maps a code back to its constant.
 */
package com.zalrevio.mobileplatform.contact.entity;

/**
 * <p>
 * Description 通讯录ItemView类型
 *
 */
public enum ItemType {
    ORG_ROOT(0),
    ORGANIZATION(1),
    DEPARTMENT(2),
    FREQUENT_CONTACT_TITLE(3),
    SERVER_CONTACT(4),
    LOCAL_CONTACT(5),
    DIVIDER(6),
    COLLECT(7),
    PHONE_CONTACTS(8),
    SEARCH_PANEL(9),
    DISCUSS(10),
    COLLECT_TOP(11);

    public int value = 0;

    ItemType(int value) {
        this.value = value;
    }

    // 未知值按ORG_ROOT处理
    public static ItemType valueOf(int value) {
        switch (value) {
            case 0:
                return ORG_ROOT;
            case 1:
                return ORGANIZATION;
            case 2:
                return DEPARTMENT;
            case 3:
                return FREQUENT_CONTACT_TITLE;
            case 4:
                return SERVER_CONTACT;
            case 5:
                return LOCAL_CONTACT;
            case 6:
                return DIVIDER;
            case 7:
                return COLLECT;
            case 8:
                return PHONE_CONTACTS;
            case 9:
                return SEARCH_PANEL;
            case 10:
                return DISCUSS;
            case 11:
                return COLLECT_TOP;
            default:
                return ORG_ROOT;
        }
    }

    public int value() {
        return value;
    }
}
