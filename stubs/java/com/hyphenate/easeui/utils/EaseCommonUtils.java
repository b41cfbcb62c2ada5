// Stands in for the customised EaseUI kit: message and conversation helpers.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.os.Environment;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.R;

public class EaseCommonUtils {
    public static boolean isSdcardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A text message "[name]" flagged as a big expression. */
    public static EMMessage createExpressionMessage(String toChatUsername, String expressionName, String identityCode) {
        EMMessage message = EMMessage.createTxtSendMessage("[" + expressionName + "]", toChatUsername);
        if (identityCode != null) {
            message.setAttribute("em_expression_id", identityCode);
        }
        message.setAttribute("em_is_big_expression", true);
        return message;
    }

    /** The text of a text message, a bracketed label for the other types. */
    public static String getMessageDigest(EMMessage message, Context context) {
        switch (message.getType()) {
            case TXT:
                return ((EMTextMessageBody) message.getBody()).getMessage();
            case IMAGE:
                return context.getString(R.string.ease_digest_picture);
            case VOICE:
                return context.getString(R.string.ease_digest_voice);
            case VIDEO:
                return context.getString(R.string.ease_digest_video);
            case LOCATION:
                return context.getString(R.string.ease_digest_location);
            case FILE:
                return context.getString(R.string.ease_digest_file);
            default:
                return "";
        }
    }

    /** Chat type 1 single chat, 2 group chat, otherwise chat room. */
    public static EMConversation.EMConversationType getConversationType(int chatType) {
        if (chatType == 1) {
            return EMConversation.EMConversationType.Chat;
        } else if (chatType == 2) {
            return EMConversation.EMConversationType.GroupChat;
        }
        return EMConversation.EMConversationType.ChatRoom;
    }

    public static int conversationTypeToChatType(EMConversation.EMConversationType type) {
        if (type == EMConversation.EMConversationType.Chat) {
            return 1;
        } else if (type == EMConversation.EMConversationType.GroupChat) {
            return 2;
        }
        return 3;
    }
}
