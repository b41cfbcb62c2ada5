// Stands in for the IM chat SDK (Hyphenate): the logged-in user's groups on the in-process server.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {
    final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    private static String me() {
        return EMClient.getInstance().currentUser;
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Groups are read live from the server, so there is no local copy to load. */
    public void loadAllGroups() {
    }

    /** A group the logged-in user is in, or null. */
    public EMGroup getGroup(String groupId) {
        try {
            return EMServer.group(me(), groupId, true);
        } catch (HyphenateException e) {
            return null;
        }
    }

    public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        return EMServer.group(me(), groupId, false);
    }

    /**
     * fetchMembers is ignored in this stub: the live group always holds its full member list,
     * while the SDK fetches the members only when the flag is true.
     */
    public EMGroup getGroupFromServer(String groupId, boolean fetchMembers) throws HyphenateException {
        return EMServer.group(me(), groupId, false);
    }

    public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        if (me() == null) {
            throw new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in");
        }
        return EMServer.joinedGroups(me());
    }

    /** Members other than the owner, a page from cursor ("" = first); the next cursor is "" after the last page. */
    public EMCursorResult<String> fetchGroupMembers(String groupId, String cursor, int pageSize) throws HyphenateException {
        List<String> members = EMServer.group(me(), groupId, false).getMembers();
        int start = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        int end = Math.min(members.size(), start + Math.max(pageSize, 1));
        return new EMCursorResult<>(members.subList(Math.min(start, end), end), end < members.size() ? String.valueOf(end) : "");
    }

    public void leaveGroup(String groupId) throws HyphenateException {
        EMServer.leave(me(), groupId);
    }

    public void destroyGroup(String groupId) throws HyphenateException {
        EMServer.destroy(me(), groupId);
    }

    public void removeUserFromGroup(String groupId, String username) throws HyphenateException {
        EMServer.removeMember(me(), groupId, username);
    }

    public void asyncChangeGroupName(final String groupId, final String changedGroupName, final EMCallBack callback) {
        int code = 0;
        String error = null;
        try {
            // The rename runs at once on the calling thread and only the callback is posted,
            // unlike the SDK, which does this work in the background.
            EMServer.rename(me(), groupId, changedGroupName);
        } catch (HyphenateException e) {
            code = e.getErrorCode();
            error = e.getMessage();
        }
        final int finalCode = code;
        final String finalError = error;
        EMServer.post(() -> {
            if (callback == null) {
                return;
            }
            if (finalCode == 0) {
                callback.onSuccess();
            } else {
                callback.onError(finalCode, finalError);
            }
        });
    }
}
