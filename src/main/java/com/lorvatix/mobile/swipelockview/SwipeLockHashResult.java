/*
 * Adds the plain-data hash string to the breakpoint and input length inherited from BaseResult;
 * every field is set through a public setter.
 */
package com.lorvatix.mobile.swipelockview;

public class SwipeLockHashResult extends BaseResult {
    /**
     * 明文数据杂凑值
     */
    private String plainDataHashValue;

    public String getPlainDataHashValue() {
        return plainDataHashValue;
    }

    public void setPlainDataHashValue(String plainDataHashValue) {
        this.plainDataHashValue = plainDataHashValue;
    }
}
