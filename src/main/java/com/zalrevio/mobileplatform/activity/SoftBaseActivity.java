/*
 * Provides the shared base for the app's screens: it installs a common root layout with a title
 * header, a bottom confirm bar and a chosen-contacts bar, and it places each subclass's own layout
 * inside a content container. On resume it checks whether the app has come back from the
 * background. If so, it may run the gesture lock, a pending scheme jump or a user-info fetch. A
 * static, weakly-held Handler receives the results of those requests and of the upgrade and
 * protect-switch calls, and chains them into logout, protection, gesture, activity-config and
 * upgrade prompts before passing each message to the subclass. Shake watching is registered on
 * every resume and removed on pause and destroy. Subclasses must call setContentView only from
 * onCreateView or later, because the container is looked up in onCreate.
 */
package com.zalrevio.mobileplatform.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gyf.barlibrary.ImmersionBar;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.analysis.WzsAnalysisHttpService;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.contact.activity.CHContactAlreadyActivity;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.util.AddressUtil;
import com.zalrevio.mobileplatform.fragment.BackPressedAvailable;
import com.zalrevio.mobileplatform.http.CommonHttpService;
import com.zalrevio.mobileplatform.im.entity.ConversationCreate;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.im.util.ResultCallback;
import com.zalrevio.mobileplatform.immersion.BarUtil;
import com.zalrevio.mobileplatform.immersion.ImpStatusBar;
import com.zalrevio.mobileplatform.mine.AboutYzsActivity;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import com.zalrevio.mobileplatform.mine.RedDotUtil;
import com.zalrevio.mobileplatform.mine.SetGesturePwActivity;
import com.zalrevio.mobileplatform.mine.entity.UpgradeInfo;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.service.PollingUtils;
import com.zalrevio.mobileplatform.shakefeedback.ShakeFeedBackPanel;
import org.apache.cordova.MShake.ShakeHelper;
import com.zalrevio.mobileplatform.share.util.QQShareHandler;
import com.zalrevio.mobileplatform.share.util.ShareBean;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.IntentUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.UpgradeUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.DownloadNotification;
import com.zalrevio.widget.ImShareDialog;
import com.zalrevio.widget.MySoftPop;
import com.zalrevio.widget.SoftHeadView;
import com.zalrevio.widget.UpgradePrompt;
import com.tencent.tauth.Tencent;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.yokeyword.fragmentation_swipeback.SwipeBackActivity;

import org.apache.cordova.MContact.CHHelper;
import org.json.JSONObject;

/**
 * Activity基类
 *
 */
public abstract class SoftBaseActivity extends SwipeBackActivity implements ActivityCallback, FragmentInstallable, ImpStatusBar {
    /**
     * These what-codes are handled by MyHandler's first switch, and PRIVACY_POLICY is the request
     * code matched in onActivityResult. Every message passes through both of MyHandler's switches,
     * so new codes must not clash with 97 to 101, 277 or 278.
     */
    public static final int GET_USER_INFO_SUCCESS = 145;
    public static final int GET_USER_INFO_FAIL = 146;
    public final static int SHOW_ACTIVITY_CONFIG = 147;
    public static final int PRIVACY_POLICY = 785;
    /**
     * Both views are looked up from the root layout in onCreate and are null before that; every
     * header setter below dereferences mHeadView.
     */
    protected SoftHeadView mHeadView;
    protected FrameLayout mFyContent;
    public View baseLayout;
    private LayoutInflater mLayoutInflater;
    /**
     * At most one progress dialog is kept here; showProgressDialog dismisses the previous one
     * before creating a new one, and hideProgressDialog clears the reference.
     */
    private AlertDialog progressDialog;
    /**
     * Stays null until initHandler runs in onCreate, which is after all field initialisers have
     * run.
     */
    public Handler mHandler = null;

    /**
     * 是否正在显示退出弹窗
     */
    protected boolean isShowLogoutPrompt = false;


    /**
     * Held so that a new forced protect-switch prompt can close the one already open instead of
     * stacking a second one.
     */
    private OneBtnPromptDialog forceSetAccountProtectSwitch;
    protected UpgradeInfo upgradeInfo;
    /**
     * Preference key that marks the activity-config prompt as shown, built as userId + activityId.
     * For example, user "u1" with activity "a9" gives "u1a9".
     */
    private String activityConfigCacheId = "";
    /**
     * Starts as an empty bean and is replaced each time isNeedShowActivityConfigPrompt parses the
     * cached file; showActivityConfigPrompt reads whatever that last check left here.
     */
    private CommonHttpService.ActivityConfigBean activityConfigBean = new CommonHttpService.ActivityConfigBean();

    /**
     * Snapshot of AddressUtil.enableAddress() taken before each user-info request;
     * afterGetUserInfo forces a logout when the value has changed since then.
     */
    protected boolean lastAddressEnable = true;
    /**
     * True from onPause until the next onResume.
     */
    protected boolean onPause = false;

    /**
     * Set true in onCreate and onResume and false in onPause. It gates the shake panel and decides
     * whether onResume calls onHideToVisible.
     */
    private boolean isActivityVisible;



    public boolean isActivityVisible() { return isActivityVisible; }
    public void setActivityVisible(boolean bVisible) { isActivityVisible = bVisible; }

    private ImShareDialog imShareDialog;

