// Stands in for the customised EaseUI kit: the chat input bar (voice/keyboard switch, text, hold-to-talk, more, send).
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hyphenate.easeui.R;
import com.hyphenate.easeui.domain.EaseEmojicon;

import java.util.List;

public class EaseChatInputMenu extends LinearLayout {
    public interface ChatInputMenuListener {
        void onSendMessage(String content);

        /**
         * Never called in this stub, which builds no expression panel; in EaseUI it fires when the
         * user taps a big expression.
         */
        void onBigExpressionClicked(EaseEmojicon emojicon);

        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);
    }

    private final EditText editText;
    private final Button speakButton;
    private final EaseChatExtendMenu extendMenu;
    private ChatInputMenuListener listener;

    public EaseChatInputMenu(Context context) {
        this(context, null);
    }

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout primary = new LinearLayout(context);
        primary.setGravity(android.view.Gravity.CENTER_VERTICAL);
        final Button voiceButton = new Button(context);
        voiceButton.setText(R.string.ease_voice);
        editText = new EditText(context);
        speakButton = new Button(context);
        speakButton.setText(R.string.ease_press_to_speak);
        speakButton.setVisibility(GONE);
        Button moreButton = new Button(context);
        moreButton.setText("+");
        Button sendButton = new Button(context);
        sendButton.setText(R.string.ease_send);
        primary.addView(voiceButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        primary.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        primary.addView(speakButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The more and send buttons are both always visible here, unlike EaseUI, which shows send
        // only while the text field holds text and shows more otherwise.
        primary.addView(moreButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        primary.addView(sendButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(primary, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        extendMenu = new EaseChatExtendMenu(context);
        extendMenu.setVisibility(GONE);
        addView(extendMenu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        voiceButton.setOnClickListener(v -> {
            boolean toVoice = speakButton.getVisibility() != VISIBLE;
            speakButton.setVisibility(toVoice ? VISIBLE : GONE);
            editText.setVisibility(toVoice ? GONE : VISIBLE);
            voiceButton.setText(toVoice ? R.string.ease_keyboard : R.string.ease_voice);
            hideExtendMenuContainer();
        });
        moreButton.setOnClickListener(v -> extendMenu.setVisibility(extendMenu.getVisibility() == VISIBLE ? GONE : VISIBLE));
        sendButton.setOnClickListener(v -> {
            String content = editText.getText().toString();
            if (listener != null && !content.isEmpty()) {
                editText.setText("");
                listener.onSendMessage(content);
            }
        });
        speakButton.setOnTouchListener((v, event) -> listener != null && listener.onPressToSpeakBtnTouch(v, event));
    }

    /** Builds the menu with the extend items registered so far (the kit's emoji groups are not offered). */
    public void init(List<?> emojiconGroupList) {
        extendMenu.init();
    }

    public void registerExtendMenuItem(int nameRes, int drawableRes, int itemId, EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener) {
        extendMenu.registerMenuItem(nameRes, drawableRes, itemId, listener);
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    public void hideExtendMenuContainer() {
        extendMenu.setVisibility(GONE);
    }
}
