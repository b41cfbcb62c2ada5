/*
 * Reports IM failures to Bugly without throwing. Each method builds a JSONObject, usually with
 * code, message, timestamp, function and extra keys, then wraps its string form as an IMException
 * message and posts it through CrashReport.postCatchedException. Some methods use
 * buildDetailMessage and others build the object inline with small differences in shape, so report
 * readers cannot assume one schema. Any failure while filling the JSON is caught and printed, and
 * the partly filled object is still posted.
 */
package com.zalrevio.mobileplatform.im.util;

import com.zalrevio.common.util.DateFormatUtil;
import com.zalrevio.db.entity.ImUserInfo;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:捕获IM异常的工具类
 */
public class IMExceptionUtil {

    /**
     * Puts the four common keys and adds "extra" only when one is given. If a put fails, the keys
     * added so far are kept and the object is still returned, never null.
     */
    private static JSONObject buildDetailMessage(int code, String message, String timeStamp, String function, JSONObject extra) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);//错误码
            jsonObject.put("message", message);//错误提示
            jsonObject.put("timestamp", timeStamp);   //时间戳
            jsonObject.put("function", function);//功能名称
            if (extra != null) {
                jsonObject.put("extra", extra);//其他数据，每个接口的其他数据不一样
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Posts a fixed sample report with code -10000000, no extra, and "testIMException" as its
     * function name.
     */
    public static void testIMException() {
        CrashReport.postCatchedException(new IMException(buildDetailMessage(-10000000,
                "this is a test",
                DateFormatUtil.getMillisCurrentTime(),
                "testIMException",
                null).toString()));
    }

    /**
     * 初始化异常
     */
    public static void imSdkInitException() {
        // Initialisation failures always report code -1 with no extra data.
        CrashReport.postCatchedException(new IMException(buildDetailMessage(-1,
                "初始化失败",
                DateFormatUtil.getMillisCurrentTime(),
                "初始化(API)",
                null).toString()));
    }

    /**
     * 登陆异常
     *
     * @param code
     * @param message
     * @param user
     */
    public static void imLoginException(int code, String message, ImUserInfo user) {
        // Extra exists only when a user is given and then holds its imUserId under "im_user_id";
        // with a null user the report has no "extra" key.
        JSONObject extra = null;
        if (user != null) {
            extra = new JSONObject();
            try {
                extra.put("im_user_id", user.imUserId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CrashReport.postCatchedException(new IMException(buildDetailMessage(code,
                message,
                DateFormatUtil.getMillisCurrentTime(),
                "登录(API)",
                extra).toString()));
    }

    /**
     * 退出登录
     */
    public static void imLogoutException(int code, String message) {
        CrashReport.postCatchedException(new IMException(buildDetailMessage(code,
                message,
                DateFormatUtil.getMillisCurrentTime(),
                "退出登录(API)",
                null).toString()));
    }

    /**
     * 连接断开
     */
    public static void imDisconnectedException(int errorCode) {
        CrashReport.postCatchedException(new IMException(buildDetailMessage(errorCode,
                "连接断开",
                DateFormatUtil.getMillisCurrentTime(),
                "连接断开(API)",
                null).toString()));
    }

    /**
     * 删除会话
     *
     * @param imUserId
     */
    public static void imRemoveConversationException(int code, String message, String imUserId) {
        // Unlike the login report, extra is always created here, even when imUserId is null.
        JSONObject extra = new JSONObject();
        try {
            extra.put("conversation_id", imUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CrashReport.postCatchedException(new IMException(buildDetailMessage(code,
                message,
                DateFormatUtil.getMillisCurrentTime(),
                "删除会话(API)",
                extra).toString()));
    }

    /**
     * 发送消息异常
     *
     * @param errorCode       错误码
     * @param errorMessage    错误信息
     * @param messageType     消息类型
     * @param messageContent  消息内容
     * @param conversationsId 接收人id
     */
    public static void imSendMsgException(int errorCode, String errorMessage, String messageType, String messageContent, String conversationsId) {
        // Built inline: besides the usual keys, it nests the message type and content in "extra"
        // and puts the receiver id in a top-level "to" key rather than inside extra.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", errorCode);
            jsonObject.put("message", errorMessage);
            jsonObject.put("timestamp", DateFormatUtil.getMillisCurrentTime());
            jsonObject.put("function", "发送消息(API)");

            JSONObject extra = new JSONObject();
            extra.put("message_type", messageType);
            extra.put("message_content", messageContent);
            jsonObject.put("extra", extra);
            jsonObject.put("to", conversationsId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        CrashReport.postCatchedException(new IMException(jsonObject.toString()));
    }

    /**
     * 创建讨论组异常
     *
     * @param errorCode
     * @param errorMessage
     * @param ownerId
     */
    public static void imCreateDiscussionException(int errorCode, String errorMessage, String ownerId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", errorCode);
            jsonObject.put("message", errorMessage);
            jsonObject.put("timestamp", DateFormatUtil.getMillisCurrentTime());
            jsonObject.put("function", "创建讨论组(接口)");
            // Here "extra" is the owner id as a plain string, not a nested object.
            jsonObject.put("extra", ownerId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        CrashReport.postCatchedException(new IMException(jsonObject.toString()));
    }

    /**
     * 增加讨论组成员异常
     *
     * @param errorCode
     * @param errorMessage
     */
    public static void addMemberToDiscussionHttpException(int errorCode, String errorMessage, String groupId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", errorCode);
            jsonObject.put("message", errorMessage);
            jsonObject.put("timestamp", DateFormatUtil.getMillisCurrentTime());
            jsonObject.put("function", "增加讨论组成员(接口)");
            // As with discussion creation, "extra" is a plain string, here the group id.
            jsonObject.put("extra", groupId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        CrashReport.postCatchedException(new IMException(jsonObject.toString()));
    }

    /**
     * 删除讨论组成员
     */
    public static void deleteMemberToDiscussionException(String groupId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The code is always -1, the "message" key carries the group id instead of an error
            // text, and no "extra" key is written.
            jsonObject.put("code", -1);
            jsonObject.put("message", groupId);
            jsonObject.put("timestamp", DateFormatUtil.getMillisCurrentTime());
            jsonObject.put("function", "删除讨论组成员(API)");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        CrashReport.postCatchedException(new IMException(jsonObject.toString()));
    }

    /**
     * 修改讨论组名称
     *
     * @param errorCode
     * @param errorMessage
     * @param groupId
     * @param oldName
     * @param newName
     */
    public static void modifyDiscussionNameException(int errorCode, String errorMessage, String groupId, String oldName, String newName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", errorCode);
            jsonObject.put("message", errorMessage);
            jsonObject.put("timestamp", DateFormatUtil.getMillisCurrentTime());
            jsonObject.put("function", "修改讨论组名称(API)");

            // The nested extra keeps the rename: the group id, plus the old name under "from" and
            // the new name under "to".
            JSONObject extra = new JSONObject();
            extra.put("discussion_group_id", groupId);
            extra.put("from", oldName);
            extra.put("to", newName);

            jsonObject.put("extra", extra);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        CrashReport.postCatchedException(new IMException(jsonObject.toString()));
    }

    /**
     * IM插件异常捕获
     * 参数错误
     *
     * @param functionName
     */
    public static void imPluginException(String functionName, JSONObject extra) {
        // Uses the default message "参数错误" (parameter error).
        imPluginException(functionName, "参数错误", extra);
    }

    /**
     * IM插件异常捕获
     *
     * @param functionName
     * @param message
     */
    public static void imPluginException(String functionName, String message, JSONObject extra) {

        JSONObject jsonObject = new JSONObject();
        try {
            // The code is always -1. A null extra leaves no "extra" key, because JSONObject.put
            // with a null value removes the mapping.
            jsonObject.put("code", -1);
            jsonObject.put("message", message);
            jsonObject.put("timestamp", DateFormatUtil.getMillisCurrentTime());
            jsonObject.put("function", functionName);
            jsonObject.put("extra", extra);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        CrashReport.postCatchedException(new IMException(jsonObject.toString()));
    }

}
