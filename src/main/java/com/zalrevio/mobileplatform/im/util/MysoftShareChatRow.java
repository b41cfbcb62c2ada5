/*
 * Renders a chat message that carries shared-link attributes as a card with a title, an icon and a
 * description, and opens the link in the in-app web page when the card is tapped. The layout is
 * inflated to match the message direction. onSetUpView reads the card strings from the message
 * attributes, caches the sender and, for non-single chats, the group, then fills the views and
 * updates send status or the read receipt. onBubbleClick depends on onSetUpView having run first,
 * because it builds the share data and the source label from those cached fields.
 */
package com.zalrevio.mobileplatform.im.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.exceptions.HyphenateException;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.share.util.ShareBean;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.weizhushou.R;

public class MysoftShareChatRow extends EaseChatRow {
    private TextView title;
    private RoundedImageView icon;
    private TextView description;

    /**
     * These strings start empty, so a message without the attributes shows an empty card, and the
     * empty openUrl makes onBubbleClick do nothing.
     */
    private String openUrl = "";
    private String titleStr = "";
    private String iconStr = "";
    private String descriptionStr = "";
    private EaseUser sender;
    private EMGroup group;
    /**
     * Defaults to single chat until onSetUpView copies the message's real chat type; onBubbleClick
     * only appends a group name when this is GroupChat.
     */
    private EMMessage.ChatType chatType = EMMessage.ChatType.Chat;

    public MysoftShareChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        // Received messages use the receive layout and every other direction uses the send layout;
        // both must contain the title, icon and description ids looked up below.
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ? R.layout.view_mysoft_share_receive : R
                .layout.view_mysoft_share_send, this);
    }

    @Override
    protected void onFindViewById() {
        title = (TextView) findViewById(R.id.title);
        icon = (RoundedImageView) findViewById(R.id.icon);
        description = (TextView) findViewById(R.id.description);
    }

    @Override
    protected void onUpdateView() {
        // Refreshes the whole list through the adapter instead of rebinding only this row.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSetUpView() {
        if (message != null) {
            // Each missing attribute falls back to "", so the views below never get a null string
            // from these four reads.
            titleStr = message.getStringAttribute("MYSOFT_SHARE_MSG_TITLE","");
            iconStr = message.getStringAttribute("MYSOFT_SHARE_MSG_ICON","");
            descriptionStr = message.getStringAttribute("MYSOFT_SHARE_MSG_DESCR","");
            openUrl = message.getStringAttribute("MYSOFT_SHARE_MSG_OPEN_URL","");

            chatType = message.getChatType();
            if (chatType == EMMessage.ChatType.Chat) {
                sender = EaseUserUtils.getUserInfo(message.getFrom());
            } else {
                sender = EaseUserUtils.getUserInfo(message.getFrom());
                // For group messages the recipient id is the group id, so this looks up the group
                // whose name onBubbleClick appends to the source label.
                group = EMClient.getInstance().groupManager().getGroup(message.getTo());
            }
        }

        title.setText(titleStr);
        // Both the placeholder and the error image are the default share icon, so an empty or
        // failing iconStr still shows that icon.
        MyAppUtil.displayImageView(R.drawable.im_share_icon_default,R.drawable.im_share_icon_default,icon,iconStr,0f,false);
        description.setText(descriptionStr);
        handleTextMessage();
    }

    protected void handleTextMessage() {
        // For sent messages the status sets the two indicators: CREATE and FAIL show the status
        // view, INPROGRESS shows only the progress bar, and SUCCESS hides both.
        if (message.direct() == EMMessage.Direct.SEND) {
            setMessageSendCallback();
            switch (message.status()) {
                case CREATE:
                    progressBar.setVisibility(View.GONE);
                    statusView.setVisibility(View.VISIBLE);
                    break;
                case SUCCESS:
                    progressBar.setVisibility(View.GONE);
                    statusView.setVisibility(View.GONE);
                    break;
                case FAIL:
                    progressBar.setVisibility(View.GONE);
                    statusView.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:
                    progressBar.setVisibility(View.VISIBLE);
                    statusView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } else {
            // A read ack goes out only for received single-chat messages that are not yet acked;
            // group messages never send one, and a failed ack is only printed.
            if (!message.isAcked() && message.getChatType() == EMMessage.ChatType.Chat) {
                try {
                    EMClient.getInstance().chatManager().ackMessageRead(message.getFrom(), message.getMsgId());
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onBubbleClick() {
        // Opening the web page needs an Activity context and a non-empty link; otherwise the tap
        // is ignored.
        if(!(context != null && context instanceof Activity) || TextUtils.isEmpty(openUrl)) {
            return;
        }

        // The ShareBean comes from the data manager and is overwritten in place, so any later
        // share from the web page uses this card's logo, title, content and url.
        ShareBean shareBean = MySoftDataManager.getInstance().getShareBean();
        shareBean.setLogoUrl(iconStr);
        shareBean.setTitle(titleStr);
        shareBean.setContent(descriptionStr);
        shareBean.setUrl(openUrl);

        // The source is the sender nickname, or "" when no user info was found; in a group chat
        // with a known group it becomes "nickname|groupName", and with no sender it becomes
        // "|groupName".
        String source = sender != null?sender.getNickname():"";
        if(chatType == EMMessage.ChatType.GroupChat && group != null) {
            source = source + "|" + group.getGroupName();
        }

        JumpParam jumpParam = new JumpParam((Activity)context,openUrl);
        jumpParam.setShareType(ShareType.ALL.value());
        jumpParam.setSource(source);
        WebAppActivity.jumpToWebPage(jumpParam);
    }

}
