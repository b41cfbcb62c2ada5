/*
 * Shows the detail screen of an IM discussion group: a five-column grid of member avatars followed
 * by full-width menu rows for the name, the linked work topic, clearing history, management,
 * pinning, search and leaving. The group arrives as a parcelable in the launch intent, and
 * getGroupInfoFromImServer fetches the live group and member ids on a worker thread.
 * updateDataStatue then rebuilds the joined list, and a REFRESH_UI message brings handleMessage to
 * setListData, which feeds the adapter. The adapter calls back into the listener built in the
 * constructor to bind each row. Group events from ImHelper and a local broadcast carrying a chosen
 * work topic update the shared DiscussGroupInfo, and onDestroy releases every registration.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.PinYinUtil;
import com.hyphenate.exceptions.HyphenateException;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.MessageListDbUtil;
import com.zalrevio.db.entity.MessageListDb;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.activity.TwoBtnPromptDialog;
import com.zalrevio.mobileplatform.im.adapter.ConversationDetailAdapter;
import com.zalrevio.mobileplatform.im.entity.DetailUserInfo;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.mobileplatform.im.receiver.ImUserInfoChangeObserver;
import com.zalrevio.mobileplatform.im.util.EventType;
import com.zalrevio.mobileplatform.im.util.IMExceptionUtil;
import com.zalrevio.mobileplatform.im.util.ImEventListener;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.im.util.ImUserProviderUtil;
import com.zalrevio.mobileplatform.im.util.LeaveGroupCallBack;
import com.zalrevio.mobileplatform.im.util.MessageMergeUtil;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.cordova.MIm.MIm;

/**
 * Implements ImEventListener so ImHelper can push join, exit, owner, name, topic and destroy
 * events for any group; each handler compares the group id with the current discussion before
 * acting. The listener is registered in initData and removed in onDestroy.
 */
public class ConversationDetailActivity extends SoftBaseActivity implements ImEventListener {

    /**
     * Column count of the grid. Member cells take one span and menu rows take all of them, so a
     * row holds five avatars. The same value sizes each avatar and picks the first row for extra
     * top margin.
     */
    private final int ROW_COUNT = 5;

    /**
     * What-codes that only handleMessage reads; REFRESH_UI is sent by the fetch thread and
     * DELETE_EXIT by the leave-group callback.
     */
    private final int REFRESH_UI = 291;
    private final int DELETE_EXIT = 292;
    /**
     * Public so senders outside this class can post them to mHandler; this class only handles them
     * and never sends them itself.
     */
    public static final int ASSOCIATE_WORK_TOPIC_SUCCESS = 293;
    public static final int ASSOCIATE_WORK_TOPIC_FAIL = 294;

    /**
     * Built in the constructor, before the adapter exists, and handed to the adapter in initView;
     * it binds every row type.
     */
    private ConversationDetailAdapter.IbinderViewListener listener;
    /**
     * Read from the launch intent and changed in place by updateDataStatue, the topic receiver and
     * onGroupNameChange. onDestroy sets it to null, which is why most event handlers check it
     * first.
     */
    private DiscussGroupInfo discussGroupInfo;
    /**
     * The same list instance is given to the adapter in initView, and setListData refills it in
     * place instead of replacing it.
     */
    private ArrayList<DetailUserInfo> joinData;
    private RecyclerView recyclerView;
    /**
     * Written by the fetch thread. It stays null until the first fetch succeeds, and until then
     * setListData and updateDataStatue do nothing.
     */
    private EMGroup emGroup;
    /**
     * Action of the local broadcast that carries a work topic picked on the web page opened from
     * the topic row.
     */
    public static final String ASSOCIATE_WORK_TOPIC_ACTION = "ASSOCIATE_WORK_TOPIC_ACTION";
    /**
     * Request code set on the JumpParam when the topic web page is opened.
     */
    public static final int ASSOCIATE_WORK_TOPIC = 6547;
    /**
     * Pin time in milliseconds. Any value of zero or below, including the -1 start value, is shown
     * as not pinned. It is loaded from the message-list record during a fetch and changed by the
     * pin switch.
     */
    private long stickTopTime = -1;
    /**
     * Raised by the receiver when a topic arrives while the screen is hidden; onResume clears it
     * and saves the topic to the server then.
     */
    private boolean ASSOCIATE_WORK_TOPIC_CHANGED = false;

    private ConversationDetailAdapter adapter;

