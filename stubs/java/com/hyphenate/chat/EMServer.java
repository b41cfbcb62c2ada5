// Stands in for the IM chat SDK (Hyphenate): the in-process IM server shared by every EMClient in this JVM.
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMError;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds users with passwords, each user's conversations, groups and chat rooms for the life of the process
 * (user names compare ignoring case). The client (EMClient) of the one logged-in user talks to it; events for
 * that user reach its listeners on the main thread.
 * Server-side calls, as the app's backend makes them: createAccount, createGroup, addMembers, changeOwner,
 * destroyGroup. Test hooks: sendAs(user, message) sends a message as another registered user; reset().
 */
public final class EMServer {
    static final Object LOCK = new Object();
    private static final Map<String, String> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, Map<String, EMConversation>> conversations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, EMGroup> groups = new LinkedHashMap<>();
    private static final Map<String, Set<String>> rooms = new HashMap<>();
    private static long lastId = System.currentTimeMillis() * 1000;
    private static long lastTime;

    static {
        // the JVM-wide link to the backend stand-in (another class loader): see backend/Im.java
        System.getProperties().put("im.server.class", EMServer.class);
        Object ready = System.getProperties().get("im.server.ready");
        if (ready instanceof Runnable) {
            ((Runnable) ready).run();
        }
    }

    private interface GroupEvent {
        void fire(EMGroupChangeListener listener);
    }

    private EMServer() {
    }

    /** Registers a user; false when the name is empty or taken. */
    public static boolean createAccount(String username, String password) {
        synchronized (LOCK) {
            if (username == null || username.isEmpty() || users.containsKey(username)) {
                return false;
            }
            users.put(username, password == null ? "" : password);
            return true;
        }
    }

    /** Creates a group owned by owner with the given registered members; returns its id, null when the owner is unknown. */
    public static String createGroup(String owner, String name, String description, String... members) {
        synchronized (LOCK) {
            if (owner == null || !users.containsKey(owner)) {
                return null;
            }
            EMGroup group = new EMGroup(nextId(), name, description, owner);
            groups.put(group.id, group);
            add(group, members, false);
            return group.id;
        }
    }

    /** Adds registered users to a group; the new member is told it joined, the others that a member joined. */
    public static boolean addMembers(String groupId, String... members) {
        synchronized (LOCK) {
            EMGroup group = groups.get(groupId);
            if (group != null) {
                add(group, members, true);
            }
            return group != null;
        }
    }

    /** Adds the registered users not yet in; at creation (announce false) the members present are not told. */
    private static void add(final EMGroup group, String[] members, boolean announce) {
        for (final String member : members) {
            if (member == null || !users.containsKey(member) || group.isIn(member)) {
                continue;
            }
            List<String> others = group.everyone();
            group.members.add(member);
            toGroupListeners(Collections.singletonList(member), null, l -> l.onAutoAcceptInvitationFromGroup(group.id, group.owner, ""));
            toGroupListeners(announce ? others : new ArrayList<String>(), null, l -> l.onMemberJoined(group.id, member));
        }
    }

    /** Hands the group to one of its members; the old owner stays a member. */
    public static boolean changeOwner(String groupId, final String newOwner) {
        synchronized (LOCK) {
            final EMGroup group = groups.get(groupId);
            if (group == null || newOwner == null || !group.isIn(newOwner)) {
                return false;
            }
            final String oldOwner = group.owner;
            if (!oldOwner.equalsIgnoreCase(newOwner)) {
                removeIgnoringCase(group.members, newOwner);
                group.members.add(0, oldOwner);
                group.owner = newOwner;
                toGroupListeners(group.everyone(), null, l -> l.onOwnerChanged(group.id, newOwner, oldOwner));
            }
            return true;
        }
    }

    /** Dissolves a group; false when there is no such group (already dissolved). */
    public static boolean destroyGroup(String groupId) {
        synchronized (LOCK) {
            return groups.containsKey(groupId) && destroy(groups.get(groupId), null);
        }
    }

    /** Test hook: sends the message as the registered user from (not the logged-in one); returns it with its status. */
    public static EMMessage sendAs(String from, EMMessage message) {
        send(from, message);
        return message;
    }

    /** Test hook: forgets every user, conversation and group and logs the client out. */
    public static void reset() {
        synchronized (LOCK) {
            users.clear();
            conversations.clear();
            groups.clear();
            rooms.clear();
            EMClient.getInstance().currentUser = null;
        }
    }

