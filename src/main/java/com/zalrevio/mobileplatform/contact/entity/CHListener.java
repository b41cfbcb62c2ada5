/*
 * Picker callbacks: a contact tap, which returns a boolean, confirm and cancel.
 */
package com.zalrevio.mobileplatform.contact.entity;

public interface CHListener {

    //通讯录点击
    boolean onSelect(TypeContact contact);

    //点击确定按钮
    void onFinish();

    //点击取消按钮
    void onCancel();


}
