/*
 * Shows a message's text body as a one-line tip row that does nothing when tapped. onSetUpView
 * copies the text into the tip view and registers the send callback for outgoing messages.
 */
package com.zalrevio.mobileplatform.im.util;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.weizhushou.R;

public class MysoftTipChatRow extends EaseChatRow {
    private TextView tipView;

    public MysoftTipChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(R.layout.view_mysoft_tip, this);
    }

    @Override
    protected void onFindViewById() {
        tipView = (TextView) findViewById(R.id.tip_text_view);
    }

    @Override
    protected void onUpdateView() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSetUpView() {
        String tip = "";
        if (message != null) {
            // The cast requires a text message body; any other body type throws ClassCastException
            // here.
            EMTextMessageBody body = (EMTextMessageBody) message.getBody();
            if (body != null) {
                tip = StringUtils.getNoneNullString(body.getMessage());
            }
        }

        // With a null message or body the tip is left as "", so the view is cleared rather than
        // keeping text from an earlier binding.
        if (tipView != null) {
            tipView.setText(tip);
        }

        handleTextMessage();
    }

    /**
     * Unlike the share row, there are no progress or status indicators to update and no read ack,
     * so only outgoing messages register the send callback.
     */
    protected void handleTextMessage() {
        if (message.direct() == EMMessage.Direct.SEND) {
            setMessageSendCallback();
        }
    }

    @Override
    protected void onBubbleClick() {
    }

}