    /**
     * Synchronized on the activity together with updateDataStatue, so the main thread never copies
     * the joined list while the fetch thread is rebuilding it. Returns without change until the
     * adapter, the group info and emGroup all exist. The list and the owner id are passed together
     * so the adapter can mark the owner.
     */
    private synchronized void setListData() {
        if (adapter == null || discussGroupInfo == null || emGroup == null) {
            return;
        }

        joinData.clear();
        joinData.addAll(discussGroupInfo.getJoinedMember());

        adapter.setData(joinData, discussGroupInfo.getOwner());
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // initData must run before initView: the adapter is built on joinData, which initData
        // creates, and initView reads the owner from discussGroupInfo.
        setContentView(R.layout.activity_conversation_detail);
        initData();
        initView();

        // The first fetch shows the progress dialog and passes callSet false and event -1, so
        // handleMessage only refreshes the list and writes nothing back to the server.
        getGroupInfoFromImServer(true, false, -1);

        //注册广播接收者
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ASSOCIATE_WORK_TOPIC_ACTION);
        // Registered through the application context from MySoftCommonDataManager; onDestroy
        // unregisters on the same manager.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext());
        broadcastManager.registerReceiver(myReceiver, intentFilter);
    }

    /**
     * Member ids fetched from the server. It is null until the first fetch, and updateDataStatue
     * runs only after the fetch thread has assigned it.
     */
    private ArrayList<String> serverJoinMember;

    /**
     * Rebuilds discussGroupInfo's joined list with the owner first and then every server member
     * except the owner, flagging the current user as self. It also marks optional members as
     * joined. For example, with owner "a", server ids ["b","a","c"] and current user "c", the list
     * is a, b, c with only c marked self.
     */
    private synchronized void updateDataStatue() {
        if (emGroup == null || discussGroupInfo == null) {
            return;
        }

        // Reuses the existing list object when there is one, so any holder of that reference sees
        // the rebuilt contents.
        if (discussGroupInfo.getJoinedMember() == null) {
            discussGroupInfo.setJoinedMember(new ArrayList<DetailUserInfo>());
        } else {
            discussGroupInfo.getJoinedMember().clear();
        }

        // Each optional member is first reset to not joined and not selected. It becomes joined if
        // it is the owner, compared ignoring case, or if its id appears in serverJoinMember,
        // compared with exact case.
        if (!ListUtil.isEmpty(discussGroupInfo.getOptionalMember())) {
            for (DetailUserInfo detailUserInfo : discussGroupInfo.getOptionalMember()) {
                if (detailUserInfo == null) {
                    continue;
                }
                //默认不选中
                detailUserInfo.joined = false;
                detailUserInfo.select = false;
                if (StringUtils.getNoneNullString(detailUserInfo.imUserId).equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
                    detailUserInfo.self = true;
                } else {
                    detailUserInfo.self = false;
                }

                //群主
                if (emGroup.getOwner().equalsIgnoreCase(detailUserInfo.imUserId)) {
                    detailUserInfo.joined = true;
                    continue;
                }

                //是否在列表中
                if (serverJoinMember.contains(detailUserInfo.imUserId)) {
                    detailUserInfo.joined = true;
                    continue;
                }
            }
        }

        // Collects the id of every joined entry, owner included, for the excludeNoPersonInfoData
        // call at the end.
        ArrayList<String> checkUserIds = new ArrayList<>();
        //当前群主必须先加入
        DetailUserInfo currentLeader = new DetailUserInfo();
        currentLeader.imUserId = emGroup.getOwner();
        currentLeader.joined = true;
        if (StringUtils.getNoneNullString(currentLeader.imUserId).equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
            currentLeader.self = true;
        } else {
            currentLeader.self = false;
        }
        discussGroupInfo.getJoinedMember().add(currentLeader);
        checkUserIds.add(currentLeader.imUserId);

        //加入服务器上的其他成员（跳过群主）
        for (String imUserId : serverJoinMember) {
            if (imUserId.equalsIgnoreCase(emGroup.getOwner())) {
                continue;
            }

            checkUserIds.add(imUserId);
            DetailUserInfo detailUserInfo = new DetailUserInfo();
            detailUserInfo.imUserId = imUserId;
            detailUserInfo.joined = true;
            if (StringUtils.getNoneNullString(detailUserInfo.imUserId).equalsIgnoreCase(ImHelper.getCurrentUser().imUserId)) {
                detailUserInfo.self = true;
            } else {
                detailUserInfo.self = false;
            }
            discussGroupInfo.getJoinedMember().add(detailUserInfo);
        }

        ImUserProviderUtil.excludeNoPersonInfoData(checkUserIds);
    }

    /**
     * showProgress controls the dialog. callSet and eventType are only carried through to the
     * REFRESH_UI message (obj and arg1), where handleMessage decides whether to write the joined
     * members and owner back through ImHttpService.
     */
    private void getGroupInfoFromImServer(final boolean showProgress, final boolean callSet, final int eventType) {
        // Without a discussion id there is nothing to fetch, so the user gets the failure toast
        // and no thread starts.
        if (discussGroupInfo == null || TextUtils.isEmpty(discussGroupInfo.getDiscussionId())) {
            ToastUtil.showToastDefault(getBaseContext(), R.string.im_get_discuss_person_fail);
            return;
        }

        if (showProgress) {
            showProgressDialog();
        }

        // The worker keeps its own reference because onDestroy nulls the field while a fetch may
        // still be running.
        final DiscussGroupInfo groupInfo = discussGroupInfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each run stamps the shared lastGetGroupTime with its start time. After the
                    // blocking calls, a run that finds a larger stamp returns without rebuilding
                    // or posting, so only the newest run refreshes the screen. Example: run A
                    // stamps 1000 and run B stamps 1005; when A finishes it sees 1005 > 1000 and
                    // stops.
                    long currentTime = System.currentTimeMillis();
                    lastGetGroupTime = currentTime;
                    emGroup = EMClient.getInstance().groupManager().getGroupFromServer(groupInfo.getDiscussionId(), false);
                    serverJoinMember = ImHelper.fetchGroupMembers(groupInfo.getDiscussionId());
                    // Hidden before the staleness check, so a dropped run still closes the dialog.
                    // Its emGroup and serverJoinMember results have already been stored by this
                    // point.
                    hideProgressDialog();

                    if (lastGetGroupTime > currentTime) {
                        return;
                    }

                    // Copies the server's owner into the group info, which setListData later
                    // passes to the adapter.
                    if (emGroup != null) {
                        groupInfo.setOwner(emGroup.getOwner());
                    }

                    // Looks up this group's message-list record under the IM data source. If a
                    // record exists, its pin time is taken; if none exists, stickTopTime keeps its
                    // previous value.
                    MessageListDb messageListDb = MessageListDbUtil.getMessageListDb(groupInfo.getDiscussionId(), MessageMergeUtil.DataSource.IM.value());
                    if (messageListDb != null) {
                        stickTopTime = messageListDb.stickTopTime;
                    }

                    // The rebuild must finish before REFRESH_UI is posted, because the handler
                    // then copies the joined members into the adapter.
                    updateDataStatue();
                    Message message = mHandler.obtainMessage();
                    message.what = REFRESH_UI;
                    message.obj = callSet;
                    message.arg1 = eventType;
                    mHandler.sendMessage(message);
                } catch (HyphenateException e) {
                    hideProgressDialog();
                    ToastUtil.showToastDefault(getBaseContext(), R.string.im_get_discuss_person_fail);
                }
            }
        }).start();
    }

    /**
     * Expects a Bundle extra "data" holding a "discussGroupInfo" parcelable. If either is missing,
     * discussGroupInfo stays null and the first fetch only shows the failure toast.
     */
    private void initData() {
        joinData = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle data = intent.getBundleExtra("data");
            if (data != null) {
                discussGroupInfo = data.getParcelable("discussGroupInfo");
            }
        }

        ImHelper.addImEventListener(this);
    }


    private void initView() {
        initHeadView();

        recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, ROW_COUNT);
        // Rows of the group-name, divider, topic, clear, manage, pin, leave and search types span
        // all ROW_COUNT columns. Every other type, meaning member, add and remove cells, takes one
        // column. Before the adapter exists every position gets one column.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null) {
                    int type = adapter.getItemViewType(position);
                    if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.GROUP_NAME.value()) ||
                            type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.DIVIDER.value()) ||
                            type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.ASSOCIATE_WORK_TOPIC.value()) ||
                            type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.CLEAR_RECORD.value()) ||
                            type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.GROUP_MANAGE.value()) ||
                            type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.STICK_TOP.value()) ||
                            type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.DELETE_EXIT.value()) ||
                            type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.SEARCH.value())) {
                        return ROW_COUNT;
                    } else {
                        return 1;
                    }
                }

                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // Without group info the adapter starts with an empty owner id.
        String owner = "";
        if (discussGroupInfo != null)
            owner = discussGroupInfo.getOwner();
        adapter = new ConversationDetailAdapter(this, joinData, owner);
        adapter.setIbinderViewListener(listener);

        recyclerView.setAdapter(adapter);

        // Registered with the application context and unregistered in onDestroy with the same
        // context.
        ImHelper.registerImUserInfoChangeObserver(MySoftDataManager.getInstance().getContext(), imUserInfoChangeObserver);
    }

    private void initHeadView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftEnableClick(true);
        setLeftLableText(R.string.im_chat_info);
    }

    //修改群名称窗口
    private AlertDialog editNamePopupWindow;

    //显示修改群名称窗口
    private void showNamePopWindow(String initName) {
        if (editNamePopupWindow != null && editNamePopupWindow.isShowing()) {
            editNamePopupWindow.dismiss();
        }

        // The dialog is shown before its window content is replaced, and the views are looked up
        // only after setContentView. Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear
        // for the EditText inside the AlertDialog.
        editNamePopupWindow = new AlertDialog.Builder(this, R.style.MyDialogStyle).create();
        editNamePopupWindow.show();
        Window window = editNamePopupWindow.getWindow();
        window.setContentView(R.layout.view_edit_name_pop_up_window);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        (editNamePopupWindow.findViewById(R.id.divider_enterprise)).setBackgroundColor(ThemeUtils.sPrimaryColor);
        (editNamePopupWindow.findViewById(R.id.divider)).setBackgroundColor(ThemeUtils.sPrimaryColor);

        TextView title = editNamePopupWindow.findViewById(R.id.title);
        title.setTextColor(ThemeUtils.sPrimaryColor);
        title.setText(R.string.im_modify_discuss_name);

        final EditText et_name = editNamePopupWindow.findViewById(R.id.et_name);
        et_name.setHint(R.string.im_discuss_name);
        et_name.setText(StringUtils.getNoneNullString(initName));
        // Input is capped at 16 characters.
        et_name.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(16)//最大输入长度
        });
        et_name.requestFocus();

        (editNamePopupWindow.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (editNamePopupWindow != null && editNamePopupWindow.isShowing()) {
                    editNamePopupWindow.dismiss();
                }
            }
        });

        (editNamePopupWindow.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog closes before validation. A missing discussion id returns silently,
                // while an empty name shows a toast; neither reaches the server.
                if (editNamePopupWindow != null && editNamePopupWindow.isShowing()) {
                    editNamePopupWindow.dismiss();
                }

                final String name = et_name.getText().toString();
                if (discussGroupInfo == null || TextUtils.isEmpty(discussGroupInfo.getDiscussionId())) {
                    return;
                }

                if (TextUtils.isEmpty(name)) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.im_change_name_empty_tip);
                    return;
                }
                // On success, a system tip is sent from the owner whose text is the owner's quoted
                // nickname, the tip string and the quoted new name, for example "N" + tip +
                // "Team". Every registered listener, this activity included, then gets
                // onGroupNameChange, which stores the name locally and on the HTTP side.
                ImHelper.changeGroupName(discussGroupInfo.getDiscussionId(), name, new EMCallBack() {

                    @Override
                    public void onSuccess() {
                        EaseUser ownerUser = EaseUserUtils.getUserInfo(discussGroupInfo.getOwner());
                        String nickName = StringUtils.getNoneNullString(ownerUser == null ? "" : ownerUser.getNickname());
                        String tipContent = getString(R.string.im_modify_discuss_name_to);

                        //发送一条系统消息
                        ImHelper.sendGroupNameChangeTipMsg(discussGroupInfo.getOwner(), discussGroupInfo.getDiscussionId(), name, "\"" + nickName + "\"" + tipContent + "\"" + StringUtils.getNoneNullString(name) + "\"");

                        //通知会话界面刷新
                        for (ImEventListener imEventListener : ImHelper.getInstance().imEventListener) {
                            if (imEventListener != null) {
                                imEventListener.onGroupNameChange(discussGroupInfo.getDiscussionId(), name);
                            }
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        // Logs the failure with both the old and the new name before telling the
                        // user.
                        IMExceptionUtil.modifyDiscussionNameException(i, s, discussGroupInfo.getDiscussionId(), discussGroupInfo.getDiscussionGroupName(), name);
                        ToastUtil.showToastDefault(getBaseContext(), R.string.im_modify_discuss_name_fail);
                    }

                    @Override
                    public void onProgress(int i, String s) {
                    }
                });
            }
        });
    }

    /**
     * Posts to the UI thread because callers may be off it. A non-empty avatar URL goes to the
     * image loader. Otherwise a known name gets the default avatar over a background drawable
     * chosen from the name's full pinyin, and an entry with no name gets the error avatar.
     */
    private void setUserInfoUI(final ConversationDetailAdapter.ConversationInfoHolder holder, final DetailUserInfo detailUserInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder != null && detailUserInfo != null) {
                    if (!TextUtils.isEmpty(detailUserInfo.avatar)) {
                        DisplayImageView(R.drawable.icon_avatar_mid, R.drawable.icon_avatar_mid, holder.avatar, detailUserInfo.avatar, false);
                    } else {
                        if (!TextUtils.isEmpty(detailUserInfo.name)) {
                            holder.avatar.setImageResource(R.drawable.avatar_default);
                            ViewUtil.setBackground(holder.avatar, DrawableUtil.getDefaultIconDrawable(PinYinUtil.getInstance().getFullPinYin(detailUserInfo.name)));
                        } else {
                            holder.avatar.setImageResource(R.drawable.avatar_error);
                        }
                    }

                    holder.name.setText(detailUserInfo.name);
                }
            }
        });
    }

    private void DisplayImageView(int place, int error, ImageView iv, String url,
                                  boolean show_local) {
        MyAppUtil.displayImageView(place, error, iv, url, 0, show_local);
    }

    /**
     * Every case runs on mHandler's thread. The activity is the handler's callback target, and the
     * fetch thread and the leave callback post here to reach it.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case REFRESH_UI:
                // obj is the callSet flag from getGroupInfoFromImServer. Member join and exit
                // refetches pass isChangeOperator as that flag, so joined members and owner are
                // written back only after onOperateChange has flagged this group, and the flag is
                // reset here. The list refresh runs in every case.
                if (msg.obj != null && msg.obj instanceof Boolean && ((Boolean) msg.obj)) {
                    if (discussGroupInfo != null && msg.arg1 == EventType.MEMBER_CHANGE.value()) {
                        isChangeOperator = false;
                        //更新群组人员数据
                        ImHttpService.setDiscussionGroupInfo(this, null, discussGroupInfo.getDiscussionId(), discussGroupInfo, ImHttpService.UpdateType.JOINED.value() | ImHttpService.UpdateType.OWNER.value());
                    }
                }
                setListData();
                break;

            // obj is the boolean result of ImHelper.leaveGroup. On success the activity stack is
            // walked from the top down and every detail and conversation screen is finished, so
            // the user leaves the group's screens entirely.
            case DELETE_EXIT:
                if (msg.obj != null) {
                    boolean isDeleted = (boolean) msg.obj;
                    if (isDeleted) {
                        Stack<Activity> activities = MyActivityManager.getActivityManager().getActivities();
                        if (activities != null) {
                            for (int index = activities.size() - 1; index >= 0; index--) {
                                Activity activity = activities.get(index);
                                if (activity != null && (activity instanceof ConversationDetailActivity || activity instanceof ConversationActivity)) {
                                    activity.finish();
                                }
                            }
                        }
                    } else {
                        ToastUtil.showToastDefault(getBaseContext(), R.string.im_delete_exit_fail);
                    }
                }

                break;

            // A topic tip is sent in the owner's name only when emGroup is loaded. The listener
            // loop always runs, and this activity's own onTopicChange hides the dialog and
            // refreshes the rows.
            case ASSOCIATE_WORK_TOPIC_SUCCESS:
                if (emGroup != null) {
                    EaseUser ownerUser = EaseUserUtils.getUserInfo(emGroup.getOwner());
                    String nickName = StringUtils.getNoneNullString(ownerUser == null ? "" : ownerUser.getNickname());
                    String tipContent = getString(R.string.im_associate_work_topic_finish);
                    ImHelper.sendTopicChangeTipMsg(emGroup.getOwner(), discussGroupInfo.getDiscussionId(), "\"" + nickName + "\"" + tipContent);
                }

                //通知会话界面刷新
                for (ImEventListener imEventListener : ImHelper.getInstance().imEventListener) {
                    if (imEventListener != null) {
                        imEventListener.onTopicChange(discussGroupInfo.getDiscussionId());
                    }
                }

                break;

            // Closes the dialog opened when the topic save started.
            case ASSOCIATE_WORK_TOPIC_FAIL:
                hideProgressDialog();
                ToastUtil.showToastDefault(getBaseContext(), R.string.im_associate_work_topic_fail);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the group info makes the event handlers still registered at this moment return
        // early.
        discussGroupInfo = null;
        ImHelper.unregisterImUserInfoChangeObserver(MySoftDataManager.getInstance().getContext(), imUserInfoChangeObserver);

        //注销广播接受者
        if (myReceiver != null) {
            LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).unregisterReceiver(myReceiver);
            // Set to null so the unregister step cannot run twice.
            myReceiver = null;
        }

        ImHelper.removeImEventListener(this);
    }

    /**
     * Completes a topic change that arrived while the screen was hidden. The app code, topic and
     * business id are sent with mHandler so the result comes back as ASSOCIATE_WORK_TOPIC_SUCCESS
     * or _FAIL. A false return from setDiscussionGroupInfo shows the no-network toast and no
     * dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ASSOCIATE_WORK_TOPIC_CHANGED) {
            ASSOCIATE_WORK_TOPIC_CHANGED = false;
            //保存到im服务器上
            if (ImHttpService.setDiscussionGroupInfo(this, mHandler, discussGroupInfo.getDiscussionId(), discussGroupInfo, ImHttpService.UpdateType.APP_CODE.value() | ImHttpService.UpdateType.TOPIC.value() | ImHttpService.UpdateType.BUSINESS_ID.value())) {
                showProgressDialog();
            } else {
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            }
        }
    }

    /**
     * Start time of the most recent fetch. It is shared by all fetch threads so that older runs
     * can detect they are stale.
     */
    private long lastGetGroupTime = -1;

    /**
     * Any user-info change refreshes the whole adapter on the UI thread. Rebinding re-reads
     * nicknames and avatars from EaseUserUtils, so the self flag is not needed.
     */
    private ImUserInfoChangeObserver imUserInfoChangeObserver = new ImUserInfoChangeObserver(mHandler, new ImUserInfoChangeObserver.ImUserInfoChange() {
        @Override
        public void onChange(boolean self) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    });

    /**
     * The listener is created here, before onCreate, so it already exists when initView passes it
     * to the adapter.
     */
    public ConversationDetailActivity() {
        listener = new ConversationDetailAdapter.IbinderViewListener() {
            @Override
            public void onBinderView(final ConversationDetailAdapter.ConversationInfoHolder holder, ArrayList<DetailUserInfo> data, final int position) {
                // Positions outside the data list, and a holder that is null, are not bound.
                if (holder == null || !ListUtil.isNotOutOfBounds(data, position)) {
                    return;
                }

                if (adapter == null) {
                    return;
                }

                // Holders are recycled, so both icons are reset to their defaults here and the
                // branches below hide or show them per row type.
                if (holder.expandImage != null) {
                    holder.expandImage.setVisibility(View.VISIBLE);
                }

                if (holder.iconProtect != null) {
                    holder.iconProtect.setVisibility(View.GONE);
                }

                final int type = adapter.getItemViewType(position);
                // Shared layout for the menu rows; the divider row is left out because it has no
                // title to lay out.
                if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.GROUP_NAME.value()) ||
                        type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.ASSOCIATE_WORK_TOPIC.value()) ||
                        type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.CLEAR_RECORD.value()) ||
                        type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.GROUP_MANAGE.value()) ||
                        type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.STICK_TOP.value()) ||
                        type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.DELETE_EXIT.value()) ||
                        type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.SEARCH.value())) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();

                    // Centres the leave label across the screen: leftMargin = (screenWidth -
                    // textWidth) / 2. For example, a 1080px screen and a 200px label give a margin
                    // of 440px. The other titles sit 12dp from the left.
                    if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.DELETE_EXIT.value())) {
                        TextPaint analyze = holder.title.getPaint();
                        Rect bounds = new Rect();
                        String text = getString(R.string.im_delete_exit);
                        analyze.getTextBounds(text, 0, text.length(), bounds);
                        layoutParams.leftMargin = (DensityUtils.screenWidth - bounds.width()) / 2;
                    } else {
                        layoutParams.leftMargin = DensityUtils.dip2px(12);
                    }
                    holder.title.setLayoutParams(layoutParams);
                    // The right label is capped at 250dp, kept to one line with an end ellipsis,
                    // and aligned right, so long names and topics cannot push into the title.
                    holder.right_label.setMaxWidth(DensityUtils.dip2px(250));
                    holder.right_label.setEllipsize(TextUtils.TruncateAt.END);
                    holder.right_label.setMaxLines(1);
                    holder.right_label.setGravity(Gravity.RIGHT);

                    // Only the manage row indents its top divider, by 12dp; every other menu row
                    // starts it at the left edge.
                    RelativeLayout.LayoutParams top = (RelativeLayout.LayoutParams) holder.top_divider.getLayoutParams();
                    if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.GROUP_MANAGE.value())) {
                        top.leftMargin = DensityUtils.dip2px(12);
                    } else {
                        top.leftMargin = 0;
                    }
                    holder.top_divider.setLayoutParams(top);

                    // Only the last position in the data shows a bottom divider.
                    if (position == data.size() - 1) {
                        holder.bottom_divider.setVisibility(View.VISIBLE);
                    } else {
                        holder.bottom_divider.setVisibility(View.GONE);
                    }
                }

                if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.GROUP_NAME.value())) {
                    holder.title.setText(R.string.group_name);
                    // Falls back to the not-set text when there is no group info or the name is
                    // empty; tapping the row opens the edit dialog with the displayed text.
                    holder.right_label.setText(discussGroupInfo == null || TextUtils.isEmpty(discussGroupInfo.getDiscussionGroupName()) ? getString(R.string.im_not_set) : discussGroupInfo.getDiscussionGroupName());
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showNamePopWindow(holder.right_label.getText().toString());
                        }
                    });
                } else if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.DIVIDER.value())) {
                    //分割线无需绑定
                } else if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.ASSOCIATE_WORK_TOPIC.value())) {
                    holder.title.setText(R.string.im_associate_work_topic);
                    String defaultName = getString(R.string.im_not_associate);
                    holder.right_label.setText(discussGroupInfo != null && !TextUtils.isEmpty(discussGroupInfo.getTopicTitle()) ? discussGroupInfo.getTopicTitle() : defaultName);
                    // Opens the web page stored under "associate_work_link", with the stored
                    // "name" as its source and ASSOCIATE_WORK_TOPIC as the request code. Missing
                    // preferences default to "". The chosen topic comes back through the local
                    // broadcast handled by myReceiver, not through an activity result here.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String name = (String) SpfUtil.getValue("name", "");
                            String url = (String) SpfUtil.getValue("associate_work_link", "");
                            JumpParam jumpParam = new JumpParam(ConversationDetailActivity.this, url);
                            jumpParam.setRequestCode(ASSOCIATE_WORK_TOPIC);
                            jumpParam.setSource(name);
                            WebAppActivity.jumpToWebPage(jumpParam);
                        }
                    });
                } else if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.CLEAR_RECORD.value())) {
                    if (holder.expandImage != null) {
                        holder.expandImage.setVisibility(View.GONE);
                    }
                    holder.title.setText(R.string.im_clear_record);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final TwoBtnPromptDialog twoBtnPromptDialog = new TwoBtnPromptDialog(ConversationDetailActivity.this);
                            twoBtnPromptDialog.setPromptLeftBtnText(R.string.cancel);
                            twoBtnPromptDialog.setPromptLeftBtnClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    twoBtnPromptDialog.closePromptDialog();
                                }
                            });
                            twoBtnPromptDialog.setPromptRightBtnText(R.string.clear);
                            twoBtnPromptDialog.setPromptRightBtnClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    twoBtnPromptDialog.closePromptDialog();
                                    if (discussGroupInfo == null || TextUtils.isEmpty(discussGroupInfo.getDiscussionId())) {
                                        return;
                                    }
                                    // If the IM API is not available, the clear stops silently
                                    // after the dialog has closed.
                                    if (!ImHelper.checkApiAvailable()) {
                                        return;
                                    }
                                    showProgressDialog(getString(R.string.wait_a_moment));
                                    // The id is copied before the thread starts so the worker does
                                    // not read discussGroupInfo, which onDestroy may null.
                                    final String discussionId = discussGroupInfo.getDiscussionId();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Deletes each message of the local conversation one
                                            // by one by its id, then closes the dialog and tells a
                                            // snapshot of the listeners. This activity's own
                                            // onClearRecord does nothing.
                                            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(discussionId);
                                            if (conversation != null) {
                                                List<EMMessage> remover = conversation.getAllMessages();
                                                for (EMMessage message : remover) {
                                                    conversation.removeMessage(message.getMsgId());
                                                }
                                            }
                                            hideProgressDialog();
                                            for (ImEventListener imEventListener : ImHelper.listenerSnapshot()) {
                                                if (imEventListener != null) {
                                                    imEventListener.onClearRecord(discussionId);
                                                }
                                            }
                                        }
                                    }).start();
                                }
                            });
                            twoBtnPromptDialog.showPromptDialog(R.string.im_clear_record_tip);
                        }
                    });
                } else if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.GROUP_MANAGE.value())) {
                    holder.title.setText(R.string.im_group_manage);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The group info goes directly into the intent here, while the add and
                            // remove screens receive it wrapped in a "data" Bundle.
                            Intent intent = new Intent(ConversationDetailActivity.this, GroupManageActivity.class);
                            intent.putExtra("discussGroupInfo", discussGroupInfo);
                            startActivity(intent);
                        }
                    });
                } else if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.STICK_TOP.value())) {
                    // The pin row shows a switch aligned 12dp from the right and no arrow. The
                    // switch state comes from stickTopTime.
                    holder.title.setText(R.string.im_stick_top_chat);
                    if (holder.iconProtect != null) {
                        holder.iconProtect.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iconProtect.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.rightMargin = DensityUtils.dip2px(12);
                        holder.iconProtect.setLayoutParams(layoutParams);
                    }
                    if (holder.expandImage != null) {
                        holder.expandImage.setVisibility(View.GONE);
                    }

                    if (stickTopTime > 0) {
                        holder.iconProtect.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                    } else {
                        holder.iconProtect.setBackgroundResource(R.drawable.ic_svg_switch_off);
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap on a pinned row deletes the message-list record, and a tap on
                            // an unpinned row saves one stamped with the current time.
                            // stickTopTime and the icon change only when the callback reports
                            // success.
                            if (stickTopTime > 0) {
                                MessageListDbUtil.deleteMessageListDb(discussGroupInfo.getDiscussionId(), MessageMergeUtil.DataSource.IM.value(), new MessageListDbUtil.ResultCallBack() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            stickTopTime = -1;
                                            holder.iconProtect.setBackgroundResource(R.drawable.ic_svg_switch_off);
                                        }
                                    }
                                });
                            } else {
                                final long currentTime = System.currentTimeMillis();
                                MessageListDbUtil.saveMessageListDb(discussGroupInfo.getDiscussionId(), MessageMergeUtil.DataSource.IM.value(), currentTime, new MessageListDbUtil.ResultCallBack() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            stickTopTime = currentTime;
                                            holder.iconProtect.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.DELETE_EXIT.value())) {
                    if (holder.expandImage != null) {
                        holder.expandImage.setVisibility(View.GONE);
                    }
                    holder.title.setText(R.string.im_delete_exit);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final TwoBtnPromptDialog twoBtnPromptDialog = new TwoBtnPromptDialog(ConversationDetailActivity.this);
                            twoBtnPromptDialog.setPromptLeftBtnText(R.string.cancel);
                            twoBtnPromptDialog.setPromptLeftBtnClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    twoBtnPromptDialog.closePromptDialog();
                                }
                            });
                            twoBtnPromptDialog.setPromptRightBtnText(R.string.ok);
                            twoBtnPromptDialog.setPromptRightBtnClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    twoBtnPromptDialog.closePromptDialog();
                                    // The leave result is posted as DELETE_EXIT, so closing the
                                    // screens runs in handleMessage instead of inside the IM
                                    // callback.
                                    ImHelper.leaveGroup(discussGroupInfo, new LeaveGroupCallBack() {
                                        @Override
                                        public void onResult(boolean result) {
                                            mHandler.sendMessage(mHandler.obtainMessage(DELETE_EXIT, result));
                                        }
                                    });
                                }
                            });
                            twoBtnPromptDialog.showPromptDialog(R.string.im_delete_exit_tip);
                        }
                    });
                } else if (type == ConversationDetailAdapter.ItemMenu.stringToInt(ConversationDetailAdapter.ItemMenu.SEARCH.value())) {
                    holder.title.setText(R.string.im_search);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent intent = new Intent(ConversationDetailActivity.this, ImSearchActivity.class);
                            intent.putExtra("discussGroupInfo", discussGroupInfo);
                            startActivity(intent);

                        }
                    });
                } else {
                    // Clears the recycled avatar background and name before this cell is drawn. An
                    // entry with an empty id is left blank.
                    ViewUtil.setBackground(holder.avatar, null);
                    holder.name.setText("");
                    final DetailUserInfo detailUserInfo = data.get(position);
                    if (TextUtils.isEmpty(detailUserInfo.imUserId)) {
                        return;
                    }

                    // Cells are separated by 20dp gaps, with ROW_COUNT + 1 gaps across the row.
                    // Example: a 1080px screen at 3x density gives gap 60px and avatar (1080 -
                    // 6*60) / 5 = 144px square. The name label below gets the same width.
                    int width = DensityUtils.dip2px(20);
                    int iWidth = (DensityUtils.screenWidth - width * (ROW_COUNT + 1)) / ROW_COUNT;

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();
                    layoutParams.width = iWidth;
                    layoutParams.height = iWidth;

                    layoutParams.leftMargin = width;

                    // Positions 0 to ROW_COUNT - 1 form the first row and get 19dp of space above;
                    // later rows get none.
                    if (position <= ROW_COUNT - 1) {
                        layoutParams.topMargin = DensityUtils.dip2px(19);
                    } else {
                        layoutParams.topMargin = 0;
                    }
                    holder.avatar.setLayoutParams(layoutParams);

                    //名称
                    RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) holder.name.getLayoutParams();
                    layoutParams1.width = iWidth;
                    layoutParams1.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    layoutParams1.leftMargin = width;
                    layoutParams1.topMargin = DensityUtils.dip2px(5);
                    holder.name.setLayoutParams(layoutParams1);

                    // The entry whose id equals the ADD menu value is the add button. Tapping it
                    // opens AddUserActivity only when memberFrom is "specify" or "any"; any other
                    // value shows the update-version toast instead.
                    if (ConversationDetailAdapter.ItemMenu.ADD.value().equalsIgnoreCase(detailUserInfo.imUserId)) {
                        DisplayImageView(R.drawable.im_add, R.drawable.im_add, holder.avatar, "", false);
                        holder.name.setText("");
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (discussGroupInfo != null) {
                                    if (!DiscussGroupInfo.MemberFrom.specify.value().equalsIgnoreCase(discussGroupInfo.getMemberFrom()) && !DiscussGroupInfo.MemberFrom.any.value().equalsIgnoreCase(discussGroupInfo.getMemberFrom())) {
                                        ToastUtil.showToastDefault(getBaseContext(), R.string.version_check_please_update);
                                    } else {
                                        Intent intent = new Intent(ConversationDetailActivity.this, AddUserActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("discussGroupInfo", discussGroupInfo);
                                        intent.putExtra("data", bundle);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });

                    } else if (ConversationDetailAdapter.ItemMenu.REMOVE.value().equalsIgnoreCase(detailUserInfo.imUserId)) {
                        // The entry whose id equals the REMOVE menu value opens RemoveUserActivity
                        // with the group info in a "data" Bundle.
                        DisplayImageView(R.drawable.im_remove, R.drawable.im_remove, holder.avatar, "", false);
                        holder.name.setText("");
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ConversationDetailActivity.this, RemoveUserActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("discussGroupInfo", discussGroupInfo);
                                intent.putExtra("data", bundle);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // The entry's nickname, avatar and wzsUserId are refreshed from the cached
                        // EaseUser before drawing. If no cached user is found, the entry keeps its
                        // previous fields.
                        EaseUser easeUser = EaseUserUtils.getUserInfo(detailUserInfo.imUserId);
                        if (easeUser != null) {
                            detailUserInfo.name = easeUser.getNickname();
                            detailUserInfo.avatar = easeUser.getAvatar();
                            detailUserInfo.wzsUserId = easeUser.getWzsUserId();
                        }

                        setUserInfoUI(holder, detailUserInfo);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ImHelper.jumpContactDetailByFindUserIdFromMemory(ConversationDetailActivity.this, detailUserInfo.imUserId);
                            }
                        });
                    }
                }
            }
        };
    }

    //广播接受者
    private BroadcastReceiver myReceiver;

    {
        // An instance initializer, so the receiver exists before onCreateView registers it.
        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive while the activity is finishing are ignored.
                if (isFinishing()) {
                    return;
                }
                // The flag is raised before the extra is checked, so even an intent without a
                // topic makes the next onResume save the current fields. A topic overwrites the
                // business id, icon, title, description, open URL and app code in
                // discussGroupInfo.
                if (intent.getAction().equalsIgnoreCase(ASSOCIATE_WORK_TOPIC_ACTION)) {
                    ASSOCIATE_WORK_TOPIC_CHANGED = true;
                    final MIm.Topic topic = intent.getParcelableExtra("associateWorkTopic");
                    if (topic != null) {
                        discussGroupInfo.setBusinessId(topic.businessId);
                        discussGroupInfo.setTopicIcon(topic.iconUrl);
                        discussGroupInfo.setTopicTitle(topic.title);
                        discussGroupInfo.setTopicDescription(topic.description);
                        discussGroupInfo.setOpenUrl(topic.openUrl);
                        discussGroupInfo.setAppCode(topic.appCode);

                        // When the screen is visible the save happens at once and the flag is
                        // cleared. Otherwise onResume performs the save later.
                        if (isActivityVisible()) {
                            ASSOCIATE_WORK_TOPIC_CHANGED = false;
                            //保存到im服务器上
                            if (ImHttpService.setDiscussionGroupInfo(ConversationDetailActivity.this, mHandler, discussGroupInfo.getDiscussionId(), discussGroupInfo, ImHttpService.UpdateType.APP_CODE.value() | ImHttpService.UpdateType.TOPIC.value() | ImHttpService.UpdateType.BUSINESS_ID.value())) {
                                showProgressDialog();
                            } else {
                                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Set by onOperateChange for this group and passed as callSet by the member join and exit
     * refetches. It is cleared in handleMessage once the joined members have been written back.
     */
    private boolean isChangeOperator = false;

    @Override
    public void onTopicChange(final String groupId) {
        // Hides the topic-save dialog and redraws the rows so the topic label shows the new title.
        if (groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
            hideProgressDialog();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onGroupNameChange(final String groupId, final String name) {
        // The work runs on the UI thread because the event can arrive from any thread. The new
        // name is stored locally and pushed as a NAME update with no result handler. The rows are
        // redrawn only when the current user owns the group.
        if (discussGroupInfo == null || TextUtils.isEmpty(groupId) || isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
                    //修改名称
                    ConversationDetailActivity.this.discussGroupInfo.setDiscussionGroupName(StringUtils.getNoneNullString(name));
                    ImHttpService.setDiscussionGroupInfo(ConversationDetailActivity.this, null, discussGroupInfo.getDiscussionId(), discussGroupInfo, ImHttpService.UpdateType.NAME.value());

                    //当前用户为群主时刷新列表
                    if (ImHelper.getCurrentUser().imUserId.equalsIgnoreCase(discussGroupInfo.getOwner())) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onMemberExited(String groupId, String member) {
        if (discussGroupInfo == null || TextUtils.isEmpty(groupId) || isFinishing()) {
            return;
        }

        // A member change triggers a quiet refetch, with no dialog, tagged MEMBER_CHANGE; it
        // writes back to the server only if an operate change was recorded.
        if (groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
            //处理退出群组
            getGroupInfoFromImServer(false, isChangeOperator, EventType.MEMBER_CHANGE.value());
        }
    }

    @Override
    public void onMemberJoined(String groupId, String member) {
        if (discussGroupInfo == null || TextUtils.isEmpty(groupId) || isFinishing()) {
            return;
        }

        if (groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
            //加入群组
            getGroupInfoFromImServer(false, isChangeOperator, EventType.MEMBER_CHANGE.value());
        }
    }

    @Override
    public void onOperateChange(String groupId) {
        if (discussGroupInfo == null || TextUtils.isEmpty(groupId) || isFinishing()) {
            return;
        }

        // Only records the flag; the write-back happens on the next member refetch.
        if (groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
            //记录操作变更
            isChangeOperator = true;
        }
    }

    @Override
    public void onOwnerChanged(String groupId) {
        if (discussGroupInfo == null || TextUtils.isEmpty(groupId) || isFinishing()) {
            return;
        }

        // Refetch with callSet false: handleMessage just refreshes the list and does not write
        // back.
        if (groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
            //群主变更
            getGroupInfoFromImServer(false, false, EventType.CHANGE_OWNER.value());
        }
    }

    /**
     * Clearing history changes neither the member grid nor the menu rows, so this screen has
     * nothing to redraw.
     */
    @Override
    public void onClearRecord(String groupId) {
    }

    @Override
    public void onGroupDestroyed(String groupId) {
        if (discussGroupInfo == null || TextUtils.isEmpty(groupId) || isFinishing()) {
            return;
        }

        // A destroyed group leaves nothing to show, so only this screen is finished.
        if (groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
            //群组已销毁，关闭当前界面
            finish();
        }
    }

    @Override
    public void onSeekToMsg(String msgId) {
    }
}
