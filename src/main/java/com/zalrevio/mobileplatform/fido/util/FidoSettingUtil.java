/*
 * Static helpers for FIDO fingerprint and gesture settings. They work out which verification modes
 * the device offers and keep per-user choices through SpfUtil. They also wrap the register,
 * authenticate and deregister calls, which are sent through FidoHttpService.fidoApiSync. Every
 * cache key ends with the current wzs user id, so stored choices belong to whoever is logged in.
 * checkPolicy chains an authReq probe with the FIDO SDK's policy check and blocks its thread on a
 * private Looper until the SDK answers. The remaining helpers show an error dialog, schedule the
 * gesture-lock alarm and configure the gesture pattern UI.
 */
package com.zalrevio.mobileplatform.fido.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import cn.com.dalrevex.fido.FidoSDK;
import cn.com.dalrevex.fido.bean.uafclient.UAFMessage;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.ui.pattern.PatternParameters;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.fido.entity.FidoSetting;
import com.zalrevio.mobileplatform.fido.entity.StatusTag;
import com.zalrevio.mobileplatform.fido.entity.UserVerify;
import com.zalrevio.util.OSUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MySoftPop;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.MFido.FidoApi;
import org.apache.cordova.MFido.FidoHttpService;
import org.json.JSONException;
import org.json.JSONObject;

public class FidoSettingUtil {
    public static final String TAG = "FidoSettingUtil";

    /**
     * Sentinel meaning no gesture-lock time is stored; startGestureLockCountDowService schedules
     * nothing when it reads this value.
     */
    public static final long INVALID_TIME = -1;

    public static final int GET_SETTING_FINISH = 0x1;

    /**
     * 闹铃轮询触发间隔
     */
    public static final long POLLING_INTERVAL = 5 * 60 * 1000;

    /**
     * Fixed request code for the gesture-lock PendingIntent; because the same intent is reused
     * with FLAG_UPDATE_CURRENT, each new AlarmManager.set replaces the previous alarm instead of
     * adding a second one.
     */
    public static final int GESTURE_LOCK_COUNT_DOWN = 0x3758;

    /**
     * When no id is stored this returns an empty string, and every per-user key below then ends
     * right after its prefix.
     */
    public static String currentWzsUserId() {
        return (String) SpfUtil.getValue("wzs_user_id", "");
    }

    /**
     * 将身份认证方式转换成文字描述
     *
     * @param userVerification {{@link UserVerify}}
     * @return 对应的字符串资源 id，无对应描述时返回 0
     */
    public static int userVerificationToLabelResId(int userVerification) {
        // The match is exact, so NONE and any unknown or combined code fall through to 0; callers
        // must treat 0 as "no label".
        if (UserVerify.FINGERPRINT.value() == userVerification) {
            return R.string.fido_fingerprint_pw;
        } else if (UserVerify.GESTURE.value() == userVerification) {
            return R.string.fido_gesture_pw;
        }
        return 0;
    }

    /**
     * 获取设备支持的身份验证方式
     *
     * @return {{@link UserVerify}}
     */
    public static ArrayList<Integer> deviceSupportAuthWays() {
        // Fingerprint, when present, comes first and gesture is always appended, so the list holds
        // one or two codes and is never empty.
        ArrayList<Integer> arrayList = new ArrayList<>();
        Context context = MySoftDataManager.getInstance().getContext();
        // Without a context the hardware check is skipped and only gesture is reported.
        if (context != null) {
            if (FingerprintManagerCompat.from(context).isHardwareDetected()) {
                arrayList.add(UserVerify.FINGERPRINT.value());
            }
        }
        arrayList.add(UserVerify.GESTURE.value());

        return arrayList;
    }

