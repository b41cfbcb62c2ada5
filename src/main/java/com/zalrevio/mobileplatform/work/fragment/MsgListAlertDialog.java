/*
 * Shows a two-button menu for one row of a merged message list: the first button pins or unpins
 * the row, and the second deletes it. A caller passes a Handler, the row's ConversationListEntity
 * and a lock object to showAlertDialog, which shows the dialog and then fills in the title and
 * button labels from that row. onClick closes the menu and builds a message ID from the row's
 * source type: app, work group, or any other type, which is treated as an IM message. It then
 * writes or deletes the pin record through MessageListDbUtil, or removes conversations through
 * ImHelper. Pin results go back to the caller's Handler as STICK_TOP_FINISH messages, sent while
 * the shared lock is held; deletes change the shared lists in MySoftDataManager and broadcast an
 * update.
 */
package com.zalrevio.mobileplatform.work.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hyphenate.chat.EMConversation;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.MessageListDbUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.im.entity.ImMessage;
import com.zalrevio.mobileplatform.im.util.ConversationRemoveCallBack;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.im.util.MessageMergeUtil;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.work.entity.ConversationListEntity;
import com.zalrevio.mobileplatform.work.entity.MessageItem;
import com.zalrevio.mobileplatform.work.http.MsgV3HttpService;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class MsgListAlertDialog extends AlertDialog implements View.OnClickListener{
    private Context context;
    private ConversationListEntity conversationData;
    /**
     * Set on each showAlertDialog call; pin results are posted here, and it is also handed to the
     * app-message delete request.
     */
    private Handler handler;
    /**
     * Monitor held while a pin result is sent to handler; if it or handler is null, the pin record
     * is still written but no message is sent.
     */
    private Object lock;

    /**
     * Its value travels in arg1 of the STICK_TOP_FINISH message, so the receiver can tell a pin
     * result (0) from an unpin result (1).
     */
    public enum OperateType{
        STICK_TOP(0),//置顶
        CANCEL_STICK_TOP(1);//取消置顶

        private int value = 0;

        OperateType(int code){
            this.value = code;
        }

        public int value(){
            return this.value;
        }
    }

    /**
     * Keeps the context for string lookups and toasts; the row data arrives later through
     * showAlertDialog.
     */
    public MsgListAlertDialog(Context context){
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is only installed here, and the first show() triggers this, so the title and
        // button views exist only after show().
        setContentView(R.layout.view_msg_list_menu);
    }

    /**
     * Replaces all three fields on each call, so one dialog instance can be reused for different
     * rows.
     */
    public void showAlertDialog(Handler handler, ConversationListEntity conversationData, Object lock){
        this.conversationData = conversationData;
        this.handler = handler;
        this.lock = lock;
        // A menu that is already visible is closed first, so it reopens with the new row.
        if(this.isShowing())
            this.dismiss();
        this.show();
        // Must come after show(), because the views it looks up come from the layout set in
        // onCreate.
        updateView();
    }

    /**
     * Picks the title by source type: the app name for app rows, a fixed string for work-group
     * rows, and the ImMessage title for any other type. The data object must match its type, or
     * the cast throws.
     */
    private void updateView(){
        if(conversationData == null)
            return;
        int dataSourceType = conversationData.getMsgSourceType();
        Object data = conversationData.getData();
        if(data == null)
            return;
        String title = "";
        if(dataSourceType == MessageMergeUtil.DataSource.APP.value())
            title = ((MessageItem)data).getApp_name();
        else if(dataSourceType == MessageMergeUtil.DataSource.WORK_GROUP.value())
            title = context.getString(R.string.work_group);
        else
            title = ((ImMessage)data).getTitle();
        findViewById(R.id.divider_enterprise).setBackgroundColor(ThemeUtils.sPrimaryColor);
        TextView titleView = (TextView)findViewById(R.id.title);
        titleView.setTextColor(ThemeUtils.sPrimaryColor);
        if(titleView != null)
            titleView.setText(StringUtils.getNoneNullString(title));
        TextView tv_button1 = (TextView)findViewById(R.id.button1);
        // A pin time above -1 means the row is pinned, so the button offers unpin. For example, 0
        // shows the cancel-top label and -1 shows the to-top label.
        long stick_top_time = this.conversationData.getStickTopTime();
        tv_button1.setText(context.getString(stick_top_time > -1 ? R.string.msg_detail_cancel_top : R.string.msg_detail_to_top));
        tv_button1.setOnClickListener(this);
        TextView tv_button2 = (TextView)findViewById(R.id.button2);
        tv_button2.setText(R.string.delete);
        tv_button2.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Closing comes first, so the menu goes away even when the row has no data or no
        // conversation.
        dismiss();
        if(conversationData == null)
            return;
        Object data = conversationData.getData();
        if(data == null)
            return;
        // msgID is the key of the pin record: the app code for app rows, a fixed ID for the
        // work-group row, and the conversation ID otherwise. An IM row with no conversation makes
        // the click do nothing.
        String msgID = "";
        if(conversationData.getMsgSourceType() == MessageMergeUtil.DataSource.APP.value()){
            msgID = StringUtils.getNoneNullString(((MessageItem)data).getApp_code());
        }else if(conversationData.getMsgSourceType() == MessageMergeUtil.DataSource.WORK_GROUP.value()){
            msgID = "20004";
        }else{
            if(((ImMessage)data).getConversation() == null)
                return;
            msgID = StringUtils.getNoneNullString(((ImMessage)data).getConversation().conversationId());
        }
        switch (v.getId()){
            case R.id.button1:{//置顶
                // Unpin deletes the pin record; only on success is the time reset to -1, so the
                // next menu offers pin again.
                if(conversationData.getStickTopTime() > -1){
                    //取消置顶
                    MessageListDbUtil.deleteMessageListDb(msgID, conversationData.getMsgSourceType(), new MessageListDbUtil.ResultCallBack() {
                        @Override
                        public void onResult(boolean flag) {
                            if (flag)
                                conversationData.setStickTopTime(-1);
                            if (lock == null || handler == null)
                                return;
                            // obj carries the Boolean database result and arg1 the operation, both
                            // set while the caller's lock is held.
                            synchronized (lock) {
                                Message sendMessage = handler.obtainMessage(WorkListV3Fragment.STICK_TOP_FINISH);
                                sendMessage.obj = flag;
                                sendMessage.arg1 = OperateType.CANCEL_STICK_TOP.value();
                                handler.sendMessage(sendMessage);
                            }
                        }
                    });
                }else{
                    // The same timestamp is saved as the pin record and copied into the row only
                    // when the save succeeds, so a failed save leaves the row unpinned.
                    final long time = System.currentTimeMillis();
                    MessageListDbUtil.saveMessageListDb(msgID, conversationData.getMsgSourceType(), time, new MessageListDbUtil.ResultCallBack() {
                        @Override
                        public void onResult(boolean flag) {
                            if(flag)
                                conversationData.setStickTopTime(time);
                            if(lock == null || handler == null)
                                return;
                            synchronized (lock){
                                Message sendMessage = handler.obtainMessage(WorkListV3Fragment.STICK_TOP_FINISH);
                                sendMessage.obj = flag;
                                sendMessage.arg1 = OperateType.STICK_TOP.value();
                                handler.sendMessage(sendMessage);
                            }
                        }
                    });
                }
                break;
            }
            case R.id.button2:{//删除
                // App rows are deleted through the server request, which needs both tenant ID and
                // app code; a false return from removeMessage shows the no-network toast.
                if(conversationData.getMsgSourceType() == MessageMergeUtil.DataSource.APP.value()){
                    MessageItem messageItem = (MessageItem)data;
                    if(TextUtils.isEmpty(messageItem.getTenant_id()) || TextUtils.isEmpty(messageItem.getApp_code()))
                        return;
                    if(!MsgV3HttpService.removeMessage(MySoftDataManager.getInstance().getContext(), handler, messageItem.getTenant_id(), messageItem.getApp_code()))//直接调用删除消息接口
                        ToastUtil.showToastDefault(context, R.string.no_net);
                }else if(conversationData.getMsgSourceType() == MessageMergeUtil.DataSource.WORK_GROUP.value()){//工作群
                    // The work-group row stands for every conversation in the shared work-group
                    // list, so all of them are removed together; nothing happens when ImHelper
                    // reports the API unavailable.
                    if(ImHelper.checkApiAvailable()){
                        ArrayList<EMConversation> conversations = new ArrayList<>();
                        for(ImMessage imMessage: MySoftDataManager.getInstance().getImWorkGroupMsgList()){
                            if(imMessage == null || imMessage.getConversation() == null)
                                continue;
                            conversations.add(imMessage.getConversation());
                        }
                        ImHelper.removeConversations(conversations, new ConversationRemoveCallBack() {
                            @Override
                            public void onResult(ArrayList<String> conversationIDs) {
                                // Rows whose conversation ID is in conversationIDs are kept, and
                                // every other row has its pin record deleted. With three rows and
                                // one returned ID, one row is kept and two records are deleted;
                                // with a null result, every row is skipped and none is kept.
                                ArrayList<ImMessage> tempArray = new ArrayList<>();
                                for (ImMessage imMessage : MySoftDataManager.getInstance().getImWorkGroupMsgList()){
                                    if(imMessage == null || imMessage.getConversation() == null || conversationIDs == null)
                                        continue;
                                    if(conversationIDs.contains(imMessage.getConversation().conversationId())){
                                        tempArray.add(imMessage);
                                        continue;
                                    }
                                    //删除该数据库
                                    MessageListDbUtil.deleteMessageListDb(imMessage.getConversation().conversationId(), conversationData.getMsgSourceType(), null);
                                }
                                // The shared list is cleared and refilled with the kept rows only.
                                // The "20004" record is deleted only when no rows remain.
                                MySoftDataManager.getInstance().getImWorkGroupMsgList().clear();
                                if(!ListUtil.isEmpty(tempArray)){
                                    MySoftDataManager.getInstance().getImWorkGroupMsgList().addAll(tempArray);
                                }else{
                                    //删除虚拟ID数据库
                                    MessageListDbUtil.deleteMessageListDb("20004", conversationData.getMsgSourceType(), null);
                                }
                                //通知更新
                                MessageMergeUtil.sendMsgBroadcast("257", MessageMergeUtil.DataSource.IM.value(),
                                        MessageMergeUtil.updateTime(MessageMergeUtil.DataSource.IM.value()));
                            }
                        });
                    }
                }else{
                    // Any other source type is handled as a single IM conversation; the ID is
                    // copied into a final local so the callback can use it.
                    final ImMessage imMessage = (ImMessage)data;
                    final String msgId = msgID;
                    if(ImHelper.checkApiAvailable() && imMessage.getConversation() != null){
                        ArrayList<EMConversation> conversations = new ArrayList<>();
                        conversations.add(imMessage.getConversation());
                        ImHelper.removeConversations(conversations, new ConversationRemoveCallBack() {
                            @Override
                            public void onResult(ArrayList<String> conversationIDs) {
                                // Only an empty result counts as done: the row then leaves both
                                // shared IM lists, the change is broadcast and its pin record is
                                // deleted. A non-empty result leaves everything as it was.
                                if(ListUtil.isEmpty(conversationIDs)){
                                    MySoftDataManager.getInstance().getImSingleMsgList().remove(imMessage);
                                    MySoftDataManager.getInstance().getImWorkGroupMsgList().remove(imMessage);
                                    //通知更新
                                    MessageMergeUtil.sendMsgBroadcast("257", MessageMergeUtil.DataSource.IM.value(),
                                            MessageMergeUtil.updateTime(MessageMergeUtil.DataSource.IM.value()));
                                    //删除数据库
                                    MessageListDbUtil.deleteMessageListDb(msgId, conversationData.getMsgSourceType(), null);
                                }
                            }
                        });
                    }
                }
                break;
            }
        }
    }
}
