/*
 * Page-load stages with fixed integer codes 0 to 2, plus a lookup from code back to stage that
 * overloads the built-in name lookup.
 */
package org.apache.cordova.yzs;

/**
 * 页面载入枚举
 */
public enum PAGE_STATE {
    ON_PAGE_STARTED(0),//开始
    ON_PAGE_FINISHED(1),//完成
    ON_RECEIVED_ERROR(2); //异常

    public int value = 0;
    PAGE_STATE(int state){
        value=state;
    }

    public  static PAGE_STATE valueOf(int value) {
        switch (value)
        {
            case 0:
                return ON_PAGE_STARTED;
            case 1:
                return ON_PAGE_FINISHED;
            case 2:
                return ON_RECEIVED_ERROR;
            // Unknown codes fall back to the finished stage instead of throwing.
            default:
                return ON_PAGE_FINISHED;

        }
    }
    /**
     * Returns the numeric value of this state
     */
    public int value() {
        return this.value;
    }
}
