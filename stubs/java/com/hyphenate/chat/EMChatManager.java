// Stands in for the IM chat SDK (Hyphenate): the logged-in user's messages and conversations.
package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    private static String me() {
        return EMClient.getInstance().currentUser;
    }

    /** Sends through the in-process server; the status callback and the recipients' listeners run on the main thread. */
    public void sendMessage(EMMessage message) {
        EMServer.send(me(), message);
    }

    public EMConversation getConversation(String id) {
        return EMServer.conversation(me(), id, null, false);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        return EMServer.conversation(me(), id, type, createIfNotExists);
    }

    /** The conversations that hold messages. */
    public Map<String, EMConversation> getAllConversations() {
        Map<String, EMConversation> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        synchronized (EMServer.LOCK) {
            String me = me();
            if (me != null) {
                for (EMConversation c : EMServer.conversationsOf(me).values()) {
                    if (!c.hidden && !c.stored.isEmpty()) {
                        all.put(c.conversationId(), c);
                    }
                }
            }
        }
        return all;
    }

    /** Puts each conversation's last message in memory when none is loaded. */
    public void loadAllConversations() {
        for (EMConversation c : getAllConversations().values()) {
            if (c.getAllMessages().isEmpty()) {
                c.loadMoreMsgFromDB(null, 1);
            }
        }
    }

    /** Removes the conversation; without deleteMessages its messages are kept and come back with it. */
    public boolean deleteConversation(String id, boolean deleteMessages) {
        synchronized (EMServer.LOCK) {
            EMConversation c = getConversation(id);
            if (c == null) {
                return false;
            }
            if (deleteMessages) {
                EMServer.conversationsOf(me()).remove(id);
            } else {
                c.hide();
            }
            return true;
        }
    }

    public void addMessageListener(EMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Marks a received single-chat message as read-acknowledged, on both sides. */
    public void ackMessageRead(String to, String messageId) throws HyphenateException {
        if (me() == null) {
            throw new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in");
        }
        EMServer.ack(me(), to, messageId);
    }
}
