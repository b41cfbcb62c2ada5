/*
 * Sets up push, IM and debug tooling from the phone maker and from manifest meta-data.
 * initPushChannel stores the chosen channel in Constants.pushChannel and registers with that
 * channel. sendTokenToHx acts only after a Huawei channel is chosen and its token stored.
 * initEMOptions and updateHuanXinAppkey both take their key from imAppKey, and sdkAppKey tracks
 * the key the IM SDK holds.
 */
package com.zalrevio.mobileplatform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.TextUtils;

import com.heytap.msp.push.HeytapPushManager;
import com.huawei.hms.aaid.HmsInstanceId;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.receiver.PushCallbackImpl;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.CrashUtil;

import org.apache.cordova.DeviceInfo.DeviceInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Set-up of third-party services: the vendor push channel of this phone, the IM SDK options,
 * crash reporting after privacy consent, and debug-only checks.
 * Keys come from manifest meta-data: XIAOMI_APP_ID, XIAOMI_APP_KEY, OPPO_APP_KEY, OPPO_APP_SECRET,
 * com.huawei.hms.client.appid ("appid=..."), EASEMOB_APPKEY and EASEMOB_APPKEY_TEST.
 */
public class ThirdPartyServicesUtil {
    private static final String TAG = "ThirdPartyServicesUtil";

    /**
     * The shared application context, which initAll and initPushChannel check for null.
     */
    private static Context context() {
        return MySoftDataManager.getInstance().getContext();
    }

    /**
     * Reads a manifest meta-data string, with "" as the default.
     */
    private static String meta(String name) {
        return MyAppUtil.getMetaDataString(context(), name, "");
    }

    /**
     * Services that wait for the privacy policy to be accepted.
     */
    public static void initAll() {
        Context context = context();
        if (context != null) {
            // Only crash reporting starts here, and only once a context is set.
            CrashUtil.initCrashReport(context);
        }
    }

