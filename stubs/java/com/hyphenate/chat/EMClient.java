// Stands in for the IM chat SDK (Hyphenate): the client of the one logged-in user, talking to the in-process EMServer.
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One current user per process. Accounts are made with createAccount (or EMServer.createAccount from the
 * backend stand-in); login checks the password and never registers anyone. Test hook for a second user:
 * EMServer.sendAs(user, message). Callbacks and listeners run on the main thread.
 */
public class EMClient {
    private static EMClient instance;
    volatile String currentUser;
    private Context context;
    private EMOptions options;
    private String pushToken;
    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMChatRoomManager chatRoomManager = new EMChatRoomManager();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

    public static synchronized EMClient getInstance() {
        if (instance == null) {
            instance = new EMClient();
        }
        return instance;
    }

    public void init(Context context, EMOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Switches the app key; only while nobody is logged in. */
    public void changeAppkey(String appKey) throws HyphenateException {
        if (currentUser != null) {
            throw new HyphenateException(EMError.USER_ALREADY_LOGIN, "log out before changing the app key");
        }
        if (options == null) {
            options = new EMOptions();
        }
        options.setAppKey(appKey);
    }

    /** Binds the device's Huawei push token (push itself is a cloud service this stand-in has not). */
    public void sendHMSPushTokenToServer(String token) {
        pushToken = token;
    }

    public void createAccount(String username, String password) throws HyphenateException {
        if (username == null || username.isEmpty()) {
            throw new HyphenateException(EMError.INVALID_USER_NAME, "empty user name");
        }
        if (!EMServer.createAccount(username, password)) {
            throw new HyphenateException(EMError.USER_ALREADY_EXIST, "user " + username + " exists");
        }
    }

    public void login(String username, String password, final EMCallBack callback) {
        final int error = currentUser != null ? EMError.USER_ALREADY_LOGIN : EMServer.checkLogin(username, password);
        if (error == 0) {
            currentUser = username;
        }
        EMServer.post(() -> {
            if (error == 0) {
                for (EMConnectionListener l : connectionListeners) {
                    l.onConnected();
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            } else if (callback != null) {
                callback.onError(error, "login failed: " + error);
            }
        });
    }

    public void logout(boolean unbindToken, final EMCallBack callback) {
        final boolean wasConnected = currentUser != null;
        currentUser = null;
        EMServer.post(() -> {
            if (wasConnected) {
                for (EMConnectionListener l : connectionListeners) {
                    l.onDisconnected(EMError.USER_NOT_LOGIN);
                }
            }
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    public boolean isConnected() {
        return currentUser != null;
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatRoomManager;
    }
}