    static String nextId() {
        synchronized (LOCK) {
            return String.valueOf(++lastId);
        }
    }

    /**
     * Callbacks and listener events go to the main looper, or run at once on the calling thread
     * when there is no main looper, whereas the SDK calls them on its own worker threads.
     */
    static void post(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            runnable.run();
        } else {
            new Handler(main).post(runnable);
        }
    }

    static int checkLogin(String username, String password) {
        synchronized (LOCK) {
            if (username == null || !users.containsKey(username)) {
                return EMError.USER_NOT_FOUND;
            }
            if (!users.get(username).equals(password)) {
                return EMError.USER_AUTHENTICATION_FAILED;
            }
            for (EMConversation c : conversationsOf(username).values()) {
                c.resetMemory();
            }
            return 0;
        }
    }

    static Map<String, EMConversation> conversationsOf(String user) {
        Map<String, EMConversation> map = conversations.get(user);
        if (map == null) {
            map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            conversations.put(user, map);
        }
        return map;
    }

    static EMConversation conversation(String user, String id, EMConversation.EMConversationType type, boolean create) {
        synchronized (LOCK) {
            if (user == null || id == null) {
                return null;
            }
            Map<String, EMConversation> map = conversationsOf(user);
            EMConversation c = map.get(id);
            if (c == null && create) {
                c = new EMConversation(id, type == null ? EMConversation.EMConversationType.Chat : type);
                map.put(id, c);
            }
            if (c != null && create) {
                c.hidden = false;
            }
            return c == null || c.hidden ? null : c;
        }
    }

    /** Stores the message for its sender and every recipient; tells the logged-in user's listeners of what it received. */
    static void send(String from, final EMMessage message) {
        final List<EMMessage> received = new ArrayList<>();
        int error = 0;
        synchronized (LOCK) {
            List<String> recipients = new ArrayList<>();
            EMConversation.EMConversationType type = EMConversation.EMConversationType.valueOf(message.chatType.name());
            message.direct = EMMessage.Direct.SEND;
            if (message.status == EMMessage.Status.CREATE) {
                message.msgTime = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            }
            EMGroup group = groups.get(message.to);
            if (from == null || !users.containsKey(from)) {
                error = EMError.USER_NOT_LOGIN;
            } else if (message.to == null || message.to.isEmpty()) {
                error = EMError.MESSAGE_INVALID;
            } else if (message.chatType == EMMessage.ChatType.Chat) {
                recipients.add(message.to);
                error = users.containsKey(message.to) ? 0 : EMError.USER_NOT_FOUND;
            } else if (message.chatType == EMMessage.ChatType.GroupChat) {
                error = group == null ? EMError.GROUP_INVALID_ID : group.isIn(from) ? 0 : EMError.GROUP_NOT_JOINED;
                recipients.addAll(group == null ? new ArrayList<String>() : group.everyone());
            } else {
                // A chat room here needs no join. Sending adds the sender to the room, and
                // everyone in the room so far gets a copy, whereas the SDK requires joining a room
                // through the chat room manager before its messages can be sent or received.
                Set<String> room = rooms.get(message.to);
                if (room == null) {
                    room = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    rooms.put(message.to, room);
                }
                room.add(from);
                recipients.addAll(room);
            }
            if (error == 0 && message.body instanceof EMFileMessageBody) {
                File file = new File(((EMFileMessageBody) message.body).localUrl);
                error = file.isFile() ? 0 : EMError.FILE_INVALID;
                ((EMFileMessageBody) message.body).remoteUrl = "file://" + file.getAbsolutePath();
            }
            EMConversation own = conversation(from, message.to, type, true);
            if (own != null) {
                message.from = from;
                own.add(message);
            }
            message.status = error == 0 ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
            for (int i = 0; error == 0 && i < recipients.size(); i++) {
                String user = recipients.get(i);
                if (!user.equalsIgnoreCase(from)) {
                    EMMessage copy = message.receivedCopy();
                    conversation(user, type == EMConversation.EMConversationType.Chat ? from : message.to, type, true).add(copy);
                    if (user.equalsIgnoreCase(EMClient.getInstance().currentUser)) {
                        received.add(copy);
                    }
                }
            }
        }
        final int code = error;
        post(() -> {
            if (message.callback != null) {
                if (code == 0) {
                    message.callback.onSuccess();
                } else {
                    message.callback.onError(code, "send failed: " + code);
                }
            }
            if (!received.isEmpty()) {
                for (EMMessageListener l : EMClient.getInstance().chatManager().listeners) {
                    l.onMessageReceived(new ArrayList<>(received));
                }
            }
        });
    }

    static void ack(String user, String peer, String msgId) {
        synchronized (LOCK) {
            for (EMConversation c : new EMConversation[]{conversation(user, peer, null, false), conversation(peer, user, null, false)}) {
                EMMessage m = c == null ? null : c.find(msgId);
                if (m != null) {
                    m.acked = true;
                }
            }
        }
    }

    static void leaveRoom(String user, String roomId) {
        synchronized (LOCK) {
            Set<String> room = rooms.get(roomId);
            if (room != null && user != null) {
                room.remove(user);
            }
        }
    }

    static EMGroup group(String user, String groupId, boolean joinedOnly) throws HyphenateException {
        synchronized (LOCK) {
            if (user == null) {
                throw new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in");
            }
            EMGroup group = groupId == null ? null : groups.get(groupId);
            if (group == null) {
                throw new HyphenateException(EMError.GROUP_INVALID_ID, "no group " + groupId);
            }
            if (joinedOnly && !group.isIn(user)) {
                throw new HyphenateException(EMError.GROUP_NOT_JOINED, "not in group " + groupId);
            }
            return group;
        }
    }

    static List<EMGroup> joinedGroups(String user) {
        synchronized (LOCK) {
            List<EMGroup> list = new ArrayList<>();
            for (EMGroup g : groups.values()) {
                if (user != null && g.isIn(user)) {
                    list.add(g);
                }
            }
            return list;
        }
    }

    private static EMGroup ownedGroup(String user, String groupId) throws HyphenateException {
        EMGroup group = group(user, groupId, true);
        if (!group.owner.equalsIgnoreCase(user)) {
            throw new HyphenateException(EMError.GROUP_PERMISSION_DENIED, "only the owner may do this");
        }
        return group;
    }

    static void leave(final String user, String groupId) throws HyphenateException {
        synchronized (LOCK) {
            final EMGroup group = group(user, groupId, true);
            if (group.owner.equalsIgnoreCase(user)) {
                throw new HyphenateException(EMError.GROUP_PERMISSION_DENIED, "the owner cannot leave");
            }
            removeIgnoringCase(group.members, user);
            conversationsOf(user).remove(group.id);
            toGroupListeners(group.everyone(), user, l -> l.onMemberExited(group.id, user));
        }
    }

    static void removeMember(String actor, String groupId, final String member) throws HyphenateException {
        synchronized (LOCK) {
            final EMGroup group = ownedGroup(actor, groupId);
            if (member == null || !removeIgnoringCase(group.members, member)) {
                throw new HyphenateException(EMError.GROUP_PERMISSION_DENIED, member + " is not a member");
            }
            conversationsOf(member).remove(group.id);
            toGroupListeners(Collections.singletonList(member), null, l -> l.onUserRemoved(group.id, group.name));
            toGroupListeners(group.everyone(), actor, l -> l.onMemberExited(group.id, member));
        }
    }

    static void destroy(String actor, String groupId) throws HyphenateException {
        synchronized (LOCK) {
            destroy(ownedGroup(actor, groupId), actor);
        }
    }

    static void rename(String actor, String groupId, String name) throws HyphenateException {
        synchronized (LOCK) {
            ownedGroup(actor, groupId).name = name;
        }
    }

    private static boolean destroy(final EMGroup group, String actor) {
        groups.remove(group.id);
        List<String> everyone = group.everyone();
        for (String user : everyone) {
            conversationsOf(user).remove(group.id);
        }
        toGroupListeners(everyone, actor, l -> l.onGroupDestroyed(group.id, group.name));
        return true;
    }

    private static boolean removeIgnoringCase(List<String> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(name)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Fires the event on the logged-in user's group listeners if that user is among users and is not the actor. */
    private static void toGroupListeners(Collection<String> users, String actor, final GroupEvent event) {
        String me = EMClient.getInstance().currentUser;
        if (me == null || me.equalsIgnoreCase(actor)) {
            return;
        }
        for (String user : users) {
            if (user.equalsIgnoreCase(me)) {
                post(() -> {
                    for (EMGroupChangeListener l : EMClient.getInstance().groupManager().listeners) {
                        event.fire(l);
                    }
                });
                return;
            }
        }
    }
}
