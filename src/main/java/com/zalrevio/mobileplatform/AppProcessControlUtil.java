/*
 * Static helpers that steer the app's screens when a notification or link opens it. They check
 * whether activities exist or are in front, bring the app forward or launch it fresh, route
 * through the gesture password check, and open web pages from a stored scheme or launch config.
 * Most decisions read the top activity from MyActivityManager, flags on the MySoftDataManager
 * singleton, or values stored through SpfUtil. scheme and launchConfig are public static slots:
 * jumpByScheme and the task posted by jumpBySplashLookDetail each use theirs once and then clear
 * it. dealNotificationMessageClicked is the entry point that ties the checks together.
 */
package com.zalrevio.mobileplatform;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.zalrevio.common.util.DateFormatUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.im.entity.ImPushMsg;
import com.zalrevio.mobileplatform.mine.SetGesturePwActivity;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.share.util.ShareBean;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.splash.LaunchConfig;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.util.ContentUrl;
import com.zalrevio.util.SchemeUtil;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App进程或者界面控制工具类
 */
public class AppProcessControlUtil {

    /**
     * log标志位
     */
    private static final String TAG = AppProcessControlUtil.class.getSimpleName();
    /**
     * 获取当前活动的配置
     */
    public static final int GET_ACTIVITY_CONFIG_REQUEST_CODE = 1537;
    /**
     * Request code used when loginedAndCheckGesturePw starts the gesture password screen for a
     * result.
     */
    public static final int LOGINED_AND_CHECK_GESTURE_PW_CODE = 1538;
    public static final int GET_USER_INFO_CODE = 1539;

    public static final int JUMP_BY_SCHEME_CODE = 1540;

    public static boolean clickNotifiBarMoveYzsToFront;

    /**
     * Pending launch config, read and cleared by the task posted in jumpBySplashLookDetail.
     */
    public static LaunchConfig launchConfig;


    /**
     * 判断App是否处于前台
     */
    public static boolean isAppOnForeground() {
        // Assumes the top activity is a SoftBaseActivity, since the cast fails for any other type.
        // Returns false when no activity is tracked.
        SoftBaseActivity activity = (SoftBaseActivity) MyActivityManager.getActivityManager().getTopActivity();
        if (activity != null) {
            return activity.appOnForeground();
        }
        return false;
    }

    /**
     * 判断App是否正在运行
     */
    public static boolean isAppRunning() {
        Stack<Activity> activityStack = MyActivityManager.getActivityManager().getActivities();
        // Running here means at least one activity is tracked on the stack.
        return !(activityStack == null || activityStack.isEmpty());
    }

