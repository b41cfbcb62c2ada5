/*
 * Keeps a process-wide view of whether the device is online and pushes each change to registered
 * NetChangeObserver instances. A lazily created singleton registers once for connectivity events:
 * a default-network callback on API 24 and above, a request-based callback for cellular and Wi-Fi
 * on API 21 to 23, or a broadcast receiver below that. Every event, and each checkNet call,
 * records the network type. It then re-reads availability on a cached thread pool, stores it in
 * networkAvailable and notifies a snapshot of the observers. All public entry points are static
 * and go through getInstance.
 */
package com.zalrevio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.zalrevio.common.http.NetChangeObserver;
import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetWorkListener {
    private static final String TAG = "NetWorkListener";
    /**
     * Created under the class lock in getInstance and never cleared, so after destroy the same
     * instance can be registered again by later addNetObserver or checkNet calls.
     */
    private static NetWorkListener instance;
    /**
     * Guarded by synchronizing on the list itself; notifyObserver copies it under that lock, so
     * observers can add or remove themselves during a notification.
     */
    private ArrayList<NetChangeObserver> netChangeObserverArrayList = new ArrayList<>();
    private ConnectivityManager connectivityManager = null;
    private ConnectivityManager.NetworkCallback networkCallback;
    private NetworkRequest.Builder networkRequestBuilder;
    /**
     * Written on callback threads and by checkNet callers, and read by notifyObserver on pool
     * threads; it is the value passed to onNetworkConnect.
     */
    private NetWorkUtil.NetType netType;
    /**
     * Boxed Boolean, unboxed in notifyObserver to choose between onNetworkConnect and
     * onNetworkDisConnect.
     */
    private Boolean networkAvailable = false;
    private long lastOnlineCheckTime = 0L;
    /**
     * Set only when a registration succeeds, so register can try again later if no context was
     * available at first.
     */
    private boolean isRegister = false;
    /**
     * Each event is handed to a worker here, so the availability check and observer callbacks run
     * on pool threads, not on the callback or receiver thread.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Added to the filter next to the system action, so a broadcast with this second action
     * triggers the same availability check.
     */
    private static final String TA_ANDROID_NET_CHANGE_ACTION = "fm.android.net.conn.CONNECTIVITY_CHANGE";
    private BroadcastReceiver netWorkReceiver;

    /**
     * Registering in the constructor means init() alone starts listening once MySoftDataManager
     * has a context.
     */
    private NetWorkListener() {
        register();
    }

    /**
     * Exactly one of the three branches runs, chosen by API level; if the needed manager or
     * context is null, nothing is registered and isRegister stays false.
     */
    private void register() {
        if (isRegister) {
            return;
        }
        // android N及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (getConnectivityManager() != null) {
                getConnectivityManager().registerDefaultNetworkCallback(getNetworkCallback());
                isRegister = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // android L<=api<android N
            if (getConnectivityManager() != null) {
                getConnectivityManager().registerNetworkCallback(getNetworkRequestBuilder().build(), getNetworkCallback());
                isRegister = true;
            }
        } else {
            // api<android L
            IntentFilter filter = new IntentFilter();
            filter.addAction(ANDROID_NET_CHANGE_ACTION);
            filter.addAction(TA_ANDROID_NET_CHANGE_ACTION);

            if (MySoftDataManager.getInstance().getContext() != null) {
                MySoftDataManager.getInstance().getContext().registerReceiver(getBroadcastReceiver(), filter);
                isRegister = true;
            }
        }

    }

    private ConnectivityManager getConnectivityManager() {
        // Cached after the first non-null context; returns null while MySoftDataManager has no
        // context.
        if (connectivityManager == null && MySoftDataManager.getInstance().getContext() != null) {
            connectivityManager = (ConnectivityManager) MySoftDataManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    private ConnectivityManager.NetworkCallback getNetworkCallback() {
        if (networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // netType is refreshed on the callback thread before the pool task runs, so
                    // observers get the type current at the time of the event.
                    netType = NetWorkUtil.getAPNType(MySoftDataManager.getInstance().getContext());
                    executorService.execute(() -> {
                        long onlineCheckTime = System.currentTimeMillis();
                        lastOnlineCheckTime = onlineCheckTime;
                        if (lastOnlineCheckTime <= onlineCheckTime) {
                            // onAvailable reports connected without asking NetWorkUtil, unlike
                            // onLost, the broadcast path and checkNet.
                            networkAvailable = true;
                            LogUtil.i(TAG, "net call back way...... networkAvailable=" + String.valueOf(networkAvailable));
                            notifyObserver();
                        }
                    });
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // Losing one network need not mean being offline, so availability is re-read
                    // rather than set to false; e.g. losing Wi-Fi while cellular remains leaves
                    // networkAvailable true if NetWorkUtil reports a usable network.
                    netType = NetWorkUtil.getAPNType(MySoftDataManager.getInstance().getContext());
                    executorService.execute(() -> {
                        long onlineCheckTime = System.currentTimeMillis();
                        lastOnlineCheckTime = onlineCheckTime;
                        boolean isNetWorkAvailableFlag = false;
                        if (MySoftDataManager.getInstance().getContext() != null) {
                            isNetWorkAvailableFlag = NetWorkUtil.isNetworkAvailable(MySoftDataManager.getInstance().getContext());
                        }
                        if (lastOnlineCheckTime <= onlineCheckTime) {
                            networkAvailable = isNetWorkAvailableFlag;
                            LogUtil.i(TAG, "net call back way...... networkAvailable=" + String.valueOf(networkAvailable));
                            notifyObserver();
                        }
                    });
                }
            };
        }
        return networkCallback;
    }

    private NetworkRequest.Builder getNetworkRequestBuilder() {
        if (networkRequestBuilder == null) {
            // The request matches networks with either transport; this builder is used only on API
            // 21 to 23.
            networkRequestBuilder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        return networkRequestBuilder;
    }

    private BroadcastReceiver getBroadcastReceiver() {
        if (netWorkReceiver == null) {
            netWorkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts that leave the network type unchanged are ignored, as are null
                    // intents, so observers hear only about type changes on this path.
                    if (netType == NetWorkUtil.getAPNType(context) || intent == null) {
                        return;
                    }
                    netType = NetWorkUtil.getAPNType(context);
                    // Actions are compared ignoring case, and both actions lead to the same pool
                    // task.
                    if (ANDROID_NET_CHANGE_ACTION.equalsIgnoreCase(intent.getAction()) ||
                            TA_ANDROID_NET_CHANGE_ACTION.equalsIgnoreCase(intent.getAction())) {
                        executorService.execute(() -> {
                            long onlineCheckTime = System.currentTimeMillis();
                            lastOnlineCheckTime = onlineCheckTime;
                            boolean isNetWorkAvailableFlag = false;

                            if (MySoftDataManager.getInstance().getContext() != null) {
                                isNetWorkAvailableFlag = NetWorkUtil.isNetworkAvailable(MySoftDataManager.getInstance().getContext());
                            }

                            if (lastOnlineCheckTime <= onlineCheckTime) {
                                networkAvailable = isNetWorkAvailableFlag;
                                LogUtil.i(TAG, "broadcast way...... networkAvailable=" + String.valueOf(networkAvailable));
                                notifyObserver();
                            }
                        });

                    }
                }
            };
        }
        return netWorkReceiver;
    }

    /**
     * Runs on a pool thread. Observers are called on this worker thread rather than the main
     * thread, over a copy of the observer list.
     */
    private void notifyObserver() {
        ArrayList<NetChangeObserver> observers;
        synchronized (netChangeObserverArrayList) {
            observers = new ArrayList<>(netChangeObserverArrayList);
        }
        for (int i = 0; i < observers.size(); i++) {
            NetChangeObserver observer = observers.get(i);
            if (observer != null) {
                // Every observer in one pass gets the same state, read from the field when the
                // loop runs.
                if (networkAvailable) {
                    observer.onNetworkConnect(netType);
                } else {
                    observer.onNetworkDisConnect();
                }
            }
        }
    }

    /**
     * The whole check-and-create runs under the class lock, so concurrent first calls create only
     * one instance.
     */
    private static NetWorkListener getInstance() {
        synchronized (NetWorkListener.class) {
            if (instance == null) {
                instance = new NetWorkListener();
            }
            return instance;
        }
    }

    public static void addNetObserver(NetChangeObserver observer) {
        // Retries registration, so an observer added after the context became available still gets
        // events even if the constructor could not register.
        getInstance().register();
        synchronized (getInstance().netChangeObserverArrayList) {
            // Null and duplicate observers are ignored; contains compares with equals.
            if (observer != null && !(getInstance().netChangeObserverArrayList.contains(observer))) {
                getInstance().netChangeObserverArrayList.add(observer);
            }
        }
    }

    public static void removeNetObserver(NetChangeObserver observer) {
        synchronized (getInstance().netChangeObserverArrayList) {
            // Removing a null or absent observer does nothing.
            if (observer != null && getInstance().netChangeObserverArrayList.contains(observer)) {
                getInstance().netChangeObserverArrayList.remove(observer);
            }
        }
    }

    /**
     * Pushes the current state to all observers on demand, e.g. right after one is added; the
     * result arrives later on a pool thread, not before this method returns.
     */
    public static void checkNet() {
        getInstance().register();
        getInstance().netType = NetWorkUtil.getAPNType(MySoftDataManager.getInstance().getContext());
        getInstance().executorService.execute(() -> {
            long onlineCheckTime = System.currentTimeMillis();
            getInstance().lastOnlineCheckTime = onlineCheckTime;

            boolean isNetWorkAvailableFlag = false;

            if (MySoftDataManager.getInstance().getContext() != null) {
                isNetWorkAvailableFlag = NetWorkUtil.isNetworkAvailable(MySoftDataManager.getInstance().getContext());
            }

            if (getInstance().lastOnlineCheckTime <= onlineCheckTime) {
                getInstance().networkAvailable = isNetWorkAvailableFlag;
                LogUtil.i(TAG, "checkNet...... networkAvailable=" + getInstance().networkAvailable);
                getInstance().notifyObserver();
            }
        });
    }

    public static void init() {
        getInstance();
    }

    public static void destroy() {
        // Both blocks test the same isRegister flag, but the receiver is created only below API 21
        // and the callback only at 21 and above, so only the block matching the registration
        // actually made does anything.
        if (getInstance().netWorkReceiver != null && MySoftDataManager.getInstance().getContext() != null && getInstance().isRegister) {
            MySoftDataManager.getInstance().getContext().unregisterReceiver(getInstance().netWorkReceiver);
            getInstance().isRegister = false;
        }
        if (getInstance().networkCallback != null && getInstance().connectivityManager != null && getInstance().isRegister) {
            // The guard is needed because unregisterNetworkCallback exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getInstance().connectivityManager.unregisterNetworkCallback(getInstance().networkCallback);
            }
            getInstance().isRegister = false;
        }

    }
}