    /**
     * Picks the push channel by phone maker (Huawei/Honor, OPPO/OnePlus/realme, vivo, else Xiaomi),
     * records it in Constants.pushChannel and registers with that vendor's push service.
     */
    public static void initPushChannel(Activity activity) {
        // Uses the application context, so no activity is handed to the SDKs or to the thread
        // below.
        final Context context = activity == null ? context() : activity.getApplicationContext();
        if (context == null) {
            return;
        }
        // Matches lower-cased substrings, so "HONOR" and "Huawei" both pick the first branch. A
        // null or unknown maker falls to the last branch.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (maker.contains("huawei") || maker.contains("honor")) {
            Constants.pushChannel = Constants.PUSH_CHANNEL.HW.value();
            // getToken is a blocking call, so it runs on a new thread. The channel is recorded
            // before the thread starts.
            new Thread(() -> {
                try {
                    // The meta-data has the form "appid=..."; removing the prefix leaves the id.
                    String appId = meta("com.huawei.hms.client.appid").replace("appid=", "");
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    // Only a non-empty token is saved, forwarded to IM and uploaded. A failure is
                    // just logged and the channel stays HW.
                    if (!TextUtils.isEmpty(token)) {
                        SpfUtil.setValue(DeviceUtil.HW_REGISTRATION_ID, token);
                        sendTokenToHx();
                        LoginUtil.uploadDeviceToken(context, "华为推送");
                    }
                } catch (Exception e) {
                    LogUtil.i(TAG, e);
                }
            }).start();
        } else if (maker.contains("oppo") || maker.contains("oneplus") || maker.contains("realme")) {
            Constants.pushChannel = Constants.PUSH_CHANNEL.OPPO.value();
            HeytapPushManager.init(context, false);
            if (HeytapPushManager.isSupportPush(context)) {
                HeytapPushManager.register(context, meta("OPPO_APP_KEY"), meta("OPPO_APP_SECRET"), new PushCallbackImpl());
                // The id is read right after register and saved only if it is already non-empty.
                String registerId = HeytapPushManager.getRegisterID();
                if (!TextUtils.isEmpty(registerId)) {
                    SpfUtil.setValue(DeviceUtil.OPPO_REGISTRATION_ID, registerId);
                }
            }
        } else if (maker.contains("vivo")) {
            Constants.pushChannel = Constants.PUSH_CHANNEL.VIVO.value();
            try {
                final PushClient client = PushClient.getInstance(context);
                client.initialize();
                if (client.isSupport()) {
                    // The id is saved only when the callback state is 0 and the id is non-empty.
                    // It is uploaded only after the main page has been shown; before that it is
                    // just stored.
                    client.turnOnPush(state -> {
                        String regId = client.getRegId();
                        if (state == 0 && !TextUtils.isEmpty(regId)) {
                            SpfUtil.setValue(DeviceUtil.VIVO_REGISTRATION_ID, regId);
                            if (MySoftCommonDataManager.getInstance().isMainPageShowed()) {
                                LoginUtil.uploadDeviceToken(context, "VIVO推送");
                            }
                        }
                    });
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e);
            }
        } else {
            // Every maker not matched above registers with MiPush.
            Constants.pushChannel = Constants.PUSH_CHANNEL.XM.value();
            MiPushClient.registerPush(context, meta("XIAOMI_APP_ID"), meta("XIAOMI_APP_KEY"));
        }
        LogUtil.i(TAG, "推送渠道:%d", Constants.pushChannel);
    }

    /**
     * Hands the Huawei push token to the IM server, so chat messages also arrive through HMS.
     */
    public static void sendTokenToHx() {
        // Does nothing unless the Huawei channel was chosen and IM is enabled. The token comes
        // from the value saved by initPushChannel.
        if (Constants.pushChannel != Constants.PUSH_CHANNEL.HW.value() || !ImHelper.enableIM()) {
            return;
        }
        String token = (String) SpfUtil.getValue(DeviceUtil.HW_REGISTRATION_ID, "");
        if (!TextUtils.isEmpty(token)) {
            try {
                EMClient.getInstance().sendHMSPushTokenToServer(token);
            } catch (Exception e) {
                LogUtil.i(TAG, e);
            }
        }
    }

    private static String imAppKey() {
        // Non-production modes prefer the test key and fall back to EASEMOB_APPKEY when it is
        // empty. Production always uses EASEMOB_APPKEY.
        String key = Constants.productMode == Constants.PRODUCT_MODE.PRODUCT ? "" : meta("EASEMOB_APPKEY_TEST");
        return TextUtils.isEmpty(key) ? meta("EASEMOB_APPKEY") : key;
    }

    /**
     * App key the IM SDK runs with; the SDK takes the options of its first init only.
     */
    private static String sdkAppKey;

    public static EMOptions initEMOptions() {
        EMOptions options = new EMOptions();
        options.setAppKey(imAppKey());
        return options;
    }

    /**
     * After an init: switches the IM SDK to the app key of the current server environment when
     * the environment changed since the SDK was first initialised.
     */
    public static void updateHuanXinAppkey() {
        String appKey = imAppKey();
        // The first call only records the key. Later calls switch the SDK when a different
        // non-empty key turns up.
        if (sdkAppKey == null) {
            sdkAppKey = appKey;
        } else if (!TextUtils.isEmpty(appKey) && !appKey.equals(sdkAppKey)) {
            try {
                EMClient.getInstance().changeAppkey(appKey);
                // sdkAppKey changes only after changeAppkey succeeds, so a failed switch is tried
                // again on the next call.
                sdkAppKey = appKey;
            } catch (Exception e) {
                LogUtil.i(TAG, e);
            }
        }
    }

    /**
     * Reads an Android system property by reflection. Any failure, including a missing class or
     * method, gives "".
     */
    private static String systemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Huawei/Honor phone with EMUI 8 or later ("EmotionUI_8.0.0").
     */
    public static boolean isHwEM8Later() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (!maker.contains("huawei") && !maker.contains("honor")) {
            return false;
        }
        // The first run of digits is taken as the major version, so "EmotionUI_8.0.0" gives 8,
        // which passes. No digits means false.
        Matcher m = Pattern.compile("(\\d+)").matcher(systemProperty("ro.build.version.emui"));
        return m.find() && Integer.parseInt(m.group(1)) >= 8;
    }

    /**
     * HMS Core (com.huawei.hwid) 2.5.3 or later is installed.
     */
    public static boolean isHMS253Later() {
        PackageInfo info = DeviceInfo.getPackageInfo("com.huawei.hwid");
        return info != null && info.versionCode >= 20503000;
    }

    public static void initStrictMode() {
        // Both policies only log, and they are set only when the DEVELOP_DEBUG meta-data is true.
        if (MyAppUtil.getMetaDataBoolean(context(), "DEVELOP_DEBUG", false)) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
    }

    /**
     * In IDE mode or with MEMORY_LEAK_ENABLE, logs every activity still reachable 5 s after it
     * was destroyed and a garbage collection ran.
     */
    public static void initLeakCanary(Application application) {
        if (Constants.userMode != Constants.USER_MODE.IDE
                && !MyAppUtil.getMetaDataBoolean(application, "MEMORY_LEAK_ENABLE", false)) {
            return;
        }
        // Uses a main-looper handler, so each check runs on the UI thread after the delay.
        final Handler handler = new Handler(Looper.getMainLooper());
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only a weak reference is kept, so the check does not itself hold the activity.
                // The name is copied first so it can still be logged.
                final WeakReference<Activity> ref = new WeakReference<>(activity);
                final String name = activity.getClass().getName();
                handler.postDelayed(() -> {
                    // gc is only a request, so an activity that is merely not yet collected can
                    // also be reported.
                    Runtime.getRuntime().gc();
                    if (ref.get() != null) {
                        LogUtil.i(TAG, "内存泄漏: %s 销毁后仍被引用", name);
                    }
                }, 5000);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
