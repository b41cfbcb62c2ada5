package com.zalrevio.mobileplatform.im.util;

/**
 * Connection status of the IM client. The three states carry no numeric values.
 */
public enum ConnectState {
    CONNECTED,      // 已连接
    CONNECTING,     // 连接中
    DISCONNECTED;   // 未连接

}