    /**
     * 初始化设备支持的支付方式排序列表
     *
     * @return list{@link FidoSetting}
     */
    public static ArrayList<FidoSetting> initSupportAuthList() {
        ArrayList<Integer> arrayList = deviceSupportAuthWays();
        ArrayList<FidoSetting> settingArrayList = new ArrayList<>();
        // Read once before the loop: the mode the user last stored as default, or NONE.
        int localAuth = getLocalUserVerify();
        for (int i = 0; i < arrayList.size(); i++) {
            int userVerify = arrayList.get(i);
            FidoSetting fidoSetting = new FidoSetting();
            fidoSetting.setUserVerification(userVerify);
            fidoSetting.setLabelResId(userVerificationToLabelResId(userVerify));
            // Every entry is marked supported because the list already came from the device check;
            // the server policy from checkPolicy is not consulted here.
            fidoSetting.setSupport(StatusTag.ONE.ordinal());
            fidoSetting.setOpen(getLocalUserVerifyOpenStatus(fidoSetting.getUserVerification()));
            //设置默认值
            if (localAuth != UserVerify.NONE.value() && localAuth == fidoSetting.getUserVerification() && fidoSetting.isOpen() == StatusTag.ONE.ordinal()) {
                // A mode is default only if it equals the stored choice and its own open flag is
                // ONE. For example, stored FINGERPRINT with fingerprint closed leaves every entry
                // non-default. The NONE guard keeps a stored 0 from matching.
                fidoSetting.setDefault(StatusTag.ONE.ordinal());
            } else {
                fidoSetting.setDefault(StatusTag.ZERO.ordinal());
            }
            settingArrayList.add(fidoSetting);
        }

        return settingArrayList;
    }

    /**
     * 向服务端发送第一次注册请求
     */
    public static JSONObject regReq(final int userVerify) {
        Context context = MySoftDataManager.getInstance().getContext();
        //判断用户是否设置按锁屏密码
        if (!OSUtil.isKeyguardSecure(context)) {
            // The local screen-lock failure skips the network call and returns an object shaped
            // like a server reply, with statusCode -100035, so callers handle it the same way.
            JSONObject errorObject = new JSONObject();
            try {
                errorObject.put("statusCode", -100035);
                errorObject.put("description", context.getString(R.string.fido_no_keyguard_secure));
            } catch (Exception e) {
            }
            return errorObject;
        }
        JSONObject object = new JSONObject();
        try {
            // userName comes from the stored ERP user code, with an empty-string default.
            object.put("userName", SpfUtil.getValue("erp_user_code", ""));
            object.put("userverification", userVerify);
            object.put("deviceID", DeviceUtil.getDeviceIdWithMD5());
            // Gesture requests carry authType "transaction"; authReq and deregReq add the same
            // tag, so all gesture calls send matching parameters.
            if (userVerify == UserVerify.GESTURE.value()) {
                object.put("authType", "transaction");
            }
        } catch (Exception e) {
        }
        // Returns whatever fidoApiSync returns; callers read its statusCode.
        return FidoHttpService.INSTANCE.fidoApiSync(FidoApi.regReq.value(), object);
    }

    /**
     * 向服务端发送注册信息
     */
    public static JSONObject regResp(final String uafResponse) {
        JSONObject object = new JSONObject();
        try {
            // The SDK response is passed through getNoneNullString before it goes to the regResp
            // endpoint.
            object.put("uafResponse", StringUtils.getNoneNullString(uafResponse));
        } catch (Exception e) {
        }
        return FidoHttpService.INSTANCE.fidoApiSync(FidoApi.regResp.value(), object);
    }

    /**
     * 请求认证数据
     *
     * @param checkKeyguardSecure 是否校验手机锁屏
     */
    public static JSONObject authReq(final int userVerify, boolean checkKeyguardSecure) {
        Context context = MySoftDataManager.getInstance().getContext();
        //判断用户是否设置按锁屏密码
        if (checkKeyguardSecure && !OSUtil.isKeyguardSecure(context)) {
            JSONObject errorObject = new JSONObject();
            try {
                errorObject.put("statusCode", -100035);
                errorObject.put("description", context.getString(R.string.fido_no_keyguard_secure));
            } catch (Exception e) {
            }
            return errorObject;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("userName", SpfUtil.getValue("erp_user_code", ""));
            // With NONE the userverification field is omitted, so the request is not tied to a
            // mode; checkPolicy relies on this form.
            if (userVerify != UserVerify.NONE.value()) {
                object.put("userverification", userVerify);
            }
            if (userVerify == UserVerify.GESTURE.value()) {
                object.put("authType", "transaction");
            }
            object.put("deviceID", DeviceUtil.getDeviceIdWithMD5());
        } catch (Exception e) {
        }
        return FidoHttpService.INSTANCE.fidoApiSync(FidoApi.authReq.value(), object);
    }

