/*
 * Supplies the chat list with custom rows for text messages flagged by message attributes: a share
 * flag gives a share row, otherwise a tip flag gives a tip row. getCustomChatRowType and
 * getCustomChatRow apply the same checks in the same order, so the type number and the row class
 * agree. A change to one must be mirrored in the other. Messages with neither flag get type 0 and
 * a null row.
 */
package com.zalrevio.mobileplatform.im.util;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

public class MysoftChatRowProvider implements EaseCustomChatRowProvider {
    /**
     * These are keys for message attributes; MYSOFT_SHARE_MSG and MYSOFT_TIP_MSG are the boolean
     * flags checked in this class.
     */
    public static final String MYSOFT_SHARE_MSG = "MYSOFT_SHARE_MSG";
    public static final String MYSOFT_SHARE_MSG_DESCR = "MYSOFT_SHARE_MSG_DESCR";
    public static final String MYSOFT_SHARE_MSG_OPEN_URL = "MYSOFT_SHARE_MSG_OPEN_URL";
    public static final String MYSOFT_SHARE_MSG_TITLE = "MYSOFT_SHARE_MSG_TITLE";
    public static final String MYSOFT_SHARE_MSG_ICON = "MYSOFT_SHARE_MSG_ICON";
    public static final String MYSOFT_TIP_MSG = "MYSOFT_TIP_MSG";//是否是提示消息
    public static final String MODIFY_PERSON_ID = "MODIFY_PERSON_ID";//修改时，操作人的Id
    public static final String TIP_TYPE = "TIP_TYPE";//提示消息的类别
    public static final String GROUP_ID = "GROUP_ID";//群id
    public static final String GROUP_NAME = "GROUP_NAME";//群名称

    /**
     * 0 is what getCustomChatRowType returns when neither flag is set, so the custom types run
     * from 1 to 3.
     */
    public static final int MESSAGE_TYPE_MYSOFT_RECV_SHARE_MSG = 1;
    public static final int MESSAGE_TYPE_MYSOFT_SEND_SHARE_MSG = 2;
    public static final int MESSAGE_TYPE_MYSOFT_TIP_MSG = 3;


    private Activity activity;

    public MysoftChatRowProvider(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public int getCustomChatRowType(EMMessage message) {
        if(message.getType() == EMMessage.Type.TXT) {
            boolean b = message.getBooleanAttribute(MYSOFT_SHARE_MSG, false);
            if (b) {
                // The share flag wins over the tip flag. A received share message is type 1 and a
                // sent one type 2, though both render with MysoftShareChatRow.
                return message.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_MYSOFT_RECV_SHARE_MSG : MESSAGE_TYPE_MYSOFT_SEND_SHARE_MSG;
            }else{
                boolean b1 = message.getBooleanAttribute(MYSOFT_TIP_MSG, false);
                if(b1){
                    return MESSAGE_TYPE_MYSOFT_TIP_MSG;
                }
            }
        }

        return 0;
    }


    @Override
    public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
        if(message.getType() == EMMessage.Type.TXT){
            boolean b = message.getBooleanAttribute(MYSOFT_SHARE_MSG, false);
            if(b){
                return new MysoftShareChatRow(activity, message, position, adapter);
            }else{
                //是否为提示消息
                boolean b1 = message.getBooleanAttribute(MYSOFT_TIP_MSG, false);
                if(b1){
                    return new MysoftTipChatRow(activity, message, position, adapter);
                }
            }
        }
        return null;
    }

    @Override
    public int getCustomChatRowTypeCount() {
        // Matches the three type constants above.
        return 3;
    }

}
