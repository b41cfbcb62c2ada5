/*
 * Keeps one pin-to-top record per conversation for the signed-in account. A record is keyed by
 * list id and message type, together with the tenant and user ids that `SpfUtil` holds when each
 * call runs. `getMessageListDb` reads on the caller's thread. Save and delete each start their own
 * thread and report through `ResultCallBack` on that thread, so a listener that touches views must
 * switch to the main thread itself. Saving removes any matching rows and then inserts a fresh one.
 */
package com.zalrevio.db;

import android.text.TextUtils;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.db.entity.MessageListDb;
import com.orm.query.Select;

/**
 * description：置顶数据数据库操作类
 */
public class MessageListDbUtil {

    /**
     * Returns null for a null or empty id without touching the database; otherwise returns the
     * first matching row, or whatever `first()` yields when none match. `msgType` is bound as
     * text, e.g. 3 becomes "3".
     */
    public static MessageListDb getMessageListDb(String msgListId, int msgType) {
        if (!TextUtils.isEmpty(msgListId)) {
            String tenantId = (String) SpfUtil.getValue("tenant_id", "");
            String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
            return Select.from(MessageListDb.class).where("MSG_LIST_ID=? AND MSG_TYPE=? AND TENANT_ID=? AND WZS_USER_ID=?", new String[]{msgListId, msgType + "", tenantId, wzsUserId}).first();
        }
        return null;
    }

    /**
     * Reports false for an empty id or when any step throws. Reports true only after the new row
     * has been saved.
     */
    public static void saveMessageListDb(final String msgListId, final int msgType, final long stickTopTime, final ResultCallBack resultCallBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(msgListId)) {
                    try {
                        String tenantId = (String) SpfUtil.getValue("tenant_id", "");
                        String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
                        // The class lock keeps two concurrent saves from interleaving their delete
                        // and insert steps. `deleteMessageListDb` does not take this lock.
                        synchronized (MessageListDbUtil.class) {
                            // Clearing earlier rows first makes a save replace the stored pin time
                            // for this key instead of adding a second row.
                            MessageListDb.deleteAll(MessageListDb.class, "MSG_LIST_ID=? AND MSG_TYPE=? AND TENANT_ID=? AND WZS_USER_ID=?", msgListId, msgType + "", tenantId, wzsUserId);
                            MessageListDb messageListDb = new MessageListDb();
                            messageListDb.msgListId = msgListId;
                            messageListDb.msgType = msgType;
                            messageListDb.stickTopTime = stickTopTime;
                            messageListDb.tenantId = tenantId;
                            messageListDb.wzsUserId = wzsUserId;
                            messageListDb.save();
                        }
                        if (resultCallBack != null) {
                            resultCallBack.onResult(true);
                        }
                    } catch (Exception e) {
                        if (resultCallBack != null) {
                            resultCallBack.onResult(false);
                        }
                    }
                } else {
                    if (resultCallBack != null) {
                        resultCallBack.onResult(false);
                    }
                }
            }
        }).start();

    }

    /**
     * Reports true even when no row matched, since `deleteAll` succeeding is the only condition
     * checked.
     */
    public static void deleteMessageListDb(final String msgListId, final int msgType, final ResultCallBack resultCallBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(msgListId)) {
                    try {
                        String tenantId = (String) SpfUtil.getValue("tenant_id", "");
                        String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
                        MessageListDb.deleteAll(MessageListDb.class, "MSG_LIST_ID=? AND MSG_TYPE=? AND TENANT_ID=? AND WZS_USER_ID=?", msgListId, msgType + "", tenantId, wzsUserId);
                        if (resultCallBack != null) {
                            resultCallBack.onResult(true);
                        }
                    } catch (Exception e) {
                        if (resultCallBack != null) {
                            resultCallBack.onResult(false);
                        }
                    }
                } else {
                    if (resultCallBack != null) {
                        resultCallBack.onResult(false);
                    }
                }
            }
        }).start();

    }

    /**
     * Called once per save or delete, from the worker thread.
     */
    public interface ResultCallBack {
        void onResult(boolean isSuccess);
    }
}
