/*
 * Shows the user's work groups in one of two modes, chosen by the int extra "pageMode". Both modes
 * fill the single rows list through showRows, and GroupAdapter and openGroup tell the row types
 * apart with instanceof. RECENT rows are ImMessage entries read from MySoftDataManager's shared
 * work group list and sorted by last message time. They are reloaded on a local
 * REFRESH_WORK_GROUP_UI broadcast and again after the conversation scan started in onResume. ALL
 * rows are DiscussGroupInfo objects taken from the ItemBean list that handleMessage receives after
 * getAllDiscussions.
 */
package com.zalrevio.mobileplatform.work.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.hyphenate.chat.EMMessage;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.im.entity.DataType;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.entity.ImMessage;
import com.zalrevio.mobileplatform.im.entity.ItemBean;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.work.adapter.WorkListV3Adapter;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * My work groups. RECENT (default): the group chats with messages, newest first, as the message
 * list merges them. ALL: every discussion group I belong to, from get-all-discussions.
 */
public class WorkGroupActivity extends SoftBaseActivity {
    /**
     * Action of the local broadcast that reloads the recent list. Only a page opened in RECENT
     * mode registers for it.
     */
    public static final String REFRESH_WORK_GROUP_UI = "REFRESH_WORK_GROUP_UI";
    /**
     * handleMessage reacts only to these two what values; any other message passing through it is
     * ignored.
     */
    private static final int GET_ALL_DISCUSS_SUCCESS = 293;
    private static final int GET_ALL_DISCUSS_FAIL = 294;

    /**
     * value() is the int sent as the "pageMode" extra and compared with the pageMode field. A
     * caller passes PageMode.ALL.value() to open the full list.
     */
    public enum PageMode {
        RECENT(0),
        ALL(1);

        private final int value;

