/*
 * Maps the open state to code 0 and the not-open state to code -2.
 */
package org.apache.cordova.MFido;

public enum FidoStatus {

    /**
     * 开启
     */
    OPEN(0),
    /**
     * 关闭
     */
    NOT_OPEN(-2);

    int value = 0;

    FidoStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
