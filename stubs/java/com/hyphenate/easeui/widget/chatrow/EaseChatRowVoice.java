// Stands in for the customised EaseUI kit: the row of a voice message; a tap plays it.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;

public class EaseChatRowVoice extends EaseChatRow {
    private TextView lengthView;

    public EaseChatRowVoice(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        // This stub builds the row in code, the same for both directions, whereas EaseUI inflates
        // separate sent and received voice row layouts.
        lengthView = new TextView(context);
        lengthView.setTextColor(Color.BLACK);
        lengthView.setTextSize(16);
        inflateStandardRow(lengthView);
    }

    @Override
    protected void onFindViewById() {
    }

    @Override
    protected void onUpdateView() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSetUpView() {
        lengthView.setText("\u25B6 " + ((EMVoiceMessageBody) message.getBody()).getLength() + "\u2033");
        EaseChatRowVoicePlayClickListener playing = EaseChatRowVoicePlayClickListener.currentPlayListener;
        lengthView.setActivated(EaseChatRowVoicePlayClickListener.isPlaying && playing != null && playing.plays(message));
    }

    @Override
    protected void onBubbleClick() {
        new EaseChatRowVoicePlayClickListener(message, lengthView).onClick(bubbleLayout);
    }
}
