// Stands in for the customised EaseUI kit: plays a voice message (a device: no sound, it "plays" for the message's length).
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.controller.EaseUI;

public class EaseChatRowVoicePlayClickListener implements View.OnClickListener {
    public static EaseChatRowVoicePlayClickListener currentPlayListener;
    public static boolean isPlaying;

    private final EMMessage message;
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopper = this::stopPlayVoice;

    public EaseChatRowVoicePlayClickListener(EMMessage message, View view) {
        this.message = message;
        this.view = view;
    }

    boolean plays(EMMessage other) {
        return message.getMsgId().equals(other.getMsgId());
    }

    /** A tap on the message being played stops it; any other starts it, stopping the one before. */
    @Override
    public void onClick(View v) {
        boolean same = isPlaying && currentPlayListener != null && currentPlayListener.plays(message);
        if (isPlaying && currentPlayListener != null) {
            currentPlayListener.stopPlayVoice();
        }
        if (!same) {
            currentPlayListener = this;
            isPlaying = true;
            EaseUI.speakerPhoneChangeListener = this;
            applyAudioRoute();
            view.setActivated(true);
            handler.postDelayed(stopper, ((EMVoiceMessageBody) message.getBody()).getLength() * 1000L);
        }
    }

    /** Routes the playback to the speaker or the earpiece as EaseUI says. */
    public void applyAudioRoute() {
        Context context = EaseUI.getInstance().getContext();
        AudioManager audioManager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(EaseUI.isSpeakerphoneOn());
            audioManager.setMode(EaseUI.isSpeakerphoneOn() ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public void removeSpeakerPhoneChangeListener() {
        if (EaseUI.speakerPhoneChangeListener == this) {
            EaseUI.speakerPhoneChangeListener = null;
        }
    }

    public void stopPlayVoice() {
        handler.removeCallbacks(stopper);
        removeSpeakerPhoneChangeListener();
        view.setActivated(false);
        if (currentPlayListener == this) {
            isPlaying = false;
        }
    }
}
