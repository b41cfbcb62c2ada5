package com.zalrevio.mobileplatform.im.util;

/**
 * Reports the state of a message being sent as one of the three MessageStatus values.
 */
public interface MessageStatusCallback {
    /**
     * 通知消息发送的结果
     * @param messageStatus
     * 消息发送状态分为：消息发送成功{@link MessageStatus#onSuccess}
     *              消息发送失败{@link MessageStatus#onError}
     *              消息发送中{@link MessageStatus#onProgress}
     */
    void onResult(MessageStatus messageStatus);

    enum MessageStatus{
        onSuccess,
        onError,
        onProgress
    }
}