        PageMode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private int pageMode = PageMode.RECENT.value();
    /**
     * Holds either ImMessage rows (RECENT) or DiscussGroupInfo rows (ALL). The adapter and the
     * click listener both index into it, so replace its contents only through showRows, which also
     * notifies the adapter.
     */
    private final ArrayList<Object> rows = new ArrayList<>();
    private GroupAdapter adapter;
    private TextView emptyView;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadRecent();
        }
    };

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_work_group);
        // Any int other than ALL's 1, including a missing extra, takes the else branch below and
        // behaves as RECENT.
        pageMode = getIntent().getIntExtra("pageMode", PageMode.RECENT.value());
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.work_group);
        setDividerVisibility(View.VISIBLE);
        emptyView = findViewById(R.id.workGroupEmpty);
        ListView listView = findViewById(R.id.workGroupList);
        adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        // No header views are added to this ListView, so position maps straight into rows.
        listView.setOnItemClickListener((parent, view, position, id) -> openGroup(rows.get(position)));
        if (pageMode == PageMode.ALL.value()) {
            // With IM disabled no request is sent, and the empty view shows at once.
            if (ImHelper.enableIM()) {
                showProgressDialog();
                ImHttpService.getAllDiscussions(this, "", mHandler);
            } else {
                showRows(new ArrayList<>());
            }
        } else {
            // The receiver is registered only in this mode, so only a RECENT page reloads on the
            // broadcast.
            LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(REFRESH_WORK_GROUP_UI));
            loadRecent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pageMode == PageMode.RECENT.value()) {
            // Unread counts change after a chat was read; the scan refills the shared list.
            ImHelper.getConversations((time, filled) -> {
                if (filled) {
                    // loadRecent touches the adapter and views, so it is posted with runOnUiThread
                    // whatever thread runs the callback. When filled is false the list shown is
                    // left as it is.
                    runOnUiThread(this::loadRecent);
                }
            });
        }
    }

    private void loadRecent() {
        ArrayList<ImMessage> groups = new ArrayList<>();
        // Iterates over a snapshot copy, so changes made to the shared list while the loop runs
        // cannot break the iteration.
        for (ImMessage message : new ArrayList<>(MySoftDataManager.getInstance().getImWorkGroupMsgList())) {
            if (ImHelper.isNeedMerge(message)) {
                groups.add(message);
            }
        }
        // Comparing b before a sorts in descending order. For example, last times 2000 and 1000
        // put the 2000 row first, and a conversation with no last message gets 0 and sinks to the
        // bottom.
        Collections.sort(groups, (a, b) -> Long.compare(lastTime(b), lastTime(a)));
        showRows(new ArrayList<Object>(groups));
    }

    /**
     * Returns 0 when the conversation has no last message. It expects getConversation() to be
     * non-null.
     */
    private static long lastTime(ImMessage message) {
        EMMessage last = message.getConversation().getLastMessage();
        return last == null ? 0 : last.getMsgTime();
    }

    /**
     * Copies the given items into rows rather than keeping the caller's list. The empty view is
     * shown exactly when the result has no rows.
     */
    private void showRows(ArrayList<Object> data) {
        rows.clear();
        rows.addAll(data);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * An ImMessage row opens through ImHelper.onMessageClick with its conversation. A
     * DiscussGroupInfo row opens the conversation by discussion id and group name with the literal
     * 2 as the last argument. Any other object does nothing.
     */
    private void openGroup(Object row) {
        if (row instanceof ImMessage) {
            ImMessage message = (ImMessage) row;
            ImHelper.onMessageClick(this, message.getConversation(), message.getTitle());
        } else if (row instanceof DiscussGroupInfo) {
            DiscussGroupInfo info = (DiscussGroupInfo) row;
            ImHelper.startConversationActivity(this, info.getDiscussionId(), info.getDiscussionGroupName(), 2);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        if (msg.what == GET_ALL_DISCUSS_SUCCESS) {
            ArrayList<Object> groups = new ArrayList<>();
            // msg.obj must be an ArrayList of ItemBean, or the cast throws ClassCastException.
            // Only items whose type equals HISTORY_DISCUSS and whose data is a DiscussGroupInfo
            // become rows.
            for (ItemBean item : (ArrayList<ItemBean>) msg.obj) {
                if (item.type == DataType.HISTORY_DISCUSS.value() && item.data instanceof DiscussGroupInfo) {
                    groups.add(item.data);
                }
            }
            showRows(groups);
        } else if (msg.what == GET_ALL_DISCUSS_FAIL) {
            // On failure the list is emptied, which shows the empty view, and a toast follows.
            showRows(new ArrayList<>());
            ToastUtil.showToastDefault(getBaseContext(), R.string.im_get_discuss_info_fail);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs in both modes, including ALL, where the receiver was never registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Binds both row types into the work list item layout. getItemId returns the position itself.
     */
    private class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WorkListV3Adapter.Holder holder;
            // View holder pattern using WorkListV3Adapter.Holder and that adapter's item layout,
            // so the rows look like those in the work list.
            if (convertView == null) {
                convertView = LayoutInflater.from(WorkGroupActivity.this).inflate(R.layout.view_work_list_v3_item, parent, false);
                holder = new WorkListV3Adapter.Holder();
                holder.msgIcon = (RoundedImageView) convertView.findViewById(R.id.msgIcon);
                holder.title = convertView.findViewById(R.id.title);
                holder.time = convertView.findViewById(R.id.time);
                holder.to_top = convertView.findViewById(R.id.to_top);
                holder.description = convertView.findViewById(R.id.description);
                holder.noDisturb = convertView.findViewById(R.id.noDisturb);
                holder.redDot = convertView.findViewById(R.id.redDot);
                holder.mark = convertView.findViewById(R.id.mark);
                holder.countIcon = convertView.findViewById(R.id.countIcon);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (WorkListV3Adapter.Holder) convertView.getTag();
            }
            // A recycled view can carry decorations and text from its previous row. They are
            // hidden and cleared first, so nothing shows unless the binding below sets it again.
            holder.to_top.setVisibility(View.GONE);
            holder.noDisturb.setVisibility(View.GONE);
            holder.redDot.setVisibility(View.GONE);
            holder.mark.setVisibility(View.GONE);
            holder.countIcon.setVisibility(View.GONE);
            holder.time.setText("");
            holder.description.setText("");
            String groupId;
            Object row = rows.get(position);
            if (row instanceof ImMessage) {
                ImMessage message = (ImMessage) row;
                groupId = message.getConversation().conversationId();
                ImHelper.bindImSingleMsgView(WorkGroupActivity.this, convertView, parent, holder, message);
            } else {
                // Any row that is not an ImMessage is cast to DiscussGroupInfo, since only these
                // two types are ever put into rows.
                DiscussGroupInfo info = (DiscussGroupInfo) row;
                groupId = info.getDiscussionId();
                holder.title.setText(info.getDiscussionGroupName());
                // A null member list counts as 0 members.
                int count = info.getJoinedMember() == null ? 0 : info.getJoinedMember().size();
                holder.description.setText(getString(R.string.im_create_discuss_count, String.valueOf(count)));
            }
            // Runs after either binding, so the group icon chosen from the conversation or
            // discussion id replaces whatever icon the binding set. The background is cleared as
            // well.
            holder.msgIcon.setBackground(null);
            holder.msgIcon.setImageResource(ImHelper.getDiscussGroupIcon(groupId));
            return convertView;
        }
    }
}
