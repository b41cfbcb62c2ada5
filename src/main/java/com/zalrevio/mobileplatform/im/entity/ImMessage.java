/*
 * Pairs a Hyphenate EMConversation with a display title and avatar. The title and avatar start
 * empty, and the conversation stays null until setConversation is called, so readers must handle a
 * null conversation.
 */
package com.zalrevio.mobileplatform.im.entity;

import com.hyphenate.chat.EMConversation;

public class ImMessage {

    private String title = "";
    private EMConversation conversation;
    private String avatar = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public EMConversation getConversation() {
        return conversation;
    }

    public void setConversation(EMConversation conversation) {
        this.conversation = conversation;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
