package com.zalrevio.mobileplatform.im.util;

import android.text.TextUtils;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.mobileplatform.im.entity.AtType;
import com.zalrevio.util.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Process-wide singleton. It holds pending @ targets, keyed by imUserId with the name as value,
 * and scans conversations for unread mentions.
 */
public class AtHelper {

    public static final String AT_KEY = "em_at_list";
    public static final String AT_FLAG = "mysoft_at_flag";
    public static final String AT_ALL = "ALL";
    public static final String AT_REG = "@.*? ";
    public static final int PAGE_COUNT = 20;

    /**
     * Writers and toString lock on this map itself.
     */
    private HashMap<String, String> toAt = new HashMap<>();
    private static AtHelper instance;

    private ImHelper.TimeComparator timeComparator = new ImHelper.TimeComparator();

    private AtHelper() {

    }

    /**
     * The class-level lock ensures only one instance is created per process.
     */
    public static AtHelper getInstance() {
        synchronized (AtHelper.class) {
            if (instance == null) {
                instance = new AtHelper();
            }
            return instance;
        }
    }


    /**
     * 添加@对象,格式为@用户ID
     *
     * @param imUserId
     * @param name
     */
    public void addToAt(String imUserId, String name) {
        synchronized (toAt) {
            toAt.put(imUserId, name);
        }
    }

    /**
     * 移除@对象，格式为@用户ID
     *
     * @param imUserId
     */
    public void removeToAt(String imUserId) {
        synchronized (toAt) {
            toAt.remove(imUserId);
        }
    }

    /**
     * 检查当前会话是@我的，包括本地数据库中的消息
     *
     * @param conversation 当前会话
     * @return 返回具体值，成员结构为@我的，全体为AT_ALL，二者都有为其按位或值
     */
    public int checkMsgAtMe(EMConversation conversation) {
        // Result starts at NONE. The first match replaces it, and later matches are OR-ed in, so
        // AT_ME and AT_ALL can both be set.
        int result = AtType.NONE.value();
        if (ImHelper.checkApiAvailable() && conversation != null) {
            // The scan stops once count reaches the unread count, so read messages past that point
            // are not examined.
            int unReadCount = conversation.getUnreadMsgCount();
            int count = 0;
            List<EMMessage> msgList = conversation.getAllMessages();

            // Ids checked in memory are kept so the database pass below does not count them twice.
            List<String> hasCheck = new ArrayList<>();
            for (EMMessage message : msgList) {
                if (message != null && message.isUnread()) {
                    hasCheck.add(message.getMsgId());
                    count++;
                    try {
                        if (message.getType() == EMMessage.Type.TXT && AT_FLAG.equalsIgnoreCase(message.getStringAttribute(AT_FLAG, ""))) {
                            JSONArray jsonArray = message.getJSONArrayAttribute(AT_KEY);
                            if (jsonArray != null) {
                                // Lowercased with Locale.US, so the "all" check matches whatever
                                // the case or default locale.
                                String attachString = jsonArray.toString().toLowerCase(Locale.US);
                                String imUserId = ImHelper.getCurrentUser().imUserId;

                                if (attachString.contains(imUserId)) {//@我
                                    result = result == AtType.NONE.value() ? AtType.AT_ME.value() : result | AtType.AT_ME.value();
                                }

                                if (attachString.contains(AtHelper.AT_ALL.toLowerCase(Locale.US))) {//@all
                                    result = result == AtType.NONE.value() ? AtType.AT_ALL.value() : result | AtType.AT_ALL.value();
                                }
                            }
                        }
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                    }
                    if (count == unReadCount) {
                        break;
                    }
                }
            }

            // Fewer unread messages were found in memory than the counter reports. Page back
            // through local storage, PAGE_COUNT (20) AT_FLAG messages at a time, moving toward
            // older ones.
            if (count < unReadCount) {
                long oldestMsgTime = -1;
                // The loop exits only on an empty page or when count reaches unReadCount.
                while (true) {
                    List<EMMessage> oldMsgList = conversation.searchMsgFromDB(AT_FLAG, oldestMsgTime, PAGE_COUNT, "", EMConversation.EMSearchDirection.UP);
                    if (ListUtil.isEmpty(oldMsgList)) {
                        //没再找到,就退出循环
                        break;
                    }

                    //正序排序并从小开始取msgTime
                    Collections.sort(oldMsgList, AtHelper.getInstance().timeComparator);
                    // After the ascending sort, element 0 is the oldest, and its time anchors the
                    // next UP search.
                    oldestMsgTime = oldMsgList.get(0).getMsgTime();
                    for (EMMessage message : oldMsgList) {
                        LogUtil.i("checkLocalMsgAtMe", message.toString());
                        // Entries already counted in the memory pass are skipped.
                        if (message != null && message.isUnread() && !hasCheck.contains(message.getMsgId())) {
                            count++;
                            try {
                                if (message.getType() == EMMessage.Type.TXT && AT_FLAG.equalsIgnoreCase(message.getStringAttribute(AT_FLAG, ""))) {
                                    JSONArray jsonArray = message.getJSONArrayAttribute(AT_KEY);
                                    if (jsonArray != null) {
                                        String attachString = jsonArray.toString();
                                        String imUserId = ImHelper.getCurrentUser().imUserId;

                                        if (attachString.contains(imUserId)) {//@我
                                            result = result == AtType.NONE.value() ? AtType.AT_ME.value() : result | AtType.AT_ME.value();
                                        }

                                        if (attachString.contains(AtHelper.AT_ALL.toLowerCase(Locale.US))) {//@all
                                            result = result == AtType.NONE.value() ? AtType.AT_ALL.value() : result | AtType.AT_ALL.value();
                                        }
                                    }
                                }
                            } catch (HyphenateException e) {
                                e.printStackTrace();
                            }
                            if (count == unReadCount) {
                                return result;
                            }
                        }
                    }
                    if (count == unReadCount) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 清理@列表
     */
    public void clearToAt() {
        synchronized (toAt) {
            toAt.clear();
        }
    }

    /**
     * Null or empty names are never reported as contained. The lookup is against keys, which
     * addToAt fills with user ids.
     */
    public boolean containName(String name) {
        synchronized (toAt) {
            return !TextUtils.isEmpty(name) && toAt.containsKey(name);
        }
    }

    public String getValue(String key) {
        return toAt.get(key);
    }

    @Override
    public String toString() {
        synchronized (toAt) {
            StringBuilder stringBuilder = new StringBuilder();
            // Each key is followed by a space; ids "a" and "b" give "a b ". HashMap leaves the
            // order unspecified.
            for (String key : toAt.keySet()) {
                stringBuilder.append(key).append(" ");
            }
            return stringBuilder.toString();
        }
    }

}