    /**
     * 向服务端发送认证信息
     */
    public static JSONObject authResp(final String uafResponse) {
        JSONObject object = new JSONObject();
        try {
            object.put("uafResponse", StringUtils.getNoneNullString(uafResponse));
        } catch (Exception e) {
        }
        // Same body as regResp; only the endpoint differs.
        return FidoHttpService.INSTANCE.fidoApiSync(FidoApi.authResp.value(), object);
    }

    /**
     * 取消对应的验证方式
     */
    public static JSONObject deregReq(final int userVerify) {
        // Unlike regReq, no screen-lock check is made before deregistering.
        JSONObject object = new JSONObject();
        try {
            object.put("userName", SpfUtil.getValue("erp_user_code", ""));
            object.put("userverification", userVerify);
            object.put("deviceID", DeviceUtil.getDeviceIdWithMD5());
            if (userVerify == UserVerify.GESTURE.value()) {
                object.put("authType", "transaction");
            }
        } catch (Exception e) {
        }
        return FidoHttpService.INSTANCE.fidoApiSync(FidoApi.deregReq.value(), object);
    }

    /**
     * Decodes the SDK's policy bitfield into a map from mode code to StatusTag ordinal.
     */
    private static HashMap<Integer, Integer> processCheckPolicyErrorCode(short errorCode) {
        //预设所有方式都不支持
        HashMap<Integer, Integer> statusArrayList = new HashMap<Integer, Integer>() {
            {
                // Each device-supported mode starts at ZERO, so a mode whose bits do not decode to
                // a known value stays unsupported.
                ArrayList<Integer> arrayList = FidoSettingUtil.deviceSupportAuthWays();
                for (int j = 0; j < arrayList.size(); j++) {
                    put(arrayList.get(j), StatusTag.ZERO.ordinal());
                }
            }
        };

        // 每两位表示一项状态
        for (int i = 0; i <= 16; i += 2) {
            // Takes the two-bit field at offset i, but only offsets 4 and 8 are used. Example:
            // errorCode 0x0320 gives (0x320>>4)&3 = 2, so gesture becomes ONE, and (0x320>>8)&3 =
            // 3, so fingerprint becomes ONE.
            short temp = (short) ((short) (errorCode >> i) & 3);
            if (i == 4) {
                //手势支持
                if (temp == 0) {
                    statusArrayList.put(UserVerify.GESTURE.value(), StatusTag.ZERO.ordinal());
                } else if (temp == 2) {
                    // For gesture, a field value of 1 or 3 leaves the existing entry unchanged.
                    statusArrayList.put(UserVerify.GESTURE.value(), StatusTag.ONE.ordinal());
                }
            } else if (i == 8) {
                //指纹支持
                if (temp == 0) {
                    // These puts add the fingerprint key even when deviceSupportAuthWays left it
                    // out.
                    statusArrayList.put(UserVerify.FINGERPRINT.value(), StatusTag.ZERO.ordinal());
                } else if (temp == 3) {
                    // Only 3 marks fingerprint as supported; 1 and 2 leave the existing entry
                    // unchanged.
                    statusArrayList.put(UserVerify.FINGERPRINT.value(), StatusTag.ONE.ordinal());
                }
            }
        }

        return statusArrayList;
    }

