/*
 * Keeps the last known network type and notifies observers only when a broadcast reports a
 * different one. registerNetworkStateReceiver seeds that type before registering, and the sticky
 * broadcast sent at registration only updates it. Observers are held without duplicates, and each
 * notification runs over a copy of the list.
 */
package com.zalrevio.common.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;

/**
 * Listens to connectivity broadcasts and tells its observers whenever the network type changes:
 * onNetworkConnect with the new type, or onNetworkDisConnect when the network is gone.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private final ArrayList<NetChangeObserver> observers = new ArrayList<>();
    /**
     * Null until registration; every broadcast is compared with it.
     */
    private NetWorkUtil.NetType lastType;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        NetWorkUtil.NetType type = NetWorkUtil.getAPNType(context);
        // The sticky broadcast delivered on registration reports no change.
        if (type == lastType || isInitialStickyBroadcast()) {
            // The type is still recorded, so the next broadcast is compared with the current
            // state.
            lastType = type;
            return;
        }
        lastType = type;
        // Iterating a copy lets an observer add or remove observers from inside its callback
        // without a ConcurrentModificationException.
        for (NetChangeObserver observer : new ArrayList<>(observers)) {
            if (type == NetWorkUtil.NetType.noneNet) {
                observer.onNetworkDisConnect();
            } else {
                observer.onNetworkConnect(type);
            }
        }
    }

    public void registerNetworkStateReceiver(Context context) {
        // Seeding the type before registering keeps the current state from being reported as a
        // change.
        lastType = NetWorkUtil.getAPNType(context);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unRegisterNetworkStateReceiver(Context context) {
        // Android's unregisterReceiver throws IllegalArgumentException if this receiver is not
        // registered.
        context.unregisterReceiver(this);
    }

    public void registerObserver(NetChangeObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeRegisterObserver(NetChangeObserver observer) {
        observers.remove(observer);
    }
}
