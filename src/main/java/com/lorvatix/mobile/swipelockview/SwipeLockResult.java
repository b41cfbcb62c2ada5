/*
 * Carries two encrypted strings alongside the BaseResult fields.
 */
package com.lorvatix.mobile.swipelockview;

/**
 * 业务操作结果的实体
 *
 */
public class SwipeLockResult extends BaseResult {

    /**
     * 随机数加密
     */
    private String randomEncryptInput;

    /**
     * 加密输入值
     */
    private String encryptInput;

    public String getEncryptInput() {
        return encryptInput;
    }

    /**
     * Protected, so only same-package code or subclasses can set the encrypted input, while the
     * random-encrypted value has a public setter.
     */
    protected void setEncryptInput(String encryptInput) {
        this.encryptInput = encryptInput;
    }

    public String getRandomEncryptInput() {
        return randomEncryptInput;
    }

    public void setRandomEncryptInput(String randomEncryptInput) {
        this.randomEncryptInput = randomEncryptInput;
    }

}