    /**
     * Kept per instance. It is set true in onCreate and onResume, and it is set false only by
     * onFrontToBack, which is what lets the next onResume detect a return from the background.
     */
    private boolean appOnForeground;
    /**
     * Posts to the UI thread so it can be called from any thread. A null conversation does
     * nothing, and an already visible share dialog is dismissed and replaced.
     */
    public void showImShareDialog(final ConversationCreate conversationCreate) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (conversationCreate == null) {
                    return;
                }
                if (imShareDialog != null && imShareDialog.isShowing()) {
                    imShareDialog.dismiss();
                }
                imShareDialog = new ImShareDialog(SoftBaseActivity.this, conversationCreate);
                imShareDialog.setCanceledOnTouchOutside(false);
                imShareDialog.show();
                //这个方法是处理尺寸变化
                imShareDialog.updateContent();
            }
        });
    }

    /**
     * The empty message leaves the layout's own title text unchanged.
     */
    public void showProgressDialog() {
        showProgressDialog("");
    }

    public AlertDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Runs on the UI thread and does nothing once the activity is finishing. Any Exception or
     * Error is swallowed, so a failed show cannot crash the caller. The title view is looked up by
     * androidx.media.R.id.title, so the progress layout must contain a TextView with that id for a
     * non-empty msg to appear.
     */
    public void showProgressDialog(final String msg) {
        runOnUiThread(() -> {
            try {
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = new AlertDialog.Builder(this).create();
                    progressDialog.show();
                    /*
                     * 注意此处要放在show之后 否则会报异常
                     */
                    progressDialog.getWindow().setContentView(R.layout.uploading_progress_pop_up_window);
                    if (!TextUtils.isEmpty(msg)) {
                        TextView msgTx = (TextView) progressDialog.findViewById(androidx.media.R.id.title);
                        msgTx.setText(msg);
                    }
                }
            } catch (Exception | Error e) {

            }
        });
    }

    /**
     * Dismisses and drops the dialog only when it is showing and the activity is not finishing;
     * otherwise the reference is left as it is. MyHandler calls this for every message it handles.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception | Error e) {
                }
            }
        });
    }

    /**
     * The single OK button only closes the prompt; the text comes from R.string.audio_permission.
     */
    public void showNoAudioPrompt(Context context) {
        final OneBtnPromptDialog promptPopup = new OneBtnPromptDialog(context);
        promptPopup.setPromptBtnText(R.string.ok);
        promptPopup.setPromptBtnClick(v -> promptPopup.closePromptDialog());
        promptPopup.showPromptDialog(R.string.audio_permission, TwoBtnPromptDialog.ContentPosition.LEFT);
    }

    /**
     * The order of steps matters. The activity is pushed onto the stack first, so getTopActivity
     * can find it. The root layout is set through super.setContentView because the overridden
     * setContentView writes into a container that does not exist yet. Views and the handler are
     * ready before the subclass's onCreateView runs. The immersion bar is set up last, so it sees
     * any header visibility the subclass has changed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i(getClass(), "onCreate()...");

        // Paired with popActivity in onDestroy; getTopActivity, which most prompts here use,
        // depends on this stack.
        MyActivityManager.getActivityManager().pushActivity(this);

        super.setContentView(getDefaultRootViewId());
        // Runs before the header and container are looked up, so overrides must not touch
        // mHeadView or mFyContent.
        initResource();

        mLayoutInflater = LayoutInflater.from(this);
        mHeadView = (SoftHeadView) findViewById(R.id.headview);
        mHeadView.setLeftOnClickListener(view -> onLeftButtonClick());
        mFyContent = (FrameLayout) findViewById(R.id.linearlayout_container);
        baseLayout = (View) findViewById(R.id.layout_base);

        // Both helpers look up ids from the root layout, so a subclass returning a different
        // getDefaultRootViewId must keep bottomOkLayout, bottomOk, bottomCancel, choosePerCount
        // and choosePerConfirm in it.
        initShowBottomOk();
        initChoosePer();
        initHandler();
        // Marking the app as foreground here means the first onResume does not count as a
        // background-to-foreground switch and skips the lock and user-info flow.
        appOnForeground = true;
        setActivityVisible(true);
        initSwipeBack();
        onCreateView(savedInstanceState);
        initImmersionBar();
    }

    /**
     * Opens the privacy policy web page with the bottom OK bar shown, going back disabled, and the
     * request code PRIVACY_POLICY. An OK result from that page reaches onActivityResult, which
     * calls onBottomOkCallBack.
     */
    protected void showPrivacyPolicyDialog() {
        MySoftPop.Config config = new MySoftPop.Config();
        config.setContent(R.string.privacy_policy_tip);
        config.setOneBtnLabel(R.string.check_details);
        config.setOneClick(() -> {
            JumpParam param = new JumpParam(this, Constant.getV3AddressURL(true, Constant.PRIVACY_POLICY));
            param.setShowBottomOk(true);
            param.setCanBackToPre(false);
            param.setShowRightTwo(false);
            param.setRequestCode(PRIVACY_POLICY);
            WebAppActivity.jumpToWebPage(param);
            return null;
        });

        MySoftPop.INSTANCE.showOneBtnDialog(this, config);
    }

    protected LinearLayout bottomOkLayout;
    protected Button bottomOk;
    protected TextView bottomCancel;
    protected boolean showBottomOk = false;

    /**
     * The bar is shown only when the launching intent carries showBottomOk=true. OK marks the
     * privacy tip as accepted and returns RESULT_OK to the caller, which is how the PRIVACY_POLICY
     * result is produced. Cancel ends the whole process with System.exit(0) rather than just
     * finishing.
     */
    private void initShowBottomOk() {
        bottomOkLayout = (LinearLayout) findViewById(R.id.bottomOkLayout);
        bottomOk = (Button) findViewById(R.id.bottomOk);
        ThemeUtils.getInstance().setButton(bottomOk);
        bottomCancel = (TextView) findViewById(R.id.bottomCancel);
        bottomCancel.setTextColor(ThemeUtils.sPrimaryColor);
        Intent intent = getIntent();
        if (intent != null) {
            showBottomOk = intent.getBooleanExtra("showBottomOk", false);

        }
        bottomOkLayout.setVisibility(showBottomOk ? LinearLayout.VISIBLE : LinearLayout.GONE);
        bottomOk.setOnClickListener(view -> {
            LoginUtil.setTipPrivacyPolicy(true);
            setResult(Activity.RESULT_OK);
            finish();
        });
        bottomCancel.setOnClickListener(view -> System.exit(0));
    }


    protected RelativeLayout choosePerLayout;
    protected TextView choosePerCount;
    protected TextView choosePerConfirm;

    /**
     * Returns the header's status-bar view only while the header is visible. For a hidden header
     * it returns null, so initImmersionBar skips statusBarView.
     */
    @Override
    public View getStatusBarView() {
        if (mHeadView != null && mHeadView.getVisibility() == View.VISIBLE) {
            return mHeadView.getStatusBarView();
        }
        return null;
    }

    /**
     * Applies only to activities that BarUtil enables by simple class name. The bar colour comes
     * from getStatusBarColor, which subclasses may override, and dark status-bar font is
     * requested.
     */
    protected void initImmersionBar() {
        if (BarUtil.INSTANCE.activityEnableBar(getClass().getSimpleName())) {
            View statusBarView = getStatusBarView();
            if (statusBarView != null) {
                ImmersionBar.with(this).statusBarView(statusBarView);
            }
            int barColor = getStatusBarColor();
            ImmersionBar.with(this).statusBarColor(barColor).statusBarDarkFont(true, 0.2f).init();
        }
    }

    @Override
    public int getStatusBarColor() {
        // Default is transparent, so the header or content shows through the status bar.
        return R.color.transparent;
    }

    /**
     * The count label opens the screen listing the contacts chosen so far, and confirm calls
     * CHHelper.goBack. The enabled state and label text are set immediately from CHHelper's
     * current contact list.
     */
    private void initChoosePer() {
        choosePerLayout = (RelativeLayout) findViewById(R.id.choosePerLayout);
        choosePerCount = (TextView) findViewById(R.id.choosePerCount);
        choosePerCount.setTextColor(ThemeUtils.sPrimaryColor);
        choosePerCount.setOnClickListener(view -> {
            Intent intent = new Intent(SoftBaseActivity.this, CHContactAlreadyActivity.class);
            startActivity(intent);
        });
        choosePerConfirm = (TextView) findViewById(R.id.choosePerConfirm);
        ThemeUtils.getInstance().setButton(choosePerConfirm);
        choosePerConfirm.setOnClickListener(view -> choosePerConfirmEvent());
        refreshChooseLayoutUIState();

    }

    /**
     * Built during field initialisation, when mHandler is still null, so the observer has no
     * handler and onChange is delivered on a binder thread. That is why it hops to the UI thread
     * before touching views.
     */
    protected ContentObserver choosePerChange = new ContentObserver(mHandler) {

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            runOnUiThread(() -> {
                onChoosePerChange();
                refreshChooseLayoutUIState();
            });
        }
    };

    /**
     * Hook for subclasses; it runs on the UI thread just before the chosen-contacts label is
     * refreshed.
     */
    public void onChoosePerChange() {

    }

    private void choosePerConfirmEvent() {
        CHHelper.goBack();
    }

    /**
     * Reused buffer that is cleared at the start of each refresh.
     */
    private StringBuilder chooseSb = new StringBuilder();

    /**
     * An empty list disables both controls and sets the label with an empty name string. Otherwise
     * names are joined with commas, and contacts that are null or nameless are skipped. For
     * example, [A, unnamed, B] gives "A,B": the comma after A is added because A is not the last
     * index, and the unnamed contact adds nothing.
     */
    private void refreshChooseLayoutUIState() {
        chooseSb.delete(0, chooseSb.length());
        if (CHHelper.getContact().size() <= 0) {
            choosePerCount.setEnabled(false);
            choosePerConfirm.setEnabled(false);
        } else {
            for (int i = 0; i < CHHelper.getContact().size(); i++) {
                SubContact contact = CHHelper.getContact().get(i);
                if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                    chooseSb.append(contact.getName());
                    if (i != CHHelper.getContact().size() - 1) {
                        chooseSb.append(",");
                    }
                }
            }
            choosePerCount.setEnabled(true);
            choosePerConfirm.setEnabled(true);
        }
        choosePerCount.setText(getString(R.string.im_already_choose_per, chooseSb.toString()));
    }


    /**
     * Created lazily in startWatchShake and set back to null after unregistering, so each resume
     * registers a fresh observer.
     */
    private ShakeEventObserver shakeEventObserver;

    /**
     * Constructed only after onCreate, so it gets the main-thread MyHandler and its onChange runs
     * on the UI thread. It shows the feedback panel only while the activity is visible and not
     * finishing, and it reuses the single panel so a second shake does not open it again.
     */
    private class ShakeEventObserver extends ContentObserver {
        public ShakeEventObserver() {
            super(mHandler);
        }

        public void onChange(boolean selfChange) {
            if (isActivityVisible && !isFinishing()) {
                if (shakeFeedBackPanel == null) {
                    shakeFeedBackPanel = new ShakeFeedBackPanel();
                }
                if (!shakeFeedBackPanel.isShow()) {
                    shakeFeedBackPanel.showPanel(SoftBaseActivity.this);
                }
            }
        }
    }

    /**
     * Does nothing until the main page has been shown. SetGesturePwActivity registers only when
     * DIRECTION_TAG is not 5. The ShakeHelper is created once per instance; its shake callback
     * notifies ContentUrl.SHAKE_ENVENT_HAPPEN, which is what fires the observer registered above.
     */
    private void startWatchShake() {
        if (MySoftCommonDataManager.getInstance().isMainPageShowed()) {
            if (this instanceof SetGesturePwActivity) {
                if (SetGesturePwActivity.DIRECTION_TAG != 5) {
                    if (shakeEventObserver == null) {
                        shakeEventObserver = new ShakeEventObserver();
                    }
                    getContentResolver().registerContentObserver(ContentUrl.SHAKE_ENVENT_HAPPEN, true, shakeEventObserver);
                }
            } else {
                if (shakeEventObserver == null) {
                    shakeEventObserver = new ShakeEventObserver();
                }
                getContentResolver().registerContentObserver(ContentUrl.SHAKE_ENVENT_HAPPEN, true, shakeEventObserver);
            }
            // For SetGesturePwActivity with DIRECTION_TAG 5, no observer was created, so the
            // helper is not started either.
            if (shakeEventObserver != null) {
                if (shakeHelper == null) {
                    shakeHelper = new ShakeHelper();
                    shakeHelper.init(this, true, () -> getContentResolver().notifyChange(ContentUrl.SHAKE_ENVENT_HAPPEN, null));
                }
                shakeHelper.startWatchShake();
            }
        }
    }

    private ShakeHelper shakeHelper;

    private ShakeFeedBackPanel shakeFeedBackPanel;

    public ShakeFeedBackPanel getShakeFeedBackPanel() {
        return shakeFeedBackPanel;
    }

    public void setShakeFeedBackPanel(ShakeFeedBackPanel shakeFeedBackPanel) {
        this.shakeFeedBackPanel = shakeFeedBackPanel;
    }

    /**
     * Simple class names of the screens where swipe-back is turned off; matching is by simple
     * name, so any class sharing one of these names is affected too.
     */
    private List<String> swipeBackForbiddenList = Arrays.asList(
            "SplashActivity",
            "GuideActivity",
            LoginUtil.LOGIN_PAGE.PHONE.value(),
            LoginUtil.LOGIN_PAGE.ACCOUNT.value(),
            "MainActivity");

    private void initSwipeBack () {
        setSwipeBackEnable(ListUtil.isEmpty(swipeBackForbiddenList) || !swipeBackForbiddenList.contains(getClass().getSimpleName()));
    }

    /**
     * Shown on the top activity, which need not be this one, and it cannot be cancelled. The
     * shared showing flag is set once the prompt is up, so afterGetUserInfo will not open a second
     * one, and it is cleared on click. The click opens CaploginPhoneActivity in bind mode and
     * records the top activity as the screen to return to.
     */
    protected void showForcedProtectPrompt() {
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();

        if (activity != null) {
            final OneBtnPromptDialog forcedProtectPrompt = new OneBtnPromptDialog(activity);
            forcedProtectPrompt.setPromptBtnText(R.string.protect_goto_open);
            forcedProtectPrompt.setCancelable(false);
            forcedProtectPrompt.setPromptBtnClick(v -> {
                forcedProtectPrompt.closePromptDialog();
                Intent intent = new Intent(this, CaploginPhoneActivity.class);
                intent.putExtra("type", Constant.CAPTCHA_BIND);
                intent.putExtra("direction", "back");
                MySoftDataManager.getInstance().forcedProtectBackActivity = activity;
                startActivity(intent);
                MySoftDataManager.getInstance().setShowingForcedProtectPrompt(false);
            });
            forcedProtectPrompt.showPromptDialog(R.string.forced_protect_tips, (TwoBtnPromptDialog.ContentPosition.LEFT));
            MySoftDataManager.getInstance().setShowingForcedProtectPrompt(true);
        }
    }

    /**
     * Result codes for the protect-status request; SET_PROTECT_SUCCESS stores the new value in
     * MyHandler.
     */
    public final static int SET_PROTECT_SUCCESS = 278;
    public final static int SET_PROTECT_FAIL = 277;

    /**
     * With isForceResult true, the gesture setup is started for result with
     * GET_ACTIVITY_CONFIG_REQUEST_CODE. An OK result then makes onActivityResult of the top
     * activity fetch the activity config; otherwise it is a plain start. The shared showing flag
     * is set once the prompt is shown and cleared on click.
     */
    protected void showForcedGesturePrompt(final boolean isForceResult) {
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        if (activity != null) {
            // 显示确认按钮
            final OneBtnPromptDialog forcedProtectPrompt = new OneBtnPromptDialog(activity);
            forcedProtectPrompt.setCancelable(false);
            forcedProtectPrompt.setPromptBtnClick(v -> {
                forcedProtectPrompt.closePromptDialog();
                MySoftDataManager.getInstance().setIsShowingForcedGesturePrompt(false);
                Intent intent = new Intent(activity, SetGesturePwActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("draw_gesture_pw", 7);
                if (isForceResult){
                    activity.startActivityForResult(intent, AppProcessControlUtil.GET_ACTIVITY_CONFIG_REQUEST_CODE);
                }else {
                    activity.startActivity(intent);
                }
            });
            forcedProtectPrompt.showPromptDialog(R.string.forced_gesture_tips, (TwoBtnPromptDialog.ContentPosition.LEFT));
            MySoftDataManager.getInstance().setIsShowingForcedGesturePrompt(true);
        }
    }


    /**
     * Returns true only when all four conditions hold: gesture protection is forced, the gesture
     * lock is off, no gesture cypher is stored, and no forced-gesture prompt is already showing.
     */
    protected boolean isShowForcedGesturePrompt() {
        boolean isForcedGesture = (boolean) SpfUtil.getValue("forced_gesture", false);
        boolean isGesturePwOpenState =  LockUtil.getGesturePwOpenState();
        String isGesturPw = LockUtil.getGesturePwCypher();
        boolean isShowingForcedGesturePrompt = MySoftDataManager.getInstance()
                .isShowingForcedGesturePrompt();
        if (isForcedGesture && !isGesturePwOpenState && TextUtils.isEmpty(isGesturPw)
                && !isShowingForcedGesturePrompt) {
            return true;
        }else {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * 配置了手势密码就比对手势密码
     */
    private void goToCompareGesturePw() {
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, SetGesturePwActivity.class);
            intent.putExtra("draw_gesture_pw", 5);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (AppProcessControlUtil.isSchemeJump()) {
                activity.startActivityForResult(intent, AppProcessControlUtil.JUMP_BY_SCHEME_CODE);
            } else {
                activity.startActivityForResult(intent, AppProcessControlUtil.GET_USER_INFO_CODE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases everything this instance registered. It pops the activity from the stack, stops
     * shake watching, and releases CHHelper's state only when this activity is the one CHHelper
     * returns to.
     */
    @Override
    protected void onDestroy() {
        ImmersionBar.with(this).destroy();
        MyActivityManager.getActivityManager().popActivity(this);
        LogUtil.i(getClass(), "界面销毁");
        isShowLogoutPrompt = false;
        stopWatchShake();
        if (CHHelper.getBackActivity() != null && this == CHHelper.getBackActivity()) {
            CHHelper.releaseSource();
        }
        super.onDestroy();
    }

    /**
     * Can follow onPause with a second call from onDestroy: the observer is unregistered only
     * while the reference is non-null, and the reference is then cleared.
     */
    private void stopWatchShake() {
        if (shakeHelper != null) {
            shakeHelper.clearWatchShake();
        }
        if (shakeEventObserver != null) {
            getContentResolver().unregisterContentObserver(shakeEventObserver);
            shakeEventObserver = null;
        }
    }

    private void initHandler() {
        mHandler = new MyHandler(this);
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a destroyed activity
     * reachable. Messages are dropped once the activity is gone or finishing. Every handled
     * message first hides the progress dialog, then goes through the flow switch and the
     * upgrade/protect switch, then reaches the subclass's handleMessage.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<SoftBaseActivity> mActivity;

        public MyHandler(SoftBaseActivity activity) {
            mActivity = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            SoftBaseActivity activity = mActivity.get();

            if (activity != null && !activity.isFinishing()) {

                if (msg != null) {
                    activity.hideProgressDialog();
                    switch (msg.what) {
                        // 获取用户信息成功
                        case GET_USER_INFO_SUCCESS: {
                            // IM login runs in the background; afterGetUserInfo is called right
                            // away without waiting for it.
                            ImHelper.login(new ResultCallback() {
                                @Override
                                public void onSuccess() {
                                    ImHelper.getConversations();
                                }

                                @Override
                                public void onError() {

                                }
                            });
                            activity.afterGetUserInfo();
                            break;
                        }

                        // 获取用户信息失败
                        case GET_USER_INFO_FAIL: {
                            // Codes -1 to -4 show a logout prompt with the server message, or a
                            // default text when the message is empty. The return skips the second
                            // switch and the subclass's handleMessage. Any other failure still
                            // goes on to fetch the activity config.
                            final NewHttpUtil.BASE_RESPONSE response = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                            if (response != null) {
                                if (response.code == -1 || response.code == -2 || response.code == -3 ||
                                        response.code == -4) {
                                    // 这些错误码需要退出登录
                                    if(!StringUtils.isNull(response.message)) {
                                        activity.showLogoutPrompt(response.message);
                                    }else {
                                        activity.showLogoutPrompt(activity.getString(R.string.login_fail_tip));
                                    }
                                    return;
                                }
                            }
                            CommonHttpService.getActivityConfig(activity);
                            break;
                        }

                        // 获取活动配置接口
                        case SHOW_ACTIVITY_CONFIG: {
                            // When no prompt is needed, the upgrade check runs straight away;
                            // every close path of the prompt also calls callUpgradeInterface, so
                            // the upgrade check follows in both cases.
                            if (activity.isNeedShowActivityConfigPrompt()) {
                                activity.showActivityConfigPrompt();
                            } else {
                                AppProcessControlUtil.callUpgradeInterface();
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    switch (msg.what) {
                        case 97: {
                            // The upgrade info is stored on the activity because case 100 and the
                            // upgrade prompt's download button read it later. A force_update of 1
                            // makes the prompt forced. The "already newest" toast appears only on
                            // the about or web-app screens and only when arg1 is 1. REFRESH_ITEM
                            // is broadcast whenever a valid UpgradeInfo arrives.
                            if (msg.obj != null && msg.obj instanceof UpgradeInfo) {
                                activity.upgradeInfo = (UpgradeInfo) msg.obj;
                                if (activity.upgradeInfo.getCan_update() == 1) {
                                    activity.showUpgradePrompt(StringUtils.getNoneNullString(activity.upgradeInfo.getVersion()), StringUtils.getNoneNullString(activity.upgradeInfo.getRemark()), activity.upgradeInfo.getForce_update() == 1 ? true : false);
                                    RedDotUtil.getInstance().setHaveNewVersion(true);
                                } else {
                                    RedDotUtil.getInstance().setHaveNewVersion(false);
                                    if ((activity instanceof AboutYzsActivity || activity instanceof WebAppActivity)&& msg.arg1 == 1) {
                                        ToastUtil.showToastDefault(activity, R.string.version_check_is_new);
                                    }
                                }
                                RedDotUtil.getInstance().notifyUIChange();
                                Intent intent = new Intent("REFRESH_ITEM");
                                LocalBroadcastManager.getInstance(MySoftDataManager.getInstance().getContext()).sendBroadcast(intent);
                            }
                            break;
                        }

                        case 98:
                        case 99: {
                            // Both codes clear the new-version red dot. Only AboutYzsActivity
                            // reacts further: 99 refreshes its data, and with arg1 1 it shows
                            // "already newest"; 98 with arg1 1 shows the server message or a
                            // generic check-failure text.
                            RedDotUtil.getInstance().setHaveNewVersion(false);
                            RedDotUtil.getInstance().notifyUIChange();
                            if (activity instanceof AboutYzsActivity) {
                                if (msg.what == 99) {
                                    ((AboutYzsActivity) activity).refreshData();
                                    if (msg.arg1 == 1) {
                                        ToastUtil.showToastDefault(activity, R.string.version_check_is_new);
                                    }
                                } else if (msg.what == 98) {
                                    if (msg.arg1 == 1) {
                                        final NewHttpUtil.BASE_RESPONSE response = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                                        if (response != null && !StringUtils.isNull(response.message)) {
                                            ToastUtil.showToastDefault(activity, response.message);
                                        } else {
                                            ToastUtil.showToastDefault(activity, R.string.version_check_fail);
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case 101: {
                            // Shows the server message, or a default download-failure text, and
                            // marks the download notification as failed.
                            final NewHttpUtil.BASE_RESPONSE response = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                            if (response != null && !StringUtils.isNull(response.message)) {
                                ToastUtil.showToastDefault(activity, response.message);
                            } else {
                                ToastUtil.showToastDefault(activity, R.string.version_check_download_fail);
                            }

                            DownloadNotification.getInstance(activity).onFailed();
                            break;
                        }

                        case 100: {
                            // Installs using the UpgradeInfo that an earlier case 97 stored on
                            // this same activity instance.
                            UpgradeUtil.installApk(activity, activity.mHandler, activity.upgradeInfo, false);
                            break;
                        }
                        case SET_PROTECT_FAIL:
                            break;
                        case SET_PROTECT_SUCCESS:
                            // The Boolean payload is saved as the "protected" preference that
                            // afterGetUserInfo reads; the red-dot refresh runs even when the
                            // payload is missing.
                            if(msg.obj != null && msg.obj instanceof Boolean) {
                                SpfUtil.setValue("protected", (Boolean) msg.obj);
                            }
                            RedDotUtil.getInstance().notifyUIChange();
                            break;
                        default:
                            break;
                    }

                    // 重写用于继承
                    activity.handleMessage(msg);
                    super.handleMessage(msg);
                }
            }
        }

    }

    /**
     * isCheckBackPrompt carries the force-update flag. When it is true, the download button leaves
     * the prompt open, so a forced update cannot be dismissed that way. A download page opens in
     * the browser; otherwise the APK download is started with this activity's mHandler and the
     * stored upgradeInfo.
     */
    private void showUpgradePrompt(String version, String content, final boolean isCheckBackPrompt) {
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        if (activity != null) {
            final UpgradePrompt upgradePrompt = new UpgradePrompt(activity);
            upgradePrompt.setOnPromptClickListener(new UpgradePrompt.OnPromptClickListener() {
                @Override
                public void rightBtnClick() {
                    if (!(isCheckBackPrompt)) {
                        upgradePrompt.dismiss();
                    }
                    if (!TextUtils.isEmpty(upgradeInfo.getDownload_page())) {
                        IntentUtil.openBrowser(activity, upgradeInfo.getDownload_page());
                    } else {
                        UpgradeUtil.startDownloadApk(getBaseContext(), mHandler, upgradeInfo);
                    }
                    return;
                }

                @Override
                public void leftBtnClick() {
                    upgradePrompt.dismiss();
                }
            });

            upgradePrompt.showPrompt(version, content, isCheckBackPrompt);
        }
    }

    /**
     * The checks run in order, and each one that fires returns, so at most one prompt comes from a
     * single call. A protected new device with a bound phone forces logout, and so does a change
     * in the address setting since the snapshot. Next comes forced account protection: a missing
     * phone gets the bind prompt, and protection switched off gets the switch prompt. Then the
     * forced gesture prompt is checked. Only when none of these fires is the activity config
     * fetched.
     */
    private void afterGetUserInfo() {
        String phone = StringUtils.getNoneNullString((String) SpfUtil.getValue("phone", ""));
        // 用户新设备安全保护需求增加
        if (LoginUtil.isNewDeviceProtected() && !TextUtils.isEmpty(phone)) {
            showLogoutPrompt(getString(R.string.login_fail_tip));
            return;
        }
        if (lastAddressEnable != AddressUtil.enableAddress()) { // 地址能力设置有变化
            showLogoutPrompt(getString(R.string.ent_set_change));
            return;
        }

        // 通知通讯录，“我的信息”数据改变
        Intent intent = new Intent("MIME_INFO_CHANGED_ACTION");
        LocalBroadcastManager.getInstance(MySoftCommonDataManager.getInstance().getContext()).sendBroadcast(intent);

        if ((boolean) SpfUtil.getValue("forced_protected", false)) {
            // 强制开启保护
            if (TextUtils.isEmpty(phone)) {
                // 去设置绑定手机号
                if (!MySoftDataManager.getInstance().isShowingForcedProtectPrompt()) {
                    //不是输验证码、输手机号页面
                    if (!(this instanceof CaploginPhoneActivity) && !(this instanceof CaploginCaptchaActivity)) {
                        showForcedProtectPrompt();
                        return;
                    }
                }
            } else {
                if (!(boolean) SpfUtil.getValue("protected", false)) {
                    // 去打开保护
                    showForceSetAccountProtectSwitch();
                    return;
                }
            }
        }

        // The forced-gesture check is skipped while the gesture screen itself is on top.
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        if (activity != null) {
            if (!(activity instanceof SetGesturePwActivity)) {
                if (isShowForcedGesturePrompt()) {
                    showForcedGesturePrompt(false);
                    return;
                }
            }
        }
        // A forced-gesture prompt already on screen, shown earlier, also holds back the
        // activity-config fetch until it is handled.
        if (MySoftDataManager.getInstance().isShowingForcedGesturePrompt()) {
            return;
        }
        CommonHttpService.getActivityConfig(this);
    }

    // 设置保护开关
    protected void setProtectStatus(Activity activity, Handler handler, boolean isOpen, int from) {
        // A false return means the request was not sent, so only the no-network toast is shown.
        // Otherwise the progress dialog stays up until MyHandler receives the next message and
        // hides it.
        if (!SettingV3HttpService.setProtectStatus(activity, handler, isOpen, from)) {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        } else {
            showProgressDialog();
        }
    }

    /**
     * Closes any earlier instance first. The request sends the opposite of the stored "protected"
     * value. afterGetUserInfo opens this prompt only when that value is false, so in that path it
     * asks for protection to be turned on, and the result reaches this activity's mHandler.
     */
    private void showForceSetAccountProtectSwitch() {

        if (forceSetAccountProtectSwitch != null) {
            forceSetAccountProtectSwitch.closePromptDialog();
            forceSetAccountProtectSwitch = null;
        }

        final Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        if (activity != null) {
            // 显示确认按钮
            forceSetAccountProtectSwitch = new OneBtnPromptDialog(activity);
            forceSetAccountProtectSwitch.setPromptBtnText(R.string.ok);
            forceSetAccountProtectSwitch.setCancelable(false);
            forceSetAccountProtectSwitch.setPromptBtnClick(v -> {
                forceSetAccountProtectSwitch.closePromptDialog();
                boolean isProtect = (boolean) SpfUtil.getValue("protected", false);
                // 请求后台进行保护开关设置
                setProtectStatus(activity, mHandler, !isProtect, 0);
            });

            forceSetAccountProtectSwitch.showPromptDialog(R.string.forced_protect_tips_01, (TwoBtnPromptDialog.ContentPosition.LEFT));

        }
    }

    /**
     * 显示退出弹窗
     */
    public void showLogoutPrompt(String logoutPrompt) {
        hideProgressDialog();
        if (!isFinishing()) {
            OneBtnPromptDialog promptPopup = new OneBtnPromptDialog(this);
            promptPopup.setCancelable(false);
            promptPopup.setPromptBtnClick(v -> {
                promptPopup.closePromptDialog();
                isShowLogoutPrompt = false;
                LoginUtil.logout(this);
            });
            promptPopup.showPromptDialog(logoutPrompt, TwoBtnPromptDialog.ContentPosition.LEFT);
            isShowLogoutPrompt = true;
        }
    }

    /**
     * Gives callback-aware fragments a reference to this activity; onUninstallFragment clears it
     * again so the fragment no longer holds the activity.
     */
    @Override
    public void onInstallFragment(Fragment fragment) {
        if (fragment != null && fragment instanceof FragmentActivityCallback) {
            ((FragmentActivityCallback) fragment).setActivityCallback(this);
        }
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        if (fragment != null && fragment instanceof FragmentActivityCallback) {
            ((FragmentActivityCallback) fragment).setActivityCallback(null);
        }
    }

    /**
     * This and the header methods below forward straight to mHeadView, so they work only after
     * onCreate has found the header.
     */
    public void goneHeadView() {
        mHeadView.setVisibility(View.GONE);
    }

    @Override
    public void visibleHeadView() {
        mHeadView.setVisibility(View.VISIBLE);
    }

    public void setDividerVisibility(int visibility) {
        mHeadView.setDividerVisibility(visibility);

    }

    @Override
    public void setHeadViewVisibility(int visibility) {
        mHeadView.setVisibility(visibility);
    }

    public void setHeadViewColor(int color) {
        mHeadView.setHeadViewColor(color);
    }

    @Override
    public void setLeftLayoutVisibility(int visibility) {
        mHeadView.setLeftLayoutVisibility(visibility);
    }

    public void setLeftLayoutBackground(Drawable backGraound) {
        mHeadView.setLeftLayoutBackground(backGraound);
    }

    public void setRightTwoLayoutBackground(Drawable backGraound) {
        mHeadView.setRightTwoLayoutBackground(backGraound);
    }

    public void setLeftImgLayoutParams(LinearLayout.LayoutParams layoutParams) {
        mHeadView.setLeftImgLayoutParams(layoutParams);
    }

    public LinearLayout.LayoutParams getLeftImgLayoutParams() {
        return mHeadView.getLeftImgLayoutParams();
    }

    public void setLeftImage(Drawable drawable) {
        mHeadView.setLeftImage(drawable);
    }

    public void setLeftImgVisibility(int visibility) {
        mHeadView.setLeftImgVisibility(visibility);
    }

    public void setLeftLableColor(int resid) {
        mHeadView.setLeftLableColor(resid);
    }

    public void setLeftLableText(int resid) {
        mHeadView.setLeftLableText(resid);
    }

    public void setLeftLableText(String text) {
        mHeadView.setLeftLableText(text);
    }

    public String getLeftLableText() {
        return mHeadView.getLeftLableText();
    }

    public void setLeftLableLayoutParams(LinearLayout.LayoutParams layoutParams) {
        mHeadView.setLeftLableLayoutParams(layoutParams);
    }

    public void setLeftEnableClick(Boolean enable) {
        mHeadView.setLeftEnableClick(enable);
    }

    @Override
    public void setLeftOnClickListener(View.OnClickListener onClickListener) {
        mHeadView.setLeftOnClickListener(onClickListener);
    }

    /**
     * Always places the title in the centre position of the header.
     */
    @Override
    public void setTitle(String text) {
        mHeadView.setTitle(SoftHeadView.TitlePosition.CENTER, 0, text);
    }

    @Override
    public void setTitleVisibility(int visibility) {
        mHeadView.setTitleVisibility(visibility);
    }

    @Override
    public void setRightTwoVisibility(int visibility) {
        mHeadView.setRightTwoVisibility(visibility);
    }

    @Override
    public void setLeftLabelVisibility(int visibility) {
        mHeadView.setLeftLabelVisibility(visibility);
    }

    @Override
    public void setRightTwoBackground(int drawableId) {
        mHeadView.setRightTwoDrawable(drawableId);
    }

    @Override
    public void setRightTwoBackground(Drawable drawable) {
        mHeadView.setRightTwoDrawable(drawable);
    }

    public void setRightTwoLayoutParams(LinearLayout.LayoutParams layoutParams) {
        mHeadView.setRightTwoLayoutParams(layoutParams);
    }

    @Override
    public void setRightTwoEnable(boolean enabled) {
        mHeadView.setRightTwoEnable(enabled);
    }

    @Override
    public void setRightTwoLayoutClickListener(View.OnClickListener backGround) {
        mHeadView.setRightTwoLayoutClickListener(backGround);
    }

    public void setRightTwoLayoutEnable(boolean enabled) {
        mHeadView.setRightTwoLayoutEnable(enabled);
    }

    @Override
    public void setHeadBackgroudColor(int res) {
        mHeadView.setHeadBackground(res);
    }

    @Override
    public void setHeadBackgroundResource(int color) {
        mHeadView.setHeadBackgroundResource(color);
    }

    public SoftHeadView getHeadView() {
        return mHeadView;
    }

    @Override
    public void setRightTwoContent(int resid) {
        mHeadView.setRightTwoContent(resid);
    }

    @Override
    public void setRightTwoContent(String content) {
        mHeadView.setRightTwoContent(content);
    }

    @Override
    public void setRightTwoTextColor(int resid) {
        mHeadView.setRightTwoTextColor(resid);
    }

    public void setLeftThreeVisibility(int visibility) {
        mHeadView.setLeftThreeVisibility(visibility);
    }

    /**
     * Puts the subclass's layout inside the content container and replaces anything already there,
     * while the header and bars stay in place. It is inflated without a parent and given
     * MATCH_PARENT in both directions. It needs mLayoutInflater and mFyContent, both set in
     * onCreate.
     */
    @Override
    public void setContentView(int layoutResID) {
        View view = mLayoutInflater.inflate(layoutResID, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mFyContent.removeAllViews();
        mFyContent.addView(view, lp);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Unlike the other two overloads, this one keeps the caller's layout params.
        mFyContent.removeAllViews();
        mFyContent.addView(view, params);
    }

    @Override
    public void setContentView(View view) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mFyContent.removeAllViews();
        mFyContent.addView(view, lp);
    }


    /**
     * The fragment in the getContendId container gets the back press first; if it returns true,
     * the activity does not go back.
     */
    @Override
    public void onBackPressedSupport() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(getContendId());
        if (fragment != null && (fragment instanceof BackPressedAvailable)) {
            boolean isConsume = ((BackPressedAvailable) fragment).onBackPressed();
            if (isConsume) {
                return;
            }
        }

        super.onBackPressedSupport();
    }

    /**
     * A null fragment is ignored. commitAllowingStateLoss lets the replace go through even after
     * state has been saved, at the cost of that change possibly being lost on restore; other
     * failures are only logged.
     */
    protected void showFragment(int containerId, Fragment fragment) {
        try {
            if (fragment == null) {
                return;
            }
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(containerId, fragment);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            LogUtil.i(getClass(), e);
        }
    }

    /**
     * Overridable root layout; any replacement must still contain the ids that onCreate and the
     * init helpers look up.
     */
    protected int getDefaultRootViewId() {
        return R.layout.layout_include_title;
    }

    protected int getContendId() {
        return R.id.linearlayout_container;
    }


    /**
     * Wired to the header's left button in onCreate; the default closes the screen.
     */
    protected void onLeftButtonClick() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onPause = false;
        // True only after onFrontToBack has cleared appOnForeground, so a plain return from
        // another screen of the app skips this block.
        if (isAppChangeStatus(true)) {
            //通知栏的通知消除
            MyAppUtil.cancelAllNotification();
            //app运行状态切换到前台
            onBackToFront();
            if (MySoftCommonDataManager.getInstance().isMainPageShowed()) {
                WzsAnalysisHttpService.pv(getApplicationContext());
                PollingUtils.startPollingService(this);

                // The gesture screen is excluded, so it cannot trigger another gesture check or a
                // user-info fetch.
                if (!(this instanceof SetGesturePwActivity)) {
                    if (LockUtil.needShowLock()) {
                        // The notification flag is consumed in both branches, so it skips the lock
                        // or the fetch for this one resume only.
                        if (AppProcessControlUtil.clickNotifiBarMoveYzsToFront) {// 从通知栏返回不需要锁
                            AppProcessControlUtil.clickNotifiBarMoveYzsToFront = false;
                        } else {
                            goToCompareGesturePw();
                        }
                    } else {
                        if (AppProcessControlUtil.clickNotifiBarMoveYzsToFront) {// 从通知栏返回不需要锁
                            AppProcessControlUtil.clickNotifiBarMoveYzsToFront = false;
                        } else if (AppProcessControlUtil.isSchemeJump()) {
                            AppProcessControlUtil.jumpByScheme();
                        } else {
                            // The address setting is snapshotted right before the fetch so
                            // afterGetUserInfo can spot a change made on the server meanwhile.
                            lastAddressEnable = AddressUtil.enableAddress();
                            GetUserInfoService.getUserInfo(this, mHandler);
                        }
                    }
                }
            }
        }

        // Visibility is false only after onPause, so onHideToVisible runs on each later resume but
        // not on the first.
        if (!isActivityVisible()) {
            onHideToVisible();
        }
        setActivityVisible(true);
        appOnForeground = true;
        LockUtil.setControlEnableLock(true);
        startWatchShake();
    }

    /**
     * Hook for subclasses, called on resume after the screen was paused.
     */
    protected void onHideToVisible() {
    }

    /**
     * 是否显示活动配置页面
     */
    protected boolean isNeedShowActivityConfigPrompt() {
        // The cached JSON file replaces activityConfigBean; a missing file keeps the previous
        // bean, and a parse error is logged and keeps it as well. The config counts as effective
        // when all of these hold: the start time has passed, the deadline is unset (0 or less) or
        // not yet reached, the user and activity ids are non-empty, a live top activity exists
        // that is not the gesture screen, and the main page has been shown. It also sets
        // activityConfigCacheId, which showActivityConfigPrompt uses afterwards.
        String activityId = "";
        String userId = StringUtils.getNoneNullString((String) SpfUtil.getValue("wzs_user_id", ""));
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        try {
            byte[] bytes = FileUtil.readFileFromStorage(this, "activityconfig/activity-config.json");
            if (bytes != null && bytes.length > 0) {
                JSONObject json = new JSONObject(new String(bytes, "utf-8"));
                activityConfigBean = CommonHttpService.parseActivityConfig(json);
                activityId = StringUtils.getNoneNullString(activityConfigBean.activityId);
            }
        } catch (Exception ex) {
            LogUtil.i(getClass(), ex);
        }
        // Worked example: active_time 1000, deadLine 0 and now 5000 pass the time checks, because
        // a deadline of 0 means no end.
        boolean isActivityConfigEffective =
                System.currentTimeMillis() >= activityConfigBean.active_time &&
                        (activityConfigBean.deadLine <= 0 || System.currentTimeMillis() < activityConfigBean.deadLine) &&
                        !TextUtils.isEmpty(userId) &&
                        !TextUtils.isEmpty(activityId) &&
                        activity != null &&
                        !activity.isFinishing() &&
                        MySoftCommonDataManager.getInstance().isMainPageShowed() &&
                        !(activity instanceof SetGesturePwActivity);
        activityConfigCacheId = userId + activityId;
        // 未展示过且图片已缓存时才展示
        if (!((boolean) SpfUtil.getValue(activityConfigCacheId, false))
                && FileUtil.isFileCachedInDisk(activityConfigBean.picUrl)) {
            return isActivityConfigEffective;
        }
        return false;
    }

    protected AlertDialog activityConfigPrompt;

    /**
     * Must follow isNeedShowActivityConfigPrompt, because it shows the bean and cache id that the
     * check left behind. The dialog is built on the top activity and replaces any showing copy.
     */
    protected void showActivityConfigPrompt() {
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        if (activityConfigPrompt != null) {
            if (activityConfigPrompt.isShowing()) {
                activityConfigPrompt.dismiss();
            }
        }

        activityConfigPrompt = new AlertDialog.Builder(activity, cn.com.fidolibrary.R.style.MyDialogStyle).create();
        activityConfigPrompt.show();
        activityConfigPrompt.getWindow().setContentView(R.layout.view_activity_config_prompt);

        RelativeLayout rootView = activityConfigPrompt.findViewById(R.id.rootView);
        ViewGroup.LayoutParams rootLayoutParam = rootView.getLayoutParams();
        // The width leaves 30dp on each side, and the root adds 80dp below a picture of aspect
        // 1.23. For example, a 1080px screen at density 3 gives width 1080-180 = 900, a picture
        // height of 1107, and a root height of 1107+240 = 1347.
        rootLayoutParam.width = DensityUtils.screenWidth - 2 * DensityUtils.dip2px(30);
        rootLayoutParam.height = ((int) (rootLayoutParam.width * 1.23)) + DensityUtils.dip2px(80);
        rootView.setLayoutParams(rootLayoutParam);

        ImageView pic = activityConfigPrompt.findViewById(R.id.pic);
        RelativeLayout.LayoutParams imgParam = (RelativeLayout.LayoutParams) pic.getLayoutParams();
        imgParam.width = DensityUtils.screenWidth - 2 * DensityUtils.dip2px(30);
        imgParam.height = ((int) (rootLayoutParam.width * 1.23));
        pic.setLayoutParams(imgParam);
        MyAppUtil.displayImageView(R.drawable.img_placeholder_top_radius, R.drawable.img_placeholder_top_radius, pic,
                activityConfigBean.picUrl, 0, false);

        // Copied to a final local so the click uses the config that was shown, even if a later
        // check replaces activityConfigBean; activityConfigCacheId is still read from the field at
        // click time.
        final CommonHttpService.ActivityConfigBean configBean = activityConfigBean;
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", activityConfigCacheId);
                    jsonObject.put("title", configBean.description);
                    AnalysisUtil.eventTriggered("20000_99_01", AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObject);
                }catch (Exception e){

                }
                // Marking the prompt shown before navigating means a tap counts as seen even if
                // the page then fails to open. The picture, the close button and the cancel path
                // all mark it shown, so it appears once per user and activity.
                SpfUtil.setValue(activityConfigCacheId, true);
                activityConfigPrompt.dismiss();

                if (!TextUtils.isEmpty(configBean.openUrl)) {
                    // Fills the shared ShareBean so the opened page can share this activity,
                    // unless sharing is limited; this overwrites whatever the bean held before.
                    if (configBean.shareType != ShareType.LIMIT.value()) {
                        ShareBean shareBean = MySoftDataManager.getInstance().getShareBean();
                        shareBean.setLogoUrl(StringUtils.getNoneNullString(configBean.picUrl));
                        shareBean.setTitle(StringUtils.getNoneNullString(configBean.title));
                        shareBean.setContent(StringUtils.getNoneNullString(configBean.description));
                        shareBean.setUrl(StringUtils.getNoneNullString(configBean.openUrl));
                    }

                    JumpParam param = new JumpParam(SoftBaseActivity.this, configBean.openUrl);
                    param.setShareType(configBean.shareType);
                    WebAppActivity.jumpToWebPage(param);
                }

                // Runs on mHandler 500 ms after the web page has been started.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        AppProcessControlUtil.callUpgradeInterface();
                    }
                }, 500);
            }
        });

        ImageView activityConfigPromptCancel = activityConfigPrompt.findViewById(com.dravanix.yunwuguan.R.id.btn_close);
        // Half the spare width beside a 100px button, in px, converted to dp for enlargeClickRect
        // along with 50 above. For example, 1080px at density 3 gives (1080-180-100)/2 = 400px.
        float xOffset = (DensityUtils.screenWidth - 2 * DensityUtils.dip2px(30) - 100) / 2;
        ViewUtil.enlargeClickRect(activityConfigPromptCancel, (int) DensityUtils.px2dip(xOffset), 50, (int) DensityUtils.px2dip(xOffset), 0);
        activityConfigPromptCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpfUtil.setValue(activityConfigCacheId, true);
                // dismiss does not fire the OnCancelListener below, so the upgrade check runs only
                // once on this path.
                activityConfigPrompt.dismiss();
                AppProcessControlUtil.callUpgradeInterface();
            }
        });

        activityConfigPrompt.setCanceledOnTouchOutside(true);
        // Back or an outside touch cancels the dialog, and that path also marks it shown and
        // starts the upgrade check.
        activityConfigPrompt.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SpfUtil.setValue(activityConfigCacheId, true);
                AppProcessControlUtil.callUpgradeInterface();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops shake detection and marks the screen hidden, so the shake observer ignores events
        // and the next onResume calls onHideToVisible.
        stopWatchShake();
        setActivityVisible(false);
        onPause = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        LogUtil.i(getClass(), "onActivityResult...");

        // The QQ share result is handed over first, whatever the request code.
        QQShareHandler.BaseUiListener qqBaseListener = MySoftDataManager.getInstance().getBaseUiListener();
        if (qqBaseListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqBaseListener);
        }

        if (resultCode == Activity.RESULT_OK) {
            // Only OK results continue the flows: the gesture-setup request fetches the config,
            // and gesture verification snapshots the address setting and fetches user info. A
            // scheme unlock jumps only if the jump is still pending, and privacy acceptance calls
            // the hook.
            if (requestCode == AppProcessControlUtil.GET_ACTIVITY_CONFIG_REQUEST_CODE) {
                //开通手势密码
                CommonHttpService.getActivityConfig(this);
            } else if (requestCode == AppProcessControlUtil.GET_USER_INFO_CODE) {
                //手势验证
                lastAddressEnable = AddressUtil.enableAddress();
                GetUserInfoService.getUserInfo(this, mHandler);
            } else if (requestCode == AppProcessControlUtil.JUMP_BY_SCHEME_CODE) {
                // 解锁并且是js跳转
                if (AppProcessControlUtil.isSchemeJump()) {
                    AppProcessControlUtil.jumpByScheme();
                }
            } else if (requestCode == PRIVACY_POLICY) {
                onBottomOkCallBack();
            }
        }

        // The shake panel sees every result, OK or not.
        if (shakeFeedBackPanel != null) {
            shakeFeedBackPanel.onActivityResult(requestCode, resultCode, data);
        }

        // 此处用来处理选人
        if (requestCode == CHHelper.REQUEST_CODE_CHOOSE_CONTACT) {
            // Without a listener, the method returns here and super.onActivityResult is not called
            // for the contact-chooser request.
            if (CHHelper.getCHListener() == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {// 选人完成
                CHHelper.getCHListener().onFinish();
            } else {// 选人取消
                CHHelper.getCHListener().onCancel();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Screen hooks; only the screen-off one has an effect: it moves the app to the background
     * state.
     */
    public void onScreenOn() {//点亮屏幕
        LogUtil.i(getClass(), "屏幕点亮广播...ACTION_SCREEN_ON");
    }

    public void onScreenOff() { //关闭屏幕
        LogUtil.i(getClass(), "屏幕关闭广播...ACTION_SCREEN_OFF");

        onFrontToBack();
    }

    public void onUserPresent() {  //解锁
        LogUtil.i(getClass(), "屏幕解锁广播...ACTION_USER_PRESENT");
    }

    /**
     * Only compares and does not update appOnForeground. For example, appOnForeground false with
     * foreground true returns true; equal values return false.
     */
    public boolean isAppChangeStatus(boolean foreground) {
        if (!appOnForeground && foreground) {
            LogUtil.i(getClass(), "后台切换到前台");
            return true;
        } else if (appOnForeground && !foreground) {
            LogUtil.i(getClass(), "前台切换到后台");
            return true;
        }
        return false;
    }

    /**
     * 从后台切回到前台，主要用于启动轮询服务
     */
    public void onBackToFront() {
        LogUtil.i(getClass(), "onBackToFront...");
        if (MySoftCommonDataManager.getInstance().isMainPageShowed()) {
            // Workbench polling restarts only once the main page has been shown.
            PollingUtils.startWorkBenchPollingService(this);
        }
    }

    /**
     * 从前台切换到后台
     */
    public void onFrontToBack() {
        LogUtil.i(getClass(), "onFrontToBack...");
        // Clearing the flag is what makes the next onResume run the lock and user-info flow. The
        // gesture time point is stored only while lock control is enabled, which onResume turns
        // back on.
        appOnForeground = false;
        AnalysisUtil.eventReport();
        if (MySoftCommonDataManager.getInstance().isMainPageShowed()) {
            if (LockUtil.isControlEnableLock()) {
                LockUtil.setGestureTimePoint();
            }
            PollingUtils.stopPollingService(this);
            PollingUtils.stopWorkBenchPollingService(this);
        }
    }

    @Override
    public Resources getResources() {
        // Every call resets the configuration to defaults before returning, so values such as font
        // scale come from the defaults rather than the system setting; any exception leaves the
        // resources unchanged.
        Resources res = super.getResources();
        try {
            Configuration config = new Configuration();
            config.setToDefaults();
            res.updateConfiguration(config, res.getDisplayMetrics());
        } catch (Exception e) {
        }
        return res;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * 用于Activity具体实现
     */
    protected void initResource() {

    }

    /**
     * Called near the end of onCreate, before the immersion bar is set up; subclasses set their
     * content here.
     */
    protected abstract void onCreateView(Bundle savedInstanceState);

    /**
     * Receives every message MyHandler handles, after the base cases, except the failure codes
     * that trigger a logout prompt.
     */
    public abstract void handleMessage(Message msg);

    public boolean appOnForeground() {
        return appOnForeground;
    }

    public boolean isOnPause() {
        return onPause;
    }

    /**
     * Called when the privacy page returns RESULT_OK under the PRIVACY_POLICY request code.
     */
    public void onBottomOkCallBack() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        // Only the top activity reacts, so a single change is not handled once per activity in the
        // stack. Either a change against the last system language or against the current app
        // language switches the language. Only a system-language change restarts the app at
        // SplashActivity.
        if (activity == this) {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = newConfig.getLocales().get(0);
            } else {
                locale = newConfig.locale;
            }

            LogUtil.i(getClass(), "new lang:" + locale.getLanguage() + " current app lang:" + MultiLangUtil.getCurrentAppLocale().getLanguage());
            boolean bSystemChange = !locale.getLanguage().equals(MultiLangUtil.getLastSystemLocale().getLanguage());
            boolean bAppChange = !locale.getLanguage().equals(MultiLangUtil.getCurrentAppLocale().getLanguage());
            if (bSystemChange || bAppChange) {
                MultiLangUtil.switchLang(getBaseContext());
            }
            if (bSystemChange) {
                MultiLangUtil.appRestart(this, SplashActivity.class);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the app's chosen language before the activity uses it.
        super.attachBaseContext(MultiLangUtil.switchLang(newBase));
    }
}
