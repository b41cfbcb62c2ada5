// Stands in for the customised EaseUI kit: the message list of a conversation (pull-to-refresh ListView of chat rows).
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowImage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowText;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowVoice;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.ArrayList;
import java.util.List;

public class EaseChatMessageList extends RelativeLayout {
    public interface MessageListItemClickListener {
        void onResendClick(EMMessage message);

        /** true when the app handled the click; otherwise the row handles it. */
        boolean onBubbleClick(EMMessage message);

        void onBubbleLongClick(EMMessage message);

        void onUserAvatarClick(String username);

        void onUserAvatarLongClick(String username);
    }

    /** Own row types: text, image and voice, each sent and received; custom types follow. */
    private static final int OWN_TYPES = 6;

    private final SwipeRefreshLayout swipeRefreshLayout;
    private final ListView listView;
    private final MessageAdapter adapter = new MessageAdapter();
    private EMConversation conversation;
    private EaseCustomChatRowProvider provider;
    private MessageListItemClickListener itemClickListener;
    private boolean showUserNick;

    public EaseChatMessageList(Context context) {
        this(context, null);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        listView = new ListView(context);
        listView.setDivider(null);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        swipeRefreshLayout.addView(listView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the messages of the conversation with toChatUsername; chatType 1 single, 2 group, 3 chat room. */
    public void init(String toChatUsername, int chatType, EaseCustomChatRowProvider provider) {
        this.provider = provider;
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername, EaseCommonUtils.getConversationType(chatType), true);
        listView.setAdapter(adapter);
        refreshSelectLast();
    }

    public void setShowUserNick(boolean showUserNick) {
        this.showUserNick = showUserNick;
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        itemClickListener = listener;
    }

    public ListView getListView() {
        return listView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /** The message shown at position (headers not counted), null outside the list. */
    public EMMessage getItem(int position) {
        return position >= 0 && position < adapter.messages.size() ? adapter.messages.get(position) : null;
    }

    /** The messages shown. */
    public List<EMMessage> getViewMsg() {
        return new ArrayList<>(adapter.messages);
    }

    /** The image messages shown. */
    public List<EMMessage> getViewLatestMultiImageMsg() {
        List<EMMessage> images = new ArrayList<>();
        for (EMMessage m : adapter.messages) {
            if (m.getType() == EMMessage.Type.IMAGE) {
                images.add(m);
            }
        }
        return images;
    }

    public void refresh() {
        onMain(() -> adapter.load());
    }

    public void refreshSelectLast() {
        onMain(() -> {
            adapter.load();
            listView.setSelection(listView.getCount() - 1);
        });
    }

    public void refreshSeekTo(final int position) {
        onMain(() -> {
            adapter.load();
            listView.setSelection(position);
        });
    }

    /**
     * Runs the work at once when already on the main thread, whereas EaseUI's list sends each
     * refresh through a handler, so it always runs later; callers here may find the list already
     * reloaded when the call returns.
     */
    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    private class MessageAdapter extends BaseAdapter {
        List<EMMessage> messages = new ArrayList<>();

        void load() {
            // Does not mark the conversation's messages as read, unlike EaseUI's message adapter,
            // which does so on each refresh.
            messages = conversation == null ? new ArrayList<EMMessage>() : conversation.getAllMessages();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return OWN_TYPES + (provider == null ? 0 : provider.getCustomChatRowTypeCount());
        }

        @Override
        public int getItemViewType(int position) {
            EMMessage m = messages.get(position);
            int custom = provider == null ? 0 : provider.getCustomChatRowType(m);
            if (custom > 0) {
                return OWN_TYPES + custom - 1;
            }
            int kind = m.getType() == EMMessage.Type.IMAGE ? 1 : m.getType() == EMMessage.Type.VOICE ? 2 : 0;
            return kind * 2 + (m.direct() == EMMessage.Direct.RECEIVE ? 1 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage m = messages.get(position);
            EaseChatRow row = convertView instanceof EaseChatRow ? (EaseChatRow) convertView : null;
            if (row == null && provider != null && provider.getCustomChatRowType(m) > 0) {
                row = provider.getCustomChatRow(m, position, this);
            }
            if (row == null && m.getType() == EMMessage.Type.IMAGE) {
                row = new EaseChatRowImage(getContext(), m, position, this);
            } else if (row == null && m.getType() == EMMessage.Type.VOICE) {
                row = new EaseChatRowVoice(getContext(), m, position, this);
            } else if (row == null) {
                row = new EaseChatRowText(getContext(), m, position, this);
            }
            row.setUpView(m, position, itemClickListener, showUserNick);
            return row;
        }
    }
}
