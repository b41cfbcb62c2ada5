/*
 * Shows a one-to-one, group or chat-room conversation built on the Hyphenate EaseUI SDK. initData
 * reads the session id, chat type and optional discussion-group info from the launching intent,
 * and initView then builds the conversation, the paged message list and an input menu for text,
 * voice, big emoji, gallery and camera pictures. Every outgoing message goes through sendMessage,
 * which sets the chat type, the push extension and a status callback before the SDK sends it.
 * Group chats also get a topic header, filled from a cached JSON file, the SDK group and an HTTP
 * lookup whose results come back through handleMessage. SDK message callbacks, IM group events, a
 * local broadcast and a user-info observer refresh the list on the UI thread; onDestroy undoes the
 * registrations made in initView, and the proximity sensor is only listened to between onResume
 * and onPause.
 */
package com.zalrevio.mobileplatform.im.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseEmojicon;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseChatExtendMenu;
import com.hyphenate.easeui.widget.EaseChatInputMenu;
import com.hyphenate.easeui.widget.EaseChatMessageList;
import com.hyphenate.easeui.widget.EaseVoiceRecorderView;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowVoicePlayClickListener;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.mobileplatform.im.receiver.ImUserInfoChangeObserver;
import com.zalrevio.mobileplatform.im.util.AtHelper;
import com.zalrevio.mobileplatform.im.util.IMExceptionUtil;
import com.zalrevio.mobileplatform.im.util.ImEventListener;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.im.util.ImNotifyUtil;
import com.zalrevio.mobileplatform.im.util.MysoftChatRowProvider;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.work.activity.OnScrollInterface;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.FileUriUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.IntentUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.WaterMarkRelativeLayout;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.BasePhotoPreviewActivity;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.util.CommonUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own SDK message listener, scroll callback target, proximity sensor listener
 * and IM event listener, so each of those registrations passes this and each must be removed again
 * in onPause or onDestroy.
 */
public class ConversationActivity extends SoftBaseActivity implements EMMessageListener, OnScrollInterface, SensorEventListener, ImEventListener {

    private final String TAG = ConversationActivity.class.getSimpleName();

    /**
     * Never null after initData, because getNoneNullString turns a missing extra into an empty
     * string; other ids are compared against it case-insensitively in most places, but
     * onMessageReceived uses an exact equals.
     */
    private String sessionId = ""; // 会话id或群id
    private String title = ""; // 会话标题或群标题/讨论组标题

    private EaseChatMessageList easeChatMessageList;
    private EaseChatInputMenu easeChatInputMenu;


    /**
     * Set to true only at the very end of initEaseChatMessageList. For chat rooms (chatType 3)
     * that method never runs and easeChatMessageList stays null, so most refresh paths check this
     * flag first.
     */
    private boolean isMessageListInited = false;

    private MyEaseChatExtendMenuItemClickListener myEaseChatExtendMenuItemClickListener;

    /**
     * Only type 2 gets topics, @ mentions, the watermark and the group-detail button; type 3 skips
     * conversation and list setup and leaves the room in onDestroy.
     */
    private int chatType = 1; // 会话类型 1：单聊 2：群聊 3：聊天室
    /**
     * 拍照  1
     */
    private static final int ITEM_TAKE_PICTURE = 1;
    /**
     * 发送图片  2
     */
    private static final int ITEM_PICTURE = 2;

    /**
     * registerExtendMenuItem reads these three arrays by the same index, so they must keep equal
     * length and matching order: index 0 is the gallery item and index 1 is the camera item.
     */
    private int[] itemStrings = {R.string.attach_picture, com.hyphenate.easeui.R.string.attach_take_pic};
    private int[] itemdrawables = {R.drawable.ease_chat_image_selector, R.drawable.ease_chat_takepic_selector};
    private int[] itemIds = {ITEM_PICTURE, ITEM_TAKE_PICTURE};

    private EMConversation conversation;

    /**
     * Receives the press-to-speak touch events forwarded by the input menu and reports the
     * finished recording back through a callback.
     */
    private EaseVoiceRecorderView voiceRecorder;
    private InputMethodManager inputManager;

    // 照相机保存的缓存目录
    protected File cameraFile;

    /**
     * Holds the camera-permission subscription so that onDestroy can dispose it; each camera tap
     * replaces it with a new subscription.
     */
    private Disposable mDisposable;

    /**
     * 调用系统相机
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    /**
     * 本地图库
     */
    private static final int REQUEST_CODE_LOCAL = 2;

    /**
     * 监听滚动
     */
    private ListView listView;
    /**
     * 下拉加载更多历史消息
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Cleared once a history page comes back empty or shorter than PAGE_SIZE, and from then on
     * pull-to-refresh only stops the spinner.
     */
    private boolean haveMoreData = true;
    /**
     * Size of one history page. Opening a conversation tops memory up to this many messages, and
     * the image preview searches up to ten times this, 200 messages.
     */
    private final int PAGE_SIZE = 20;
    /**
     * Checked before a history load and reset to false after one.
     */
    private boolean isloading;

    /**
     * Updated by the scroll listener through onBottomVisible; while it is false, incoming messages
     * show the unread-count bubble.
     */
    private boolean isCurrentBottom = false;

    /**
     * Ids of messages received for this session that have not been scrolled to yet, oldest first.
     * Index 0 is the id the scroll listener watches for, and the list size is the number shown in
     * the bubble.
     */
    private ArrayList<String> newMsgId = new ArrayList<>();
    private ArrayList<PhotoModel> photos;

    /**
     * Codes handled by handleMessage: CALL_DISCUSS_HTTP starts the topic HTTP lookup, the fail
     * code shows a toast and REFRESH_TOPIC redraws the headers. The success code has no case in
     * handleMessage.
     */
    public static final int CALL_DISCUSS_HTTP = 0x126;
    public static final int GET_DISCUSSION_GROUP_INFO_SUCCESS = 0x123;
    public static final int GET_DISCUSSION_GROUP_INFO_FAIL = 0x124;
    public static final int REFRESH_TOPIC = 0x125;
    /**
     * Third request code, distinct from the camera (1) and gallery (2) codes, used for the
     * @-member picker result in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE_AT = 3;


    /**
     * headerRoot is the topic header inside the list's header view and scrolls with the messages.
     * floatingHeadView is the view with the same id in the activity layout and stays pinned above
     * the list.
     */
    private LinearLayout headerRoot;
    private View floatingHeadView;
    /**
     * True only while a topic title is shown; the scroll listener only toggles the floating header
     * when it is set.
     */
    private boolean hasFloatingHead;

    //下面气泡提示 红点盒子
    private TextView bubble;

    /**
     * The watermark is switched on only for group chats, in initView.
     */
    private WaterMarkRelativeLayout rootView;


    /**
     * 讨论组相关的信息 包含群名称 群主 群成员 讨论组标题、图标等
     */
    private DiscussGroupInfo discussGroupInfo;