    /**
     * 模拟点击桌面图标启动App
     */
    public static void launchAppAsClickDesktopIcon(Context context) {
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The splash screen is named by string and started with a launcher MAIN intent.
            // NEW_TASK is needed because context may not be an activity.
            ComponentName cn = new ComponentName(context.getPackageName(), "com.zalrevio.mobileplatform.activity.SplashActivity");
            intent.setComponent(cn);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        }

    }

    /**
     * 是否登录成功过
     */
    public static boolean isLoginSuccessLast() {
        // Stored flag; false when it was never written.
        return (boolean) SpfUtil.getValue("loginSucessLastTime", false);
    }

    public static void setLoginSuccessLast(boolean value){
        SpfUtil.setValue("loginSucessLastTime", value);
    }

    /**
     * 钉一家回到前台
     */
    public static void moveYzsToFront(Context context) {
        // Does nothing when no activity is tracked.
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        if (context != null&&activity != null) {
            try {
                Intent intent = new Intent();
                // After a past login, activities above MainActivity are popped one by one until it
                // is on top or the stack is empty, and MainActivity becomes the target.
                if (isLoginSuccessLast()) {
                    intent.setComponent(new ComponentName(context, MainActivity.class));
                    while (activity != null && !(activity instanceof MainActivity)) {
                        MyActivityManager.getActivityManager().popActivity(activity);
                        activity = MyActivityManager.getActivityManager().getTopActivity();
                    }
                } else {
                    // Otherwise the top activity's class is looked up by name and relaunched. A
                    // lookup failure is only logged, and nothing is started.
                    intent.setComponent(new ComponentName(context, Class.forName(activity.getLocalClassName())));
                }
                // CLEAR_TOP brings an existing instance of the target forward and finishes the
                // activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    public static boolean isGesturePwActivityOnTopAndCompare() {
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        if (activity != null) {
            // True only when the gesture screen is on top with tag 5, the same value
            // loginedAndCheckGesturePw passes as draw_gesture_pw.
            if (activity instanceof SetGesturePwActivity && SetGesturePwActivity.DIRECTION_TAG == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * This accessor and the next five only forward to flags kept on the MySoftDataManager
     * singleton.
     */
    public static boolean isClickXiaoMiNotifiBar() {
        return MySoftDataManager.getInstance().isClickXiaoMiNotifiBar();
    }

    public static void setClickXiaoMiNotifiBar(boolean clickXiaoMiNotifiBar) {
        MySoftDataManager.getInstance().setClickXiaoMiNotifiBar(clickXiaoMiNotifiBar);
    }

    public static boolean isClickImNotifiBar() {
       return MySoftDataManager.getInstance().isClickImNotifiBar();
    }

    public static void setClickImNotifiBar(boolean clickImNotifiBar) {
        MySoftDataManager.getInstance().setClickImNotifiBar(clickImNotifiBar);
    }

    public static boolean isAppStartAlreadyCallUpgrade() {
        return MySoftDataManager.getInstance().isAppStartAlreadyCallUpgrade();
    }

    public static void setAppStartAlreadyCallUpgrade(boolean appStartAlreadyCallUpgrade) {
        MySoftDataManager.getInstance().setAppStartAlreadyCallUpgrade(appStartAlreadyCallUpgrade);
    }

    public static void callUpgradeInterface() {
        SoftBaseActivity activity = (SoftBaseActivity) MyActivityManager.getActivityManager().getTopActivity();
        // Two paths. Once an upgrade call has succeeded in this run, a new call is made only when
        // the stored time falls on a different day than now. Otherwise the call is made at once.
        if(MySoftDataManager.getInstance().isAppStartAlreadyCallUpgrade()) {
            // 已检查过升级时，同一天内不再检查
            if (DateFormatUtil.compareTimeAToBOnDay(getUpgradeStatus(), System.currentTimeMillis()) != DateFormatUtil.TimeCompare.EQUAL) {
                if (activity != null && activity.getHandler() != null) {
                    // Requires the top activity to have a handler, which is passed to the request.
                    // The flag and timestamp are stored only when upgrade returns true, so a
                    // failed call is tried again next time.
                    boolean result = SettingV3HttpService.upgrade(activity, activity.getHandler(), 0);
                    if(result){
                        setAppStartAlreadyCallUpgrade(true);
                        setUpgradeStatus();
                    }
                }
            }
        }else{
            if (activity != null && activity.getHandler() != null) {
                boolean result = SettingV3HttpService.upgrade(activity, activity.getHandler(), 0);
                if(result){
                    setAppStartAlreadyCallUpgrade(true);
                    setUpgradeStatus();
                }
            }
        }
    }

    public static void setUpgradeStatus(){
        // Saves the current time in milliseconds as the moment of the last successful upgrade
        // call.
        SpfUtil.setValue("upgrade_status", System.currentTimeMillis());
    }

    public static long getUpgradeStatus() {
       // Returns -1 when no upgrade call has been recorded yet.
       return (long) SpfUtil.getValue("upgrade_status", -1L);
    }

    public static void sendShowActivityConfigMessage() {
        SoftBaseActivity activity = (SoftBaseActivity) MyActivityManager.getActivityManager().getTopActivity();
        if (activity!=null&&activity.getHandler()!=null) {
            // Only posts message 147 to the top activity's handler; what it triggers is up to that
            // handler.
            activity.getHandler().sendEmptyMessage(147);
        }
    }

    public static boolean isLockNeedShowNoDelay() {
        // True only when a context is set, the gesture lock is on, and the stored gesture cipher
        // is non-empty.
        if(MySoftDataManager.getInstance().getContext() != null) {
            boolean gesturePwOpenState = LockUtil.getGesturePwOpenState();
            if (gesturePwOpenState && !TextUtils.isEmpty(LockUtil.getGesturePwCypher())) {
                return true;
            } else {
                return false;
            }
        }else{
            return false;
        }
    }

    public static void loginedAndCheckGesturePw(){
        Activity activity = MyActivityManager.getActivityManager().getTopActivity();
        if(activity != null) {
            // The extra draw_gesture_pw = 5 is the value isGesturePwActivityOnTopAndCompare checks
            // for. SINGLE_TOP avoids a second copy when the screen is already on top.
            Intent intent = new Intent(activity, SetGesturePwActivity.class);
            intent.putExtra("draw_gesture_pw", 5);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(intent, LOGINED_AND_CHECK_GESTURE_PW_CODE);
        }
    }

    /**
     * Either asks for the gesture password first or tells the main page to relocate right away.
     */
    public static void messageLocateAndThrough(Context context ,boolean isGesturePwNeedShow){
        if(isGesturePwNeedShow){
            AppProcessControlUtil.loginedAndCheckGesturePw();
        }else{
            AppProcessControlUtil.notifyMainPageLocationChange(context);
        }
    }

    public static void notifyMainPageLocationChange(Context context) {
        if(context != null) {
            // Observers registered on MAIN_PAGE_LOCATION_CHANGE through the content resolver are
            // told of the change.
            context.getContentResolver().notifyChange(ContentUrl.MAIN_PAGE_LOCATION_CHANGE, null);
        }
    }

    public static boolean isGesturePwNeedShowByClickNotificationBar(){
        return isGesturePwActivityOnTopAndCompare() || LockUtil.needShowLock();
    }

    /**
     * Pulls sn from the push message's JSON content and stores it. When parsing fails, an empty
     * string is stored and replaces any earlier value.
     */
    public static void initSn(MiPushMessage message){
        String sn = "";
        try {
            JSONObject jsonObject = new JSONObject(message.getContent());
            sn = StringUtils.optString(jsonObject, "sn");
            sn = StringUtils.getNoneNullString(sn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MySoftDataManager.getInstance().setSn(sn);
    }

    public static ImPushMsg getImPushMsg(){
        return MySoftDataManager.getInstance().getImPushMsg();
    }

    public static void setImPushMsg(ImPushMsg value){
        MySoftDataManager.getInstance().setImPushMsg(value);
    }

    /**
     * 检测App的生命周期，进行处理
     */
    public static void dealNotificationMessageClicked(Context context) {
        if(context != null) {
            if (AppProcessControlUtil.isAppRunning()) {
                // Computed before moveYzsToFront, because that call may pop activities and so
                // change which one is on top.
                Boolean isGesturePwNeedShow = AppProcessControlUtil.isGesturePwNeedShowByClickNotificationBar();
                AppProcessControlUtil.moveYzsToFront(context);
                // Routing happens only after a past login; otherwise the only step is bringing the
                // app forward.
                if (AppProcessControlUtil.isLoginSuccessLast()) {
                    AppProcessControlUtil.messageLocateAndThrough(context, isGesturePwNeedShow);
                }
            } else {
                // With no tracked activities, the app is started as if from the home screen icon.
                AppProcessControlUtil.launchAppAsClickDesktopIcon(context);
            }
        }
    }

    public static SchemeUtil.Scheme scheme;

    public static SchemeUtil.Scheme getScheme() {
        return scheme;
    }

    public static void setScheme(SchemeUtil.Scheme scheme) {
        AppProcessControlUtil.scheme = scheme;
    }

    public static boolean isSchemeJump() {
        // A scheme counts as a jump only when it is set and its type is not DEFAULT.
        return scheme != null && scheme.type != SchemeUtil.Type.DEFAULT;
    }

    public static void jumpByScheme() {
        // Expects a scheme to be set, since it is read without a null check.
        SchemeUtil.Scheme scheme = getScheme();
        Uri uri = scheme.uri;
        // A web page opens only for LINK schemes that have a non-empty url query parameter and a
        // top activity to start from.
        if (uri != null && scheme.type == SchemeUtil.Type.LINK) {
            String url = uri.getQueryParameter("url");
            Activity activity = MyActivityManager.getActivityManager().getTopActivity();
            if (!TextUtils.isEmpty(url) && activity != null) {
                WebAppActivity.jumpToWebPage(new JumpParam(activity, url));
            }
        }
        // Cleared in every case, so the same scheme is never acted on twice.
        setScheme(null);
    }

    public static void jumpBySplashLookDetail(Handler handler, boolean islookDetail) {
        // Waits 200 ms when the detail was chosen; otherwise the task is posted with no delay.
        int delay = 0;
        if (islookDetail) {
            delay = 200;
        }
        if (handler != null) {
            handler.postDelayed(() -> {
                Activity activity = MyActivityManager.getActivityManager().getTopActivity();
                if (activity != null) {
                    // Runs when the post fires, so it reads whatever config is set then. With no
                    // activity or no config it does nothing, and the config is kept.
                    if (launchConfig == null) {
                        return;
                    }
                    JumpParam jumpParam;
                    int shareType = ShareType.LIMIT.value();
                    String url;
                    // Tenant configs supply only a URL and keep the LIMIT share type; other
                    // configs also supply the share type.
                    if (launchConfig.from() == LaunchConfig.ConfigFrom.TENANT) {
                        url = launchConfig.getTenantConfig().getOpen_url();
                    } else {
                        url = launchConfig.getYzsConfig().getOpen_url();
                        shareType = launchConfig.getYzsConfig().getShare_type();
                        if (shareType != ShareType.LIMIT.value()) {
                            // For a sharable page, the shared ShareBean is filled from the config,
                            // with nulls turned into non-null strings.
                            ShareBean shareBean = MySoftDataManager.getInstance().getShareBean();
                            shareBean.setLogoUrl(StringUtils.getNoneNullString(launchConfig.getYzsConfig().getPic_url()));
                            shareBean.setTitle(StringUtils.getNoneNullString(launchConfig.getYzsConfig().getTitle()));
                            shareBean.setContent(StringUtils.getNoneNullString(launchConfig.getYzsConfig().getDescription()));
                            shareBean.setUrl(StringUtils.getNoneNullString(launchConfig.getYzsConfig().getOpen_url()));
                        }
                    }
                    jumpParam = new JumpParam(activity, url);
                    jumpParam.setShareType(shareType);
                    WebAppActivity.jumpToWebPage(jumpParam);
                    // Cleared after the jump, so a config opens at most once.
                    launchConfig = null;
                }
            }, delay);
        }
    }
}
