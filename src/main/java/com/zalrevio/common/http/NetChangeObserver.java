/*
 * Callback pair NetworkStateReceiver calls when the network type changes.
 */
package com.zalrevio.common.http;

public interface NetChangeObserver {

    void onNetworkConnect(NetWorkUtil.NetType type);

    void onNetworkDisConnect();
}