    /**
     * 检查当前支在的认证方式
     *
     * @return statusArrayList status {{@link StatusTag}}, key value {{@link UserVerify#value()}}
     */
    public static HashMap<Integer, Integer> checkPolicy(final Activity activity) {
        // A one-element array lets the Handler's anonymous class swap in the decoded map while the
        // local stays effectively final. Both modes default to ZERO.
        final HashMap[] statusArrayList = {new HashMap<Integer, Integer>() {
            {
                put(UserVerify.FINGERPRINT.value(), StatusTag.ZERO.ordinal());
                put(UserVerify.GESTURE.value(), StatusTag.ZERO.ordinal());
            }
        }};
        // Probe request with no mode and no screen-lock check. Only statusCode 1200 with a
        // non-null activity goes on; anything else returns the all-ZERO defaults (a missing code
        // reads as 0).
        JSONObject authRequestResult = authReq(UserVerify.NONE.value(), false);
        int authRequestStatusCode = authRequestResult.optInt("statusCode", 0);
        if (authRequestStatusCode != 1200 || activity == null) {
            return statusArrayList[0];
        }

        // Gives the calling thread its own Looper. Looper.prepare throws if the thread already has
        // one, so this path needs a thread without a Looper, which rules out the main thread.
        Looper.prepare();
        //此handler处理结果后退出looper，checkPolicy随即返回结果
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The Handler is bound to the Looper prepared above. A missing ERROR key reads as
                // 0, which decodes to ZERO for both modes.
                if (msg != null && msg.getData() != null) {
                    Bundle bundle = msg.getData();
                    LogUtil.i(FidoSettingUtil.TAG, "handleMessage end bundle=" + bundle.toString());
                    short error = bundle.getShort("ERROR");
                    statusArrayList[0] = processCheckPolicyErrorCode(error);
                }
                // The looper is quit even when the message has no data; without this, Looper.loop
                // below would never return.
                this.getLooper().quit();
            }
        };
        UAFMessage uafMessage = new UAFMessage();
        // The server's uafRequest from the probe goes to the SDK; if the key is absent, an empty
        // string is sent.
        uafMessage.uafProtocolMessage = authRequestResult.optString("uafRequest", "");
        FidoSDK.getInstance(activity).checkPolicy(uafMessage, handler);
        // Blocks here, dispatching messages, until handleMessage quits the looper. Only after that
        // is the possibly replaced map returned.
        Looper.loop();

        return statusArrayList[0];
    }


    /**
     * Key for the user's default mode, shared by getLocalUserVerify and setLocalUserVerify.
     */
    private static String getLocalUserVerifyCacheKey() {
        return "user_verify_" + currentWzsUserId();
    }

    /**
     * Key for one mode's open flag; for fingerprint, 0x00008002 is written as user_verify_32770_
     * followed by the user id.
     */
    private static String getLocalUserVerifyOpenStatusCacheKey(int userVerify) {
        return "user_verify_" + userVerify + "_" + currentWzsUserId();
    }

    public static int getLocalUserVerify() {
        // The cast expects an Integer to be stored; the default is NONE.
        return (int) SpfUtil.getValue(getLocalUserVerifyCacheKey(), UserVerify.NONE.value());
    }

    public static void setLocalUserVerify(int userVerify) {
        SpfUtil.setValue(getLocalUserVerifyCacheKey(), userVerify);
    }

    /**
     * 获取本地各认证方式开启状态，默认关闭
     */
    public static int getLocalUserVerifyOpenStatus(int userVerify) {
        // An unset flag reads as ZERO, meaning closed.
        return (int) SpfUtil.getValue(getLocalUserVerifyOpenStatusCacheKey(userVerify), StatusTag.ZERO.ordinal());
    }

    public static void setLocalUserVerifyOpenStatus(int userVerify, int status) {
        SpfUtil.setValue(getLocalUserVerifyOpenStatusCacheKey(userVerify), status);
    }

    /**
     * 清空本地开启状态
     */
    public static void clearLocalUserVerifyOpenStatus() {
        // Resets only the modes the device reports now, and writes ZERO instead of removing the
        // key; the stored default mode is left untouched.
        ArrayList<Integer> supportAuthWays = FidoSettingUtil.deviceSupportAuthWays();
        for (int i = 0; i < supportAuthWays.size(); i++) {
            int authWay = supportAuthWays.get(i);
            setLocalUserVerifyOpenStatus(authWay, StatusTag.ZERO.ordinal());
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Its only button reports code and msg
     * through callbackContext.success, even for errors, so the web side must check code.
     */
    public static void showFidoErrorPop(Activity activity, final CallbackContext callbackContext, final int code, final String msg) {
        MySoftPop.Config config = new MySoftPop.Config();
        config.setOutSideCancel(false);
        config.setContentStr(msg);
        config.setOneClick(() -> {
            if (callbackContext != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", code);
                    jsonObject.put("message", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(jsonObject);
            }
            return null;
        });
        MySoftPop.INSTANCE.showOneBtnDialog(activity, config);
    }

    /**
     * Per-user key holding the gesture-lock start time, compared against now in the same units as
     * POLLING_INTERVAL.
     */
    public static String getFidoGestureLockTimeCacheKey() {
        return "fido_gesture_lock_time_" + currentWzsUserId();
    }

    /**
     * 手势锁定，开启倒计时，超时即刻执行
     */
    public static void startGestureLockCountDowService(Context context, long now) {
        //存储的锁定时间
        long triggerTime = (long) SpfUtil.getValue(FidoSettingUtil.getFidoGestureLockTimeCacheKey(), FidoSettingUtil.INVALID_TIME);
        // With no stored lock time there is nothing to count down, so no alarm is set.
        if (triggerTime != FidoSettingUtil.INVALID_TIME) {
            LogUtil.i("GestureLockReceiver", "startGestureLockCountDowService...");
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, GESTURE_LOCK_COUNT_DOWN, new Intent(context, GestureLockReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            //触发间隔
            long gapTime = triggerTime == now ? POLLING_INTERVAL : now - triggerTime >= POLLING_INTERVAL ? 1000 : POLLING_INTERVAL - (now - triggerTime);
            // The delay has three cases. Lock time equal to now gives the full interval. Elapsed
            // time of at least POLLING_INTERVAL fires after 1000. Otherwise the remainder is used:
            // locked 120000 earlier gives 300000 - 120000 = 180000. RTC does not wake the device,
            // so the broadcast may come later.
            alarmMgr.set(AlarmManager.RTC, now + gapTime, alarmIntent);
        }
    }

    /**
     * Builds the pattern-lock look and hands it to FIDOUISDK.setParameters, so it must run before
     * any gesture screen that should use it.
     */
    public static void initGesture(Activity activity) {
        PatternParameters parameters = new PatternParameters();
        parameters.setActivity(activity);
        parameters.setbCircleColor(Color.parseColor("#22BBA6"));
        parameters.setHighlightColor(Color.parseColor("#22BBA6"));
        parameters.setBackgroundColor(Color.WHITE);
        parameters.setAlpha(0);
        parameters.setShowArrows(true);
        parameters.setTruePathDuration(500);
        parameters.setErrorPathDuration(500);
        // 震动设置
        parameters.setSetVibrator(50);
        parameters.setInputLength(4);
        parameters.setBreakpoint(1);
        // 圆的大小
        parameters.setSetBCircleSize(0f);
        // 手势连接线形状
        parameters.setPathMode(4);
        parameters.setThumbnailsWH(90);
        parameters.setThumbunUncheckedColor(Color.BLACK);
        parameters.setThumbuncheckedColor(Color.parseColor("#22BBA6"));
        // The drawing area spans from the top-left corner to full screen width and the height from
        // DensityUtils.getScreenHeight.
        parameters.setLocation(new int[]{0, 0, activity.getResources().getDisplayMetrics().widthPixels, DensityUtils.getScreenHeight()});
        FIDOUISDK.setParameters(parameters);
    }
}
