// Stands in for the customised EaseUI kit: one message row of the message list, made of plain views.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseChatMessageList;
import com.hyphenate.exceptions.HyphenateException;

/**
 * The row inflates its view (onInflateView), then finds the parts by the ids R.id.ease_row_time / _avatar /
 * _nick / _bubble / _status / _progress (each optional; a hidden status and progress view is added when absent).
 */
public abstract class EaseChatRow extends LinearLayout {
    public interface EaseChatRowBaseView {
        void bindView(TextView tv, EMMessage msg);
    }

    private static final long TIME_GAP = 5 * 60 * 1000;
    private static EaseChatRowBaseView baseView;

    protected LayoutInflater inflater;
    protected Context context;
    protected BaseAdapter adapter;
    protected EMMessage message;
    protected int position;
    protected TextView timeStampView;
    protected ImageView userAvatarView;
    protected TextView usernickView;
    protected View bubbleLayout;
    protected ImageView statusView;
    protected ProgressBar progressBar;
    protected EaseChatMessageList.MessageListItemClickListener itemClickListener;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        inflater = LayoutInflater.from(context);
        setOrientation(VERTICAL);
        // The subclass builds its views in code here rather than inflating EaseUI's XML row
        // layouts, so each id looked up below is found only if the subclass assigned it.
        onInflateView();
        timeStampView = findViewById(R.id.ease_row_time);
        userAvatarView = findViewById(R.id.ease_row_avatar);
        usernickView = findViewById(R.id.ease_row_nick);
        bubbleLayout = findViewById(R.id.ease_row_bubble);
        statusView = findViewById(R.id.ease_row_status);
        progressBar = findViewById(R.id.ease_row_progress);
        if (statusView == null) {
            statusView = newStatusView();
            addView(statusView);
        }
        if (progressBar == null) {
            progressBar = new ProgressBar(context);
            progressBar.setVisibility(GONE);
            addView(progressBar, dp(24), dp(24));
        }
        onFindViewById();
    }

    public static void setEaseChatRowBaseView(EaseChatRowBaseView view) {
        baseView = view;
    }

    /** Binds the row to a message; called by the message list for every shown position. */
    public void setUpView(EMMessage message, int position, EaseChatMessageList.MessageListItemClickListener listener, boolean showUserNick) {
        this.message = message;
        this.position = position;
        this.itemClickListener = listener;
        if (timeStampView != null) {
            EMMessage previous = position > 0 ? (EMMessage) adapter.getItem(position - 1) : null;
            boolean show = previous == null || message.getMsgTime() - previous.getMsgTime() > TIME_GAP;
            timeStampView.setVisibility(show ? VISIBLE : GONE);
            if (show && baseView != null) {
                baseView.bindView(timeStampView, message);
            } else if (show) {
                timeStampView.setText(DateFormat.format("MM-dd HH:mm", message.getMsgTime()));
            }
        }
        if (userAvatarView != null) {
            EaseUserUtils.setUserAvatar(context, message.getFrom(), userAvatarView);
            userAvatarView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onUserAvatarClick(this.message.getFrom());
                }
            });
            userAvatarView.setOnLongClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onUserAvatarLongClick(this.message.getFrom());
                }
                return true;
            });
        }
        if (usernickView != null) {
            boolean showNick = showUserNick && message.direct() == EMMessage.Direct.RECEIVE;
            usernickView.setVisibility(showNick ? VISIBLE : GONE);
            if (showNick) {
                EaseUserUtils.setUserNick(message.getFrom(), usernickView);
            }
        }
        View bubble = bubbleLayout != null ? bubbleLayout : this;
        bubble.setOnClickListener(v -> {
            if (itemClickListener == null || !itemClickListener.onBubbleClick(this.message)) {
                onBubbleClick();
            }
        });
        bubble.setOnLongClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onBubbleLongClick(this.message);
            }
            return true;
        });
        statusView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onResendClick(this.message);
            }
        });
        boolean sent = message.direct() == EMMessage.Direct.SEND;
        progressBar.setVisibility(sent && message.status() == EMMessage.Status.INPROGRESS ? VISIBLE : GONE);
        statusView.setVisibility(sent && message.status() == EMMessage.Status.FAIL ? VISIBLE : GONE);
        if (!sent && !message.isAcked() && message.getChatType() == EMMessage.ChatType.Chat) {
            try {
                EMClient.getInstance().chatManager().ackMessageRead(message.getFrom(), message.getMsgId());
            } catch (HyphenateException e) {
                // not logged in: nothing to acknowledge
            }
        }
        onSetUpView();
    }

    /** Refreshes the row when a message still being sent finishes. */
    protected void setMessageSendCallback() {
        if (message.status() == EMMessage.Status.INPROGRESS) {
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    post(EaseChatRow.this::onUpdateView);
                }

                @Override
                public void onError(int code, String error) {
                    post(EaseChatRow.this::onUpdateView);
                }

                @Override
                public void onProgress(int progress, String status) {
                }
            });
        }
    }

    protected int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private ImageView newStatusView() {
        ImageView view = new ImageView(context);
        view.setId(R.id.ease_row_status);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.parseColor("#F65E5E"));
        dot.setSize(dp(16), dp(16));
        view.setImageDrawable(dot);
        view.setVisibility(GONE);
        return view;
    }

    /** The standard row: time, then avatar, nick and a bubble (a RelativeLayout) around content, mirrored for sent ones. */
    protected void inflateStandardRow(View content) {
        boolean sent = message.direct() == EMMessage.Direct.SEND;
        TextView time = new TextView(context);
        time.setId(R.id.ease_row_time);
        time.setGravity(Gravity.CENTER);
        time.setTextColor(Color.GRAY);
        time.setTextSize(12);
        addView(time, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout line = new LinearLayout(context);
        line.setGravity((sent ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        line.setPadding(dp(8), dp(6), dp(8), dp(6));
        ImageView avatar = new ImageView(context);
        avatar.setId(R.id.ease_row_avatar);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        TextView nick = new TextView(context);
        nick.setId(R.id.ease_row_nick);
        nick.setTextSize(12);
        column.addView(nick);
        RelativeLayout bubble = new RelativeLayout(context);
        bubble.setId(R.id.ease_row_bubble);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(6));
        shape.setColor(Color.parseColor(sent ? "#A0E75A" : "#FFFFFF"));
        shape.setStroke(1, Color.parseColor("#DDDDDD"));
        bubble.setBackground(shape);
        bubble.setPadding(dp(10), dp(8), dp(10), dp(8));
        bubble.addView(content);
        column.addView(bubble);
        ProgressBar progress = new ProgressBar(context);
        progress.setId(R.id.ease_row_progress);
        if (sent) {
            line.addView(progress, dp(24), dp(24));
            line.addView(newStatusView(), dp(24), dp(24));
            line.addView(column);
            line.addView(avatar, dp(40), dp(40));
        } else {
            line.addView(avatar, dp(40), dp(40));
            line.addView(column);
        }
        ((LayoutParams) column.getLayoutParams()).setMargins(dp(8), 0, dp(8), 0);
        addView(line, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    protected abstract void onInflateView();

    protected abstract void onFindViewById();

    protected abstract void onUpdateView();

    protected abstract void onSetUpView();

    protected abstract void onBubbleClick();
}
