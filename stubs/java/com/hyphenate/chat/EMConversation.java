// Stands in for the IM chat SDK (Hyphenate): one user's conversation, its stored messages and those loaded in memory.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class EMConversation {
    public enum EMConversationType { Chat, GroupChat, ChatRoom, DiscussionGroup, HelpDesk }

    public enum EMSearchDirection { UP, DOWN }

    private interface Filter {
        boolean accept(EMMessage message);
    }

    private final String id;
    private final EMConversationType type;
    /** Every stored message, oldest first (the "database"). */
    final List<EMMessage> stored = new ArrayList<>();
    /** The messages loaded in memory, oldest first. */
    private final List<EMMessage> loaded = new ArrayList<>();
    /** Deleted from the list with its messages kept; shown again by a new message or getConversation(.., true). */
    boolean hidden;

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    public String conversationId() {
        return id;
    }

    public EMConversationType getType() {
        return type;
    }

    public int getUnreadMsgCount() {
        synchronized (EMServer.LOCK) {
            int count = 0;
            for (EMMessage m : stored) {
                if (m.unread) {
                    count++;
                }
            }
            return count;
        }
    }

    public int getAllMsgCount() {
        synchronized (EMServer.LOCK) {
            return stored.size();
        }
    }

    public EMMessage getLastMessage() {
        synchronized (EMServer.LOCK) {
            return stored.isEmpty() ? null : stored.get(stored.size() - 1);
        }
    }

    public List<EMMessage> getAllMessages() {
        synchronized (EMServer.LOCK) {
            return new ArrayList<>(loaded);
        }
    }

    /** Loads into memory up to pageSize stored messages older than startMsgId (the newest ones when null) and returns them. */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        synchronized (EMServer.LOCK) {
            int end = stored.size();
            for (int i = 0; startMsgId != null && i < stored.size(); i++) {
                if (startMsgId.equals(stored.get(i).msgId)) {
                    end = i;
                }
            }
            List<EMMessage> page = new ArrayList<>(stored.subList(Math.max(0, end - Math.max(pageSize, 0)), end));
            Map<EMMessage, Boolean> inMemory = new IdentityHashMap<>();
            for (EMMessage m : loaded) {
                inMemory.put(m, true);
            }
            for (EMMessage m : page) {
                inMemory.put(m, true);
            }
            loaded.clear();
            for (EMMessage m : stored) {
                if (inMemory.containsKey(m)) {
                    loaded.add(m);
                }
            }
            return page;
        }
    }

    public void markAllMessagesAsRead() {
        synchronized (EMServer.LOCK) {
            for (EMMessage m : stored) {
                m.unread = false;
            }
        }
    }

    public void removeMessage(String msgId) {
        synchronized (EMServer.LOCK) {
            EMMessage m = find(msgId);
            stored.remove(m);
            loaded.remove(m);
        }
    }

    public List<EMMessage> searchMsgFromDB(String keywords, long timeStamp, int maxCount, String from, EMSearchDirection direction) {
        return search(message -> message.contains(keywords), timeStamp, maxCount, from, direction);
    }

    public List<EMMessage> searchMsgFromDB(EMMessage.Type type, long timeStamp, int maxCount, String from, EMSearchDirection direction) {
        return search(message -> message.type == type, timeStamp, maxCount, from, direction);
    }

    /** UP: the maxCount newest matches before timeStamp; DOWN: the maxCount oldest after it; a negative timeStamp sets no bound. */
    private List<EMMessage> search(Filter filter, long timeStamp, int maxCount, String from, EMSearchDirection direction) {
        synchronized (EMServer.LOCK) {
            List<EMMessage> hits = new ArrayList<>();
            for (EMMessage m : stored) {
                boolean inRange = timeStamp < 0 || (direction == EMSearchDirection.UP ? m.msgTime < timeStamp : m.msgTime > timeStamp);
                if (inRange && (from == null || from.isEmpty() || from.equalsIgnoreCase(m.from)) && filter.accept(m)) {
                    hits.add(m);
                }
            }
            int n = Math.min(Math.max(maxCount, 0), hits.size());
            return new ArrayList<>(direction == EMSearchDirection.UP ? hits.subList(hits.size() - n, hits.size()) : hits.subList(0, n));
        }
    }

    EMMessage find(String msgId) {
        for (EMMessage m : stored) {
            if (m.msgId.equals(msgId)) {
                return m;
            }
        }
        return null;
    }

    /** Stores a message (once per id) and loads it in memory. */
    void add(EMMessage message) {
        hidden = false;
        if (find(message.msgId) == null) {
            stored.add(message);
            loaded.add(message);
        }
    }

    /** As after a fresh login: only the last message is in memory. */
    void resetMemory() {
        loaded.clear();
        if (!stored.isEmpty()) {
            loaded.add(stored.get(stored.size() - 1));
        }
    }

    void hide() {
        hidden = true;
        loaded.clear();
    }
}