    /**
     * Local broadcast action. Senders put the affected id in the "sessionId" extra, and only a
     * match with this screen's session scrolls the list to its last message.
     */
    public static final String MSG_CHANGE_ACTION = "MSG_CHANGE_ACTION";


    /**
     * 用户信息变化观察者
     */
    private ImUserInfoChangeObserver imUserInfoChangeObserver = new ImUserInfoChangeObserver(mHandler, new ImUserInfoChangeObserver.ImUserInfoChange() {
        // On any user-info change, a one-to-one chat re-reads the peer's nickname into the title
        // bar. Then every chat type redraws the list if it exists and the IM API is available. The
        // self flag is not read.
        @Override
        public void onChange(boolean self) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chatType == 1) { // 单聊
                        EaseUser easeUser = EaseUserUtils.getUserInfo(sessionId);
                        if (easeUser != null) {
                            // The title is only replaced when a user record exists; an empty
                            // nickname becomes "" and is then skipped by the isEmpty check below.
                            title = StringUtils.getNoneNullString(easeUser.getNickname());
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(title)) {
                                    setLeftLableText(title);
                                }
                            }
                        });
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isMessageListInited && ImHelper.checkApiAvailable()) {
                                easeChatMessageList.refresh();
                            }
                        }
                    });
                }
            });
        }
    });

    /**
     * Registered with LocalBroadcastManager in initView and unregistered in onDestroy.
     */
    private BroadcastReceiver msgChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is finishing are dropped before any UI
            // work is queued.
            if (isFinishing()) {
                return;
            }
            if (intent != null) {
                if (MSG_CHANGE_ACTION.equalsIgnoreCase(intent.getAction())) {
                    final String sid = intent.getStringExtra("sessionId");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isMessageListInited) {
                                return;
                            }
                            // An empty sid never matches. The comparison ignores case, so an extra
                            // "abc" scrolls a session "ABC" to its last message.
                            if (!TextUtils.isEmpty(sid) && StringUtils.getNoneNullString(sid).equalsIgnoreCase(sessionId)) {
                                easeChatMessageList.refreshSelectLast();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Runs the handler codes declared above; codes with no case, including the success code, are
     * ignored here.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case GET_DISCUSSION_GROUP_INFO_FAIL:
                // The failure payload is expected to be a BASE_RESPONSE. Its message text is shown
                // when present, otherwise the generic failure string.
                if (msg != null && msg.obj != null && msg.obj instanceof NewHttpUtil.BASE_RESPONSE) { // 处理失败
                    NewHttpUtil.BASE_RESPONSE response = (NewHttpUtil.BASE_RESPONSE ) msg.obj;
                    if (TextUtils.isEmpty(response.message)) {
                        ToastUtil.showToastDefault(getBaseContext(), R.string.im_get_discuss_info_fail);
                    } else {
                        ToastUtil.showToastDefault(getBaseContext(), response.message);
                    }
                } else {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.im_get_discuss_info_fail);
                }
                break;

            case CALL_DISCUSS_HTTP: // 调接口获取讨论组信息 无网时提示
                // The lookup uses the member ids that the background thread in getDiscussGroupInfo
                // collected; a false return is shown as the no-network toast.
                if (!ImHttpService.getDiscussGroupInfo(ConversationActivity.this, mHandler, discussGroupInfo, viewPersonIds)) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                }
                break;
            case REFRESH_TOPIC: // 刷新主题
                refreshTopic();
                break;
        }
    }

    /**
     * Group member ids collected off the UI thread and passed to the HTTP lookup; cleared at the
     * start of each group load so members are not added twice.
     */
    private ArrayList<String> viewPersonIds = new ArrayList<>();

    /**
     * The order matters: initData must set sessionId and chatType before initView reads them, and
     * initView creates headerRoot and floatingHeadView before getDiscussGroupInfo may call
     * refreshTopic.
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_conversation);
        hasFloatingHead = false;
        initData();

        initView();


       // 获取话题信息
        getDiscussGroupInfo();
    }

    /**
     * 获取intent传过来的数据
     */
    private void initData() {
        // AtHelper is reached through getInstance, so @ selections from an earlier conversation
        // are cleared before this one starts.
        AtHelper.getInstance().clearToAt();
        photos = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            sessionId = StringUtils.getNoneNullString(intent.getStringExtra("sessionId"));
            // A missing chatType extra falls back to 1, a one-to-one chat.
            chatType = intent.getIntExtra("chatType", 1);
            title = StringUtils.getNoneNullString(intent.getStringExtra("title"));

            // A DiscussGroupInfo passed in the "data" bundle skips the cache and network path and
            // goes straight to refreshTopic.
            Bundle bundle = intent.getBundleExtra("data");
            if (bundle != null) {
                discussGroupInfo = bundle.getParcelable("discussGroupInfo");
            }

        }
    }

    /**
     * 获取讨论组信息
     */
    private void getDiscussGroupInfo() {
        if (chatType == 2) { // 群聊会话页面才会有话题

            viewPersonIds.clear();

            // With no group info supplied, a fresh object is created with only the discussion id,
            // then filled from the cache and later from the SDK and HTTP.
            if (discussGroupInfo == null) {
                discussGroupInfo = new DiscussGroupInfo();
                discussGroupInfo.setDiscussionId(sessionId);

                // 优先显示缓存中的话题信息
                try {
                    // The cached JSON is parsed first so the header can show before the network
                    // answers. A missing file, bad UTF-8 or bad JSON is only logged, and the
                    // network path below still runs.
                    byte[] bytes = FileUtil.readFileFromStorage(this, ImHttpService.groupCacheRelativePath(discussGroupInfo.getDiscussionId()));

                    if (bytes != null && bytes.length > 0) {
                        String json = new String(bytes, "utf-8");
                        JSONObject jsonObj = new JSONObject(json);
                        ImHttpService.parseDiscussGroupInfo(mHandler, jsonObj, discussGroupInfo, null);
                    }

                } catch (Exception e) {
                    LogUtil.i(getClass(), e);
                }

                // 获取群信息后再调接口获取话题详情
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        EMGroup emGroup = ImHelper.getGroupFromLocalOrServer(discussGroupInfo.getDiscussionId(), true);
                        if (emGroup != null) {
                            discussGroupInfo.setOwner(emGroup.getOwner());
                            discussGroupInfo.setDiscussionGroupName(emGroup.getGroupName());
                            viewPersonIds.addAll(emGroup.getMembers());
                        }
                        mHandler.sendEmptyMessage(CALL_DISCUSS_HTTP);

                    }
                }).start();
            } else { // 已有讨论组信息 直接更新头部ui
                refreshTopic();
            }
        }

    }

    /**
     * Fills one copy of the topic header. It is called for both the list header and the floating
     * header so they always match, and it assumes discussGroupInfo is non-null, which
     * refreshTopic() checks before calling it.
     */
    private void refreshTopic(View headerRoot) {
        RoundedImageView iconView = headerRoot.findViewById(androidx.media.R.id.icon);
        if (iconView != null) {
            // An empty icon URL shows the default topic drawable; otherwise the image loads with
            // the same placeholder for loading and error.
            if (TextUtils.isEmpty(discussGroupInfo.getTopicIcon())) { // 图标为空 默认显示成话题
                iconView.setImageResource(R.drawable.bg_header_icon); // 默认的话题图标
            } else {
                MyAppUtil.displayImageView(R.drawable.img_placeholder_3, R.drawable.img_placeholder_3, iconView, discussGroupInfo.getTopicIcon(), 0f, false);
            }
        }

        TextView titleView = headerRoot.findViewById(androidx.media.R.id.title);
        if (titleView != null) {
            titleView.setText(discussGroupInfo.getTopicTitle());
        }

        ImageView imageView = headerRoot.findViewById(R.id.enterIcon);

        // With an open URL the header gets a pressable background, an arrow and a click that opens
        // the URL in the web app. The click's source is the topic label, a "|" and the group name,
        // for example "<label>|Sales".
        if (!TextUtils.isEmpty(discussGroupInfo.getOpenUrl())) { // 跳转链接 非空 显示
            ViewUtil.setBackground(headerRoot, ContextCompat.getDrawable(getBaseContext(), R.drawable.list_addressbook_bg_1));
            imageView.setVisibility(View.VISIBLE);
            headerRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String source = getString(R.string.im_associate_work_topic) + "|" + discussGroupInfo.getDiscussionGroupName();
                    JumpParam jumpParam = new JumpParam(ConversationActivity.this, discussGroupInfo.getOpenUrl());
                    jumpParam.setSource(source);
                    WebAppActivity.jumpToWebPage(jumpParam);

                }
            });
        } else { // 跳转链接为空 删除背景、隐藏箭头
            // Without a URL only the background and the arrow change.
            headerRoot.setBackgroundColor(Color.WHITE);
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Both headers are shown only when a topic title exists, and hasFloatingHead follows that
     * choice. Once it is true, the scroll listener decides when the floating copy stays visible.
     */
    private void refreshTopic() {
        if (discussGroupInfo != null && !TextUtils.isEmpty(discussGroupInfo.getTopicTitle())) {
            // 显示话题信息
            hasFloatingHead = true;
            headerRoot.setVisibility(View.VISIBLE);
            floatingHeadView.setVisibility(View.VISIBLE);
            refreshTopic(headerRoot);
            refreshTopic(floatingHeadView);
        } else { // 设置为隐藏
            headerRoot.setVisibility(View.GONE);
            floatingHeadView.setVisibility(View.GONE);

            hasFloatingHead = false;
        }
    }

    /**
     * Only group chats get the second right-hand button, which opens the group detail screen.
     */
    private void refreshRightTopMenu() {
        if (chatType == 2) {
            setRightTwoVisibility(View.VISIBLE);
            setRightTwoBackground(R.drawable.icon_im_group_add);
            setRightTwoLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ConversationActivity.this, ConversationDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // Uses the same "data" bundle key and "discussGroupInfo" entry that initData
                    // reads.
                    bundle.putParcelable("discussGroupInfo", discussGroupInfo);
                    intent.putExtra("data", bundle);
                    startActivity(intent);
                }
            });
        } else {
            setRightTwoVisibility(View.GONE);
        }

    }
    /**
     * Pairs with onResume, so the proximity listener only runs while the screen is in the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (sensor == null){
            return ;
        }
        if (event.values[0] >= sensor.getMaximumRange()) {
            EaseUI.setSpeakerphoneOn(true);
        } else {
            EaseUI.setSpeakerphoneOn(false);
        }
        LogUtil.i(getClass(), "isSpeakerphoneOn:" + EaseUI.isSpeakerphoneOn());

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * sensor stays null on devices without a proximity sensor, which turns onSensorChanged and the
     * registration in onResume into no-ops.
     */
    private void initManager() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null)
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

    }

    /**
     * Runs in a fixed order: sensor and title bar first, then views and the input menu, then
     * setUpView, which builds the conversation and list. The observers and listeners are
     * registered last.
     */
    private void initView() {

        initManager();

        // 动态设置标题头
        initHeadView();

        rootView = findViewById(R.id.rootView);
        if (chatType == 2) {
            rootView.setShowWater(true);
        } else{
            rootView.setShowWater(false);
        }
        bubble = (TextView) findViewById(R.id.bubble);
        bubble.setVisibility(View.INVISIBLE);
        // Tapping the unread bubble jumps to the newest message. onBottomVisible then hides the
        // bubble once the scroll reaches the end.
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                easeChatMessageList.refreshSelectLast();
            }
        });
        // Widens the bubble's touch area by 7 on every side, because the bubble itself is small.
        ViewUtil.enlargeClickRect(bubble, 7,7,7,7);
        // 软键盘管理类
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 语音
        voiceRecorder = (EaseVoiceRecorderView) findViewById(R.id.voiceRecorder);

        initEaseChatInputMenu();

        // Must run after initEaseChatInputMenu, because the list's touch listener calls
        // hideExtendMenuContainer on the input menu.
        setUpView();

        // 注册用户信息变更监听
        ImHelper.registerImUserInfoChangeObserver(MySoftDataManager.getInstance().getContext(), imUserInfoChangeObserver);
        // 消息变更监听
        IntentFilter filter = new IntentFilter();
        filter.addAction(MSG_CHANGE_ACTION);
        // Registered on the application context's LocalBroadcastManager, and onDestroy uses the
        // same context to unregister.
        LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).registerReceiver(msgChangeReceiver, filter);

        // Adds this activity to ImHelper's IM event listeners for the group callbacks near the end
        // of this class.
        ImHelper.addImEventListener(this);
    }
    /**
     * The list header's headerRoot starts GONE and the floating copy starts INVISIBLE;
     * refreshTopic shows them when a topic exists. The header is inflated with the list as parent
     * but not attached, so it gets list layout params and is then added once through
     * addHeaderView.
     */
    private void initListHeaderView(ListView listView) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View header = inflater.inflate(R.layout.view_conversation_activity_list_header, listView, false);
        headerRoot = header.findViewById(R.id.headerRoot);

        // 设置悬浮头部
        floatingHeadView = findViewById(R.id.headerRoot);
        // Kept hidden until the scroll listener sees the list header scrolled out of view.
        floatingHeadView.setVisibility(View.INVISIBLE);

        if (listView != null) {
            listView.addHeaderView(header);
            if (headerRoot != null) {
                headerRoot.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Hides the right button first, and refreshRightTopMenu then shows it again for group chats
     * only.
     */
    private void initHeadView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(title);
        setLeftEnableClick(true);

        setRightTwoVisibility(View.GONE);
        refreshRightTopMenu();

    }



    /**
     * 初始化extendMenu跟inputMenu
     */
    private void initEaseChatInputMenu() {
        // The extend menu items are registered before init(null) is called.
        easeChatInputMenu = (EaseChatInputMenu) findViewById(R.id.easeChatInputMenu);
        // 注册扩展菜单项
        registerExtendMenuItem();

        //初始化
        easeChatInputMenu.init(null);
        //设置扩展栏监听
        easeChatInputMenu.setChatInputMenuListener(new EaseChatInputMenu.ChatInputMenuListener() {


            @Override
            public void onSendMessage(String content) {
                // 发送文本消息
                sendTextMessage(content);
            }

            @Override
            public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {
                // Press-to-speak touches go to the recorder. A successful recording is sent as
                // voice, while a failed one shows the record-permission tip.
                return voiceRecorder.onPressToSpeakBtnTouch(v, event, new EaseVoiceRecorderView.EaseVoiceRecorderCallback() {

                    @Override
                    public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength, boolean success) {
                        LogUtil.i(TAG, "  success=" + success);
                        if (success) {
                            sendVoiceMessage(voiceFilePath, voiceTimeLength);
                        } else {
                            PermissionUtil.showPermissionTip(ConversationActivity.this, com.zalrevio.common.R.string.p_record, true);
                        }
                    }

                    @Override
                    public void onVoiceRecordStart(boolean success) {
                        LogUtil.i(TAG, " success=" + success);
                        if (!success) {
                            // A failed start shows the no-audio prompt instead of recording.
                            showNoAudioPrompt(ConversationActivity.this);
                        }
                    }
                });
            }

            @Override
            public void onBigExpressionClicked(EaseEmojicon emojiContent) {
                sendBigExpressionMessage(emojiContent.getName(), emojiContent.getIdentityCode());
            }
        });

        // res holds the text from before each edit so afterTextChanged can tell typing from
        // deleting.
        easeChatInputMenu.getEditText().addTextChangedListener(new TextWatcher() {
            String res = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                res = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Only a longer text in a group chat whose part up to the cursor ends with "@"
                    // opens the picker. Typing "hi @" opens it, but deleting from "hi @x" back to
                    // "hi @" does not, because the text got shorter.
                    if (s.toString().length() > res.length()) {
                        int selectionStart = easeChatInputMenu.getEditText().getSelectionStart();
                        String beforeSelection = s.toString().substring(0, selectionStart);

                        if (chatType == 2) {
                            if (beforeSelection.endsWith("@")) { // 进入@选人页面
                                Intent intent = new Intent(ConversationActivity.this, ImAtActivity.class);
                                intent.putExtra("sessionId", sessionId);
                                // The result comes back in onActivityResult, which inserts the
                                // name without another "@" because the typed one is already in the
                                // text.
                                startActivityForResult(intent, REQUEST_CODE_CHOOSE_AT );
                            }
                        }
                    }
                } catch (Exception e){

                }
            }
        });

        easeChatInputMenu.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                try {
                    // 删除键落在@名字末尾时 整体删除该@名字
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
                        String src = easeChatInputMenu.getEditText().getText().toString();
                        int selection = easeChatInputMenu.getEditText().getSelectionStart();

                        // The lazy pattern takes "@" up to the first space, so "hi @Ann and"
                        // yields "@Ann ". A mention only counts once its trailing space is typed.
                        Pattern p = Pattern.compile("@.*? ",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(src);
                        for (;m.find();) {
                            LogUtil.i(TAG, "selection="+selection+" match="+m.group() + " start="+m.start()+ " end="+m.end());
                            String atName = m.group();
                            // Drops the leading "@" and the trailing space, leaving the nickname
                            // that AtHelper stored.
                            atName = atName.substring(1, atName.length() -1);

                            String beforeText = src.substring(0, m.start());
                            String afterText = src.substring(m.end());


                            // Backspace removes the whole mention only when the cursor is right
                            // after the mention's space and AtHelper recorded that name. For "hi
                            // @Ann x" with the cursor at 8, the match is 3 to 8, the text becomes
                            // "hi x" and the cursor moves to 8 - 5 = 3.
                            if (m.end() == selection && AtHelper.getInstance().containName(atName)) {
                                String result =   beforeText + afterText;
                                Spannable span = EaseSmileUtils.getSmiledText(ConversationActivity.this, result);
                                easeChatInputMenu.getEditText().setText(span, TextView.BufferType.SPANNABLE);
                                easeChatInputMenu.getEditText().setSelection(selection - m.group().length());
                                // Returning true consumes the key, so the normal one-character
                                // delete does not also run.
                                return true;
                            }
                        }

                    }
                } catch (Exception e){

                }

                // Any other key, or a backspace outside a known mention, falls through to normal
                // editing.
                return false;
            }
        });

    }

    /**
     * 注册底部扩展栏item
     */
    private void registerExtendMenuItem() {
        // One shared listener serves both extend items and switches on the item id.
        myEaseChatExtendMenuItemClickListener = new MyEaseChatExtendMenuItemClickListener();
        for (int i = 0; i < itemStrings.length; i++) {
            easeChatInputMenu.registerExtendMenuItem(itemStrings[i], itemdrawables[i], itemIds[i], myEaseChatExtendMenuItemClickListener);
        }
    }


    /**
     * Chat rooms skip the conversation and the list, so easeChatMessageList stays null and
     * isMessageListInited stays false for them. The SDK message listener is added for every chat
     * type.
     */
    private void setUpView() {
        if (chatType != 3) { // 聊天室不初始化会话
            // 初始化会话
            onConversationInit();
            initEaseChatMessageList();
        }

        ImHelper.addMessageListener(this);

    }

    /**
     * Loads the SDK conversation, marks it read and tops memory up to one page. With 5 messages in
     * memory out of 50 stored, 15 older ones load from before the first held message; with 25 in
     * memory, nothing loads.
     */
    protected void onConversationInit() {
        if (ImHelper.enableIM()){
            boolean result = ImHelper.init();
            if (result) {
                conversation = EMClient.getInstance().chatManager().getConversation(sessionId, EaseCommonUtils.getConversationType(chatType), true);

                if (conversation != null) {
                    //设置当前会话未读数为0
                    conversation.markAllMessagesAsRead();
                    final List<EMMessage> msgs = conversation.getAllMessages();
                    int msgCount = msgs != null ? msgs.size() : 0;
                    if (msgCount < conversation.getAllMsgCount() && msgCount < PAGE_SIZE) {
                        String msgId = null;
                        if (msgs != null && msgs.size() > 0) {
                            msgId = msgs.get(0).getMsgId();
                        }
                        // When memory is empty, msgId stays null and a full page of 20 is
                        // requested.
                        conversation.loadMoreMsgFromDB(msgId, PAGE_SIZE - msgCount);
                    }
                }
            }
        }

    }

    /**
     * 隐藏键盘
     */
    protected void hideKeyboard() {
        // Only asks the input method to hide when the window's soft input mode is not already the
        // hidden state and a view has focus.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null && getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * @param excludeAt 要@的用户id，"ALL"表示全体成员
     * @param addAt 是否在名字前加@
     */
    private void addAtName(String excludeAt, boolean addAt){
        try {
            if (!TextUtils.isEmpty(excludeAt)) {{
                EaseUser easeUser ;
                if (excludeAt.equalsIgnoreCase("ALL")) {
                    easeUser = new EaseUser(excludeAt);
                    easeUser.setNickname(getString(com.hyphenate.easeui.R.string.all_members));
                } else {
                    easeUser = EaseUserUtils.getUserInfo(excludeAt);
                }

                if (easeUser != null && !TextUtils.isEmpty(easeUser.getNickname())) {
                    AtHelper.getInstance().addToAt(easeUser.getNickname(), excludeAt);

                    StringBuilder sb = new StringBuilder(easeChatInputMenu.getEditText().getText().toString());
                    int selection = easeChatInputMenu.getEditText().getSelectionStart();
                    String atText;
                    if (addAt) {
                        atText = "@" + easeUser.getNickname() + " ";
                    } else{
                        atText = easeUser.getNickname()  + " ";
                    }
                    sb.insert(selection, atText);
                    selection += atText.length();
                    // The text is re-rendered through getSmiledText so emoji codes keep showing as
                    // images after setText replaces the whole content.
                    Spannable span = EaseSmileUtils.getSmiledText(ConversationActivity.this, sb.toString());
                    easeChatInputMenu.getEditText().setText(span, TextView.BufferType.SPANNABLE);
                    easeChatInputMenu.getEditText().setSelection(selection);
                }
            }

            }
        } catch (Exception e){

        }
    }



    /**
     * 初始化消息列表
     */
    private void initEaseChatMessageList() {
        easeChatMessageList = (EaseChatMessageList) findViewById(R.id.easeChatMessageList);
        // Sender nicknames are shown for group and room chats; a one-to-one chat has only one
        // other sender.
        if (chatType != 1) {
            easeChatMessageList.setShowUserNick(true);
        } else {
            easeChatMessageList.setShowUserNick(false);

        }
        listView = easeChatMessageList.getListView();
        // 滑动监听
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                easeChatInputMenu.hideExtendMenuContainer();
                return false;
            }
        });
        // The list header takes list position 0, which is why the scroll listener subtracts
        // getHeaderViewsCount when mapping positions to messages.
        initListHeaderView(listView);
        easeChatMessageList.init(sessionId, chatType, new MysoftChatRowProvider(this));

        // The listener reports to this activity through OnScrollInterface.
        MyScrollListener scrollListener = new MyScrollListener(this);
        listView.setOnScrollListener(scrollListener);
        easeChatMessageList.setItemClickListener(new EaseChatMessageList.MessageListItemClickListener() {

            @Override
            public void onUserAvatarClick(String username) {
                LogUtil.i(TAG, "username =" + username);
                ImHelper.jumpContactDetailByFindUserIdFromMemory(ConversationActivity.this, username);
            }

            @Override
            public void onUserAvatarLongClick(String username) {
                if (chatType == 2 && !ImHelper.getCurrentUser().imUserId.equalsIgnoreCase(username)) {
                    addAtName(username, true);
                }
            }

            @Override
            public void onResendClick(final EMMessage message) {
                sendMessage(message);
            }

            @Override
            public boolean onBubbleClick(EMMessage message) {
                LogUtil.i(TAG, " message = " + (message == null ? "" : message.toString()));
                if (message != null) {
                    if (message.getType() == EMMessage.Type.IMAGE) {
                        onImageBubbleClick(message);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onBubbleLongClick(EMMessage message) {

            }

        });

        swipeRefreshLayout = easeChatMessageList.getSwipeRefreshLayout();
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        // A pull loads one older page after 600 ms, only when the first visible position is 0 and
        // more data may exist. refreshSeekTo gets the index of the last newly loaded message, 19
        // for a full page, and a page of 7 marks the history as exhausted.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {


                        if (listView.getFirstVisiblePosition() == 0 && !isloading && haveMoreData) {
                            List<EMMessage> messages = null;
                            try {
                                if (conversation != null)
                                messages = conversation.loadMoreMsgFromDB(easeChatMessageList.getItem(0).getMsgId(), PAGE_SIZE);
                            } catch (Exception e1) {
                                // A failed load only stops the spinner, and haveMoreData keeps its
                                // value.
                                swipeRefreshLayout.setRefreshing(false);
                                return;
                            }
                            if (!ListUtil.isEmpty(messages)) {
                                //获取newData的个数，传入到EaseChatMessageList
                                easeChatMessageList.refreshSeekTo(messages.size() - 1);
                                if (messages.size() != PAGE_SIZE) {
                                    haveMoreData = false;
                                }
                            } else {
                                haveMoreData = false;
                            }

                            isloading = false;

                        }
                        // The spinner stops on every path, including when the guard above skipped
                        // the load.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 600);
            }
        });

        // Opens scrolled to the newest message.
        easeChatMessageList.refreshSelectLast();

        // Keeps the keyboard closed when the screen opens, and hideKeyboard's mode check sees this
        // state.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // From here on, the listener refresh paths may touch easeChatMessageList.
        isMessageListInited = true;
    }

    /**
     * Drives the floating header and reports, on every scroll, whether the bottom and the first
     * new message are visible.
     */
    class MyScrollListener implements AbsListView.OnScrollListener{
        private OnScrollInterface onScrollInterface;
        public MyScrollListener(OnScrollInterface onScrollInterface){
            this.onScrollInterface = onScrollInterface;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, final int totalItemCount) {
            // d is one past the last visible position. It equals totalItemCount only when the last
            // item is at least partly on screen.
            int d = firstVisibleItem +  visibleItemCount;
            if (hasFloatingHead) {
                // While the first child still sits at or below the list top, the list header is in
                // view and the floating copy is hidden. Once it moves up past the top, or
                // getFirstViewY returns -1 because there is no child, the floating copy is shown.
                if (firstVisibleItem == 0 && getFirstViewY() >= 0) {
                    floatingHeadView.setVisibility(View.INVISIBLE);
                } else {
                    if (discussGroupInfo != null && !TextUtils.isEmpty(discussGroupInfo.getTopicTitle())) { // 有标题显示标题
                        floatingHeadView.setVisibility(View.VISIBLE);
                    }
                }
            }

            boolean flag = false;
            if (d == totalItemCount) {
                if (listView.getChildCount() > 0) {
                    View lastvisibleItemView = listView.getChildAt(listView.getChildCount() - 1);
                    if (lastvisibleItemView != null) { // 最后一项完全可见才算到底
                        // The bottom counts as reached only when the last child's bottom edge is
                        // not below the list's bottom, so a half-visible last message does not
                        // count.
                        if (listView.getBottom() >= lastvisibleItemView.getBottom()) {
                            flag = true;
                        }
                    }
                }

            }

            boolean arrivedNew = false;
            int lastVisibleItemPosition = listView.getLastVisiblePosition();
            //减去headerView个数后 > -1 说明有消息可见
            if (lastVisibleItemPosition - listView.getHeaderViewsCount() > -1) {
                //根据NewMsgId判断是否到了新消息的位置
                EMMessage emMessage = easeChatMessageList.getItem(lastVisibleItemPosition - listView.getHeaderViewsCount());
                // Only the oldest unseen id is compared. The bubble clears once that first new
                // message reaches the last visible row, even if newer ones are still below.
                if (emMessage != null && newMsgId.size() > 0 && StringUtils.getNoneNullString(emMessage.getMsgId()).equalsIgnoreCase(newMsgId.get(0))) {
                    arrivedNew = true;
                }
            }

            // All three callbacks fire on every scroll event, so onBottomVisible keeps
            // isCurrentBottom up to date.
            if (onScrollInterface != null) {
                onScrollInterface.onNewMsgVisible(arrivedNew);
                onScrollInterface.onBottomVisible(flag);
                onScrollInterface.onPositionVisible(firstVisibleItem , visibleItemCount, totalItemCount);
            }

        }

        /**
         * Returns -1 when the list has no children, which the caller treats as scrolled past the
         * header.
         */
        private float getFirstViewY() {
            View firstView = listView.getChildAt(0);
            if (firstView != null) {
                return firstView.getY();
            }
            return -1;
        }
    }

    /**
     * Collects up to PAGE_SIZE * 10 image messages on a worker thread and opens the previewer at
     * the tapped one. Received images use the remote URL and sent ones the local path.
     */
    private void onImageBubbleClick(final EMMessage emMessage) {
        if (emMessage != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    showProgressDialog();

                    String curMsgId  = StringUtils.getNoneNullString(emMessage.getMsgId());
                    photos.clear();
                    List<EMMessage> imgList = ImHelper.searchImageMsg(conversation, PAGE_SIZE * 10,easeChatMessageList.getViewLatestMultiImageMsg());

                    // 定位到当前点击的图片
                    int firstPos = 0;
                    for (int i=0; i < imgList.size(); i++) {
                        EMMessage message = imgList.get(i);
                        if (message == null) {
                            continue;
                        }
                        // The body is cast as an image body, and null bodies are skipped.
                        EMImageMessageBody imgBody = (EMImageMessageBody) message.getBody();
                        if (imgBody == null){
                            continue;
                        }
                        String imageFilePath;
                        if (message.direct() == EMMessage.Direct.RECEIVE) {
                            imageFilePath = imgBody.getRemoteUrl();
                        } else {
                            imageFilePath = imgBody.getLocalUrl();
                        }
                        PhotoModel photo = new PhotoModel(imageFilePath);
                        photos.add(photo);
                        if (curMsgId.equalsIgnoreCase(message.getMsgId())) {
                            // firstPos is the tapped message's index in photos rather than
                            // imgList, because skipped entries shift the two apart. If the tapped
                            // id is not found, the preview starts at 0.
                            firstPos = photos.size() - 1;
                        }
                    }
                    hideProgressDialog();
                    //开启预览模式
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("photos", photos);
                    bundle.putInt("position", firstPos);
                    // Check mode with the plugin preview, passing the collected photos and the
                    // starting index.
                    bundle.putInt("showMode", BasePhotoPreviewActivity.ShowMode.CHECK.value());
                    bundle.putInt("previewMode", BasePhotoPreviewActivity.PreviewMode.PLUGIN.value());
                    CommonUtils.launchActivity(ConversationActivity.this, PhotoPreviewActivity.class,bundle);
                }
            }).start();

        }
    }


    /**
     * The emoji name becomes the message content and the identity code its label, both taken from
     * the tapped EaseEmojicon.
     */
    protected void sendBigExpressionMessage(String emojiContent, String emojiIconLabel) {
        sendMessage(EaseCommonUtils.createExpressionMessage(sessionId, emojiContent, emojiIconLabel));

    }


    /**
     * 发送语音消息
     */
    protected void sendVoiceMessage(String filePath, int fileLength) {
        // fileLength is the recording length reported by the voice recorder callback.
        sendMessage(EMMessage.createVoiceSendMessage(filePath, fileLength, sessionId));
    }

    /**
     * 发送文字消息
     */
    private void sendTextMessage(String content) {
        // In group chats, every "@name " in the text whose name AtHelper knows adds that name's
        // stored value to em_at_list, along with a flag attribute. For "@Ann @Bob hi" with only
        // Ann recorded, only Ann's value is added and "@Bob" stays plain text. The AtHelper cache
        // is cleared after every group send, whether or not any name matched.
        EMMessage emMessage = EMMessage.createTxtSendMessage(content, sessionId);
        // 群聊时解析输入内容中被@的人，将其信息放入消息扩展属性
        if (chatType == 2) {
            Matcher matcher = Pattern.compile("@.*? ",Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(content);
            JSONArray array = new JSONArray();
            for (; matcher.find(); ) {
                String atName = matcher.group();
                atName = atName.substring(1, atName.length() -1);
                if (AtHelper.getInstance().containName(atName)){
                    array.put(AtHelper.getInstance().getValue(atName));
                }
            }
            if (array.length() > 0) {
                emMessage.setAttribute("mysoft_at_flag", "mysoft_at_flag");
                emMessage.setAttribute("em_at_list", array);
            }
            //发送后清除@人缓存对象
            AtHelper.getInstance().clearToAt();


        }
        sendMessage(emMessage);
    }

    /**
     * 设置消息发送结果回调
     */
    public static void setMessageStatusCallback(final EMMessage emMessage) {
        if (emMessage != null) {

            emMessage.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    LogUtil.i(getClass(), "消息发送:" + "onSuccess");
                }

                @Override
                public void onError(int i, String s) {
                    LogUtil.i(getClass(), "消息发送:" + "onError---" + s);
                    IMExceptionUtil.imSendMsgException(i, s, ImHelper.messageTypeToString(emMessage.getType()), EaseSmileUtils.getSmiledText(EaseCommonUtils.getMessageDigest(emMessage, MySoftDataManager.getInstance().getContext())), emMessage.getTo());

                }

                @Override
                public void onProgress(int i, String s) {
                    LogUtil.i(getClass(), "消息发送:" + "onProgress");
                }
            });
        }
    }

    /**
     * Turns a content URI into a file path through the MediaStore DATA column. If the query
     * returns no row, the URI's own path is tried as a file. A missing column gives "", and an
     * empty path or the literal "null" shows the not-found toast instead of sending.
     */
    protected void sendPicByUri(Uri uri) {
        String selectedImagePath = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            selectedImagePath = columnIndex != -1 ? cursor.getString(columnIndex) : "";
            cursor.close();

            if (StringUtils.isNull(selectedImagePath) || selectedImagePath.equals("null")) {
                Toast toast = Toast.makeText(getBaseContext(), R.string.cant_find_pictures, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            sendImageMessage(selectedImagePath);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            File file = new File(uri.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(getBaseContext(), R.string.cant_find_pictures, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;

            }
            sendImageMessage(file.getAbsolutePath());
        }

    }

    /**
     * 发送消息
     */
    private void sendMessage(EMMessage message) {
        if (message == null) {
            return;
        }
        if (chatType == 2) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (chatType == 3) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        JSONObject rootNode = new JSONObject();
        try {
            rootNode.put("em_push_name", ImNotifyUtil.getImPushTitle(message));
            rootNode.put("em_push_content", ImNotifyUtil.getImPushContent(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.setAttribute("em_apns_ext", rootNode);


        // The status callback is attached before the send, so errors reported during the send
        // reach IMExceptionUtil.
        setMessageStatusCallback(message);
        LogUtil.i(TAG, " 环信发送消息");
        EMClient.getInstance().chatManager().sendMessage(message);
        //环信统计

        String appCode = "20000";
        // The statistics event uses a fixed default app code, replaced by the group's app code for
        // group and room chats when discussGroupInfo exists.
        if (chatType != 1 && discussGroupInfo != null) { // 群聊
            appCode = discussGroupInfo.getAppCode();
        }
        ImHelper.msgSendCountEvent(sessionId, chatType, message, appCode);

        // Chat rooms have no list, so nothing is refreshed for them.
        if (isMessageListInited) {
            easeChatMessageList.refreshSelectLast();
        }
    }

    protected void sendImageMessage(String filePath) {
        sendMessage(EMMessage.createImageSendMessage(filePath, false, sessionId));
    }

    /**
     * Results other than RESULT_OK, such as a cancelled camera or picker, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAMERA) { // 发送照片
                // Relies on cameraFile having been set before the camera launched. If the shot was
                // not written, nothing is sent.
                if (cameraFile != null && cameraFile.exists())
                    sendImageMessage(cameraFile.getAbsolutePath());
            } else if (requestCode == REQUEST_CODE_LOCAL) { // 发送本地图片
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        sendPicByUri(selectedImage);
                    }
                }
            } else if (requestCode == REQUEST_CODE_CHOOSE_AT){
                if (data != null) {
                    String excludeAt = data.getStringExtra("imUserId");
                    // 选择要@的人
                    addAtName(excludeAt,false);
                }
            }
        }
    }

    /**
     * Checks for external storage, asks for the camera permission, then points the camera at
     * <external path>/<own IM user id>/<current millis>.jpg, creating the folder if needed. The
     * file URI comes from FileUriUtil and is granted to the camera app. A refused permission shows
     * the camera permission tip.
     */
    private void selectPicFromCamera(){
        if(!EaseCommonUtils.isSdcardExist()) {
            Toast.makeText(getBaseContext(), R.string.sd_card_does_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }

        mDisposable = new RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(granted -> {
            if(granted){
                cameraFile = new File(FileUtil.getExternalStoragePath(this)+"/"+ ImHelper.getCurrentUser().imUserId, System.currentTimeMillis() + ".jpg");
                if(cameraFile.getParentFile() != null && !cameraFile.getParentFile().exists()) {
                    cameraFile.getParentFile().mkdirs();
                }
                final Uri uri = FileUriUtil.getUriForFile(this,cameraFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                // 授予相机应用读写该uri的权限
                if(uri != null) {
                    FileUriUtil.grantUriPermission(this, uri, intent);
                }

                // The capture intent is started only when an app can handle it; otherwise a
                // no-camera-app toast is shown.
                if(IntentUtil.isFound(this, intent)){
                    try {
                        startActivityForResult(intent,REQUEST_CODE_CAMERA);// 关闭锁屏
                        LockUtil.setControlEnableLock(false);
                    } catch (Exception e){
                        LogUtil.i(getClass(), e);
                    }

                } else{
                    ToastUtil.showToastDefault(getBaseContext(), R.string.no_camera_app);
                }
            }else{
                PermissionUtil.showPermissionTip(this, R.string.p_camera, true);
            }
        });

    }


    /**
     * Opens the system image picker on external media. Both a missing app and any exception show
     * the no-gallery-app toast.
     */
    private void selectPicFromLocal() {

        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if(IntentUtil.isFound(MySoftDataManager.getInstance().getContext(), intent)){
                startActivityForResult(intent, REQUEST_CODE_LOCAL); // 关闭锁屏
                LockUtil.setControlEnableLock(false);
            } else{
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_gallery_app);
            }
        } catch (Exception e){
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_gallery_app);
        }

    }




    @Override
    public void onResume() {
        super.onResume();
        // Registered only when initManager found a proximity sensor; onPause unregisters it.
        if (sensor != null && sensorManager != null)
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Disposes the permission request and stops and detaches any playing voice held in the shared
     * static listener. SDK cleanup exceptions are swallowed, so the unregister steps after the try
     * block still run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDisposable != null && !mDisposable.isDisposed()){
            mDisposable.dispose();
        }
        if (EaseChatRowVoicePlayClickListener.currentPlayListener != null) {
            EaseChatRowVoicePlayClickListener.currentPlayListener.removeSpeakerPhoneChangeListener();
            if (EaseChatRowVoicePlayClickListener.isPlaying) {
                EaseChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
            }
            EaseChatRowVoicePlayClickListener.currentPlayListener = null;
        }
        try {
            if (chatType == 3) {
                // Chat rooms are left when the screen closes.
                EMClient.getInstance().chatroomManager().leaveChatRoom(sessionId);
            }
            // 标记会话已读
            if (conversation != null) {
                // The conversation is marked read again on exit, covering messages that arrived
                // while the screen was open.
                ImHelper.markConversationAsRead(conversation);
            }
            ImHelper.removeMessageListener(this);
        } catch (Exception e) {

        }

        // 注销用户信息变更监听
        ImHelper.unregisterImUserInfoChangeObserver(MySoftDataManager.getInstance().getContext(), imUserInfoChangeObserver);

        // 注销消息变更监听
        LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).unregisterReceiver(msgChangeReceiver);

        ImHelper.removeImEventListener(this);
    }


    @Override
    public void onBottomVisible(boolean visible) {
        isCurrentBottom = visible;
        if (visible) {
            newMsgId.clear();
            bubble.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNewMsgVisible(boolean visible) {
        // Seeing the oldest new message clears the whole unread list, not just that message.
        if (visible) {
            newMsgId.clear();
            bubble.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPositionVisible(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onMessageReceived(List<EMMessage> list) {
        for (EMMessage message : list) {
            String username = "";
            //群组消息
            if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                username = message.getTo();
            } else if (message.getChatType() == EMMessage.ChatType.Chat) {
                username = message.getFrom(); //单聊消息
            }

            //如果是当前会话的消息，刷新聊天页面
            if (username.equals(sessionId)) {
                runOnUiThread(() -> newMsgId.add(message.getMsgId()));

                // The bubble only appears when the user has scrolled up from the bottom; at the
                // bottom the refresh below is enough.
                if (!isCurrentBottom) {
                    bubble.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bubble.setVisibility(View.VISIBLE);
                            bubble.setText("" + newMsgId.size());
                        }
                    },100);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        easeChatMessageList.refresh();
                    }
                });
            }
        }
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> list) {

    }

    @Override
    public void onMessageRead(List<EMMessage> list) {
        // Read receipts change how existing rows look, so the list is redrawn once it exists and
        // the API is available.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isMessageListInited) {
                    return;
                }
                 if (ImHelper.checkApiAvailable()) {
                     easeChatMessageList.refresh();
                }
            }
        });
    }

    @Override
    public void onMessageDelivered(List<EMMessage> list) {
        // Delivery receipts are handled the same way as read receipts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isMessageListInited) {
                    return;
                }
                if (ImHelper.checkApiAvailable()) {
                    easeChatMessageList.refresh();
                }
            }
        });
    }

    @Override
    public void onMessageRecalled(List<EMMessage> list) {

    }

    @Override
    public void onMessageChanged(EMMessage emMessage, Object o) {

        // A changed message redraws the whole list under the same two checks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isMessageListInited) {
                    return;
                }
                if (ImHelper.checkApiAvailable()) {
                    easeChatMessageList.refresh();
                }
            }
        });

    }



    @Override
    protected void onLeftButtonClick() {
        // Hides the keyboard first and finishes 200 ms later, so the keyboard closes before the
        // screen goes.
        hideKeyboard();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConversationActivity.this.finish();
            }
        }, 200);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String sid = StringUtils.getNoneNullString(intent.getStringExtra("sessionId"));
            int type = intent.getIntExtra("chatType", 1);
            String t = StringUtils.getNoneNullString(intent.getStringExtra("title"));

            DiscussGroupInfo info = null;
            Bundle bundle = intent.getBundleExtra("data");
            if (bundle != null) {
                info = bundle.getParcelable("discussGroupInfo");
            }

            if (!StringUtils.isNull(sid) && !sid.equalsIgnoreCase(sessionId)) { // 如果发现已然在聊天的界面 是同一个人，则不开启新的页面
                ImHelper.startConversationActivity(this, sid, t, type, info);
                finish();
            }
        }
    }

    @Override
    public void onTopicChange(String groupId) {
        if (discussGroupInfo != null && groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isMessageListInited && ImHelper.checkApiAvailable()) {
                        easeChatMessageList.refresh();
                    }
                    ImHttpService.getDiscussGroupInfo(ConversationActivity.this, mHandler, discussGroupInfo, viewPersonIds);
                }
            });
        }
    }

    @Override
    public void onGroupNameChange(String groupId, String newName) {
        if (discussGroupInfo != null && StringUtils.getNoneNullString(discussGroupInfo.getDiscussionId()).equalsIgnoreCase(groupId)) {

            if (discussGroupInfo != null) {
                discussGroupInfo.setDiscussionGroupName(StringUtils.getNoneNullString(newName));
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLeftLableText(discussGroupInfo.getDiscussionGroupName());
                    if (isMessageListInited && ImHelper.checkApiAvailable()) {
                        easeChatMessageList.refresh();
                    }

                }
            });

        }
    }

    @Override
    public void onMemberJoined(String s, String s1) {

    }

    @Override
    public void onMemberExited(String s, String s1) {

    }

    @Override
    public void onClearRecord(String groupId) {
        if (discussGroupInfo != null && groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
            if (isMessageListInited && ImHelper.checkApiAvailable()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        easeChatMessageList.refresh();
                    }
                });
            }
        }
    }

    @Override
    public void onGroupDestroyed(final String groupId) {
        if (discussGroupInfo != null) {
            if (!TextUtils.isEmpty(groupId) && !isFinishing() && groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
                finish();
            }
        }
    }

    @Override
    public void onOperateChange(String groupId) {

    }

    @Override
    public void onOwnerChanged(String groupId) {
        if (discussGroupInfo != null && groupId.equalsIgnoreCase(discussGroupInfo.getDiscussionId())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EMGroup emGroup = ImHelper.getGroupFromLocalOrServer(discussGroupInfo.getDiscussionId(), false);
                    if (emGroup != null) {
                        discussGroupInfo.setOwner(emGroup.getOwner());
                    }
                    mHandler.sendEmptyMessage(CALL_DISCUSS_HTTP);
                }
            }).start();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isMessageListInited && ImHelper.checkApiAvailable()) {
                        easeChatMessageList.refresh();
                    }
                }
            });

        }
    }

    @Override
    public void onSeekToMsg(final String locateMsgId) {
        if (!TextUtils.isEmpty(locateMsgId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    boolean findResult = false;
                    int position = listView.getFirstVisiblePosition();

                    List<EMMessage> oldViewData = easeChatMessageList.getViewMsg();
                    if (!ListUtil.isEmpty(oldViewData)) {

                        for (int i=0; i < oldViewData.size(); i++){
                            EMMessage msg= oldViewData.get(i);
                            if (msg != null && locateMsgId.equalsIgnoreCase(msg.getMsgId())) {
                                position = i;
                                findResult = true;
                                break;
                            }
                        }

                        // 当前列表中没有 则分页往前从数据库加载查找
                        if (!findResult) {
                            String beforeId = oldViewData.get(0).getMsgId();
                            List<EMMessage> messages;
                            do {
                                messages = conversation.loadMoreMsgFromDB(beforeId, PAGE_SIZE);
                                for (int i=0; i < messages.size(); i++){
                                    EMMessage msg= messages.get(i);
                                    if (msg != null && locateMsgId.equalsIgnoreCase(msg.getMsgId())) {
                                        position = i;
                                        findResult = true;
                                        break;
                                    }
                                }
                                List<EMMessage> allMessages = conversation.getAllMessages();
                                beforeId = allMessages.get(0).getMsgId();

                            } while (!ListUtil.isEmpty(messages) && messages.size() >= PAGE_SIZE && !findResult);

                        }
                    }

                    LogUtil.i("onSeekToMsg", "position=" + position);
                    final int finalPosition = position;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            easeChatMessageList.refreshSeekTo(finalPosition);
                        }
                    });
                }
            }).start();

        }
    }


    /**
     * Maps the two registered extend-menu ids to the gallery and camera flows; any other id does
     * nothing.
     */
    class MyEaseChatExtendMenuItemClickListener implements EaseChatExtendMenu.EaseChatExtendMenuItemClickListener {
        @Override
        public void onClick(int itemId, View view) {
            switch (itemId) {
                case ITEM_PICTURE://发送照片
                    selectPicFromLocal();
                    break;

                case ITEM_TAKE_PICTURE://拍照
                    selectPicFromCamera();
                    break;

            }
        }

    }
}
