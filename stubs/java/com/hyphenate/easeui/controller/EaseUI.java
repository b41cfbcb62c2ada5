// Stands in for the customised EaseUI kit: its controller, holding the app's providers and the audio route.
package com.hyphenate.easeui.controller;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowVoicePlayClickListener;

public class EaseUI {
    public interface EaseSettingsProvider {
        boolean isMsgNotifyAllowed(EMMessage message);

        boolean isMsgSoundAllowed(EMMessage message);

        boolean isMsgVibrateAllowed(EMMessage message);
    }

    public interface EaseUserProfileProvider {
        EaseUser getUser(String username);
    }

    private static EaseUI instance;
    private static boolean speakerphoneOn = true;
    /** The voice being played; it follows speaker changes until it stops. */
    public static EaseChatRowVoicePlayClickListener speakerPhoneChangeListener;
    private Context appContext;
    private EaseSettingsProvider settingsProvider;
    private EaseUserProfileProvider userProvider;

    public static synchronized EaseUI getInstance() {
        if (instance == null) {
            instance = new EaseUI();
        }
        return instance;
    }

    /** Initialises the SDK once; false without a context. */
    public synchronized boolean init(Context context, EMOptions options) {
        if (appContext != null) {
            return true;
        }
        // Does no process-name check, unlike EaseUI, which returns false when init is called
        // outside the app's main process.
        if (context == null) {
            return false;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        EMClient.getInstance().init(appContext, options);
        return true;
    }

    public Context getContext() {
        return appContext;
    }

    public void setSettingsProvider(EaseSettingsProvider provider) {
        settingsProvider = provider;
    }

    public EaseSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public void setUserProfileProvider(EaseUserProfileProvider provider) {
        userProvider = provider;
    }

    public EaseUserProfileProvider getUserProfileProvider() {
        return userProvider;
    }

    public static boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }

    public static void setSpeakerphoneOn(boolean on) {
        speakerphoneOn = on;
        if (speakerPhoneChangeListener != null) {
            speakerPhoneChangeListener.applyAudioRoute();
        }
    }
}
