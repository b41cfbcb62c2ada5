/*
 * Runs the sign-in and sign-out flow for the app and reports results to callers through Handler
 * messages. Login encrypts the credentials and device details into the request body and posts
 * them. On an OK answer, parseLoginResponse copies user_info into SpfUtil preferences, along with
 * the IM, gesture, cloud and OSS settings, and then sends LOGIN_SUCCESS; every failure path sends
 * LOGIN_FAIL. Each instance owns one progress dialog, and the back key sets cancelLogin, which
 * silences the pending callbacks. The static helpers log out, upload the push token, verify a
 * captcha or password, and route the user after login using the preferences that
 * parseLoginResponse wrote.
 */
package com.zalrevio.mobileplatform.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.UserInfoUtil;
import com.zalrevio.libturbojs.TurboAppWorker;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.CountryArea;
import com.zalrevio.mobileplatform.CountryAreaUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.contact.util.AddressUtil;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.mine.entity.LoginPageMode;
import com.zalrevio.mobileplatform.mine.util.SwitchAccountUtil;
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper;
import com.zalrevio.util.BadgeUtil;
import com.zalrevio.util.CookieUtil;
import com.zalrevio.util.OSUtil;
import com.zalrevio.util.PwVerifyUtil;
import com.zalrevio.util.UriCodecUtil;
import com.zalrevio.weizhushou.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Stack;

import org.apache.cordova.DeviceInfo.DeviceInfo;
import org.apache.cordova.YzsCamera.FileUploadUtil;
import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆公共入口
 */
public class LoginUtil {
    private static final String TAG = "LoginUtil";
    /**
     * These are the message "what" codes posted to the caller's Handler. LOGIN_FAIL always carries
     * a NewHttpUtil.BASE_RESPONSE as obj. The VERIFY_* fail codes carry one only when the server
     * answered with a non-OK body.
     */
    public static final int LOGIN_SUCCESS = 2;
    public static final int LOGIN_FAIL = 3;
    /**
     * This holds the string resource id of the dialog last requested. showLoginDialog reuses the
     * existing dialog when the same id is asked for again.
     */
    private int hintId;
    public static final int VERIFY_CAPTCHA_SUCCESS = 4;
    public static final int VERIFY_CAPTCHA_FAIL = 5;
    public static final int VERIFY_PASSWORD_SUCCESS = 6;
    public static final int VERIFY_PASSWORD_FAIL = 7;
    public static final int LOGOUT_SUCCESS = 8;
    public static final int LOGOUT_FAIL = 9;
    public static final String USER_INFO_CHANGE = "USER_INFO_CHANGE";
    /**
     * This context is used for dialogs, strings, cookies and HTTP calls. It may or may not be an
     * Activity, so dialog code checks isFinishing only when it is one.
     */
    private Context context;
    public AlertDialog progressDialog;
    /**
     * The back key handler in the login dialog sets this to true. While it is true, both Login
     * callbacks drop the server's answer and post no message.
     */
    public boolean cancelLogin = false;

    public LoginUtil(Context context) {
        this.context = context;
    }

    /**
     * An OK envelope still fails when it has no user_info object. Any exception thrown while
     * storing also ends in LOGIN_FAIL with the original response, even if some preferences were
     * already written. The success path leaves the progress dialog open.
     */
    private void parseLoginResponse(Handler handler, NewHttpUtil.BASE_RESPONSE base_response, String toAddGroupKey) {
        try {
            JSONObject jsonObject = base_response.jsonObject.optJSONObject("user_info");
            if (jsonObject != null) {
                // The avatar URL goes through UriCodecUtil.dealUrl before it is stored.
                SpfUtil.setValue("avatar", UriCodecUtil.dealUrl(StringUtils.optString(jsonObject, "avatar")));
                SpfUtil.setValue("name", StringUtils.optString(jsonObject, "name"));
                // The value -1 marks an unknown sex when the key is absent.
                SpfUtil.setValue("sex", jsonObject.optInt("sex", -1));
                SpfUtil.setValue("protected", jsonObject.optBoolean("protected"));
                SpfUtil.setValue("setting_tel_password", jsonObject.optBoolean("setting_tel_password"));
                // This defaults to true when absent, while isNewDeviceProtected reads a missing
                // key as false. A response without often_device therefore counts as a known
                // device, and the new-device check is skipped.
                SpfUtil.setValue("often_device", jsonObject.optBoolean("often_device", true));
                SpfUtil.setValue("wzs_user_id", StringUtils.optString(jsonObject, "wzs_user_id"));
                SpfUtil.setValue("user_id", StringUtils.optString(jsonObject, "id"));
                SpfUtil.setValue("erp_user_code", StringUtils.optString(jsonObject, "erp_user_code"));
                SpfUtil.setValue("phone", StringUtils.optString(jsonObject, "phone"));
                SpfUtil.setValue("tenant_id", StringUtils.optString(jsonObject, "tenant_id"));
                SpfUtil.setValue("tenant_name", StringUtils.optString(jsonObject, "tenant_name"));
                SpfUtil.setValue("tenant_code", StringUtils.optString(jsonObject, "tenant_code"));
                SpfUtil.setValue("tab_index", jsonObject.optInt("tab_index"));
                SpfUtil.setValue("page_code", StringUtils.optString(jsonObject, "page_code"));
                SpfUtil.setValue("forced_gesture", jsonObject.optBoolean("forced_gesture", false));// 强制开启手势
                SpfUtil.setValue("forced_protected", jsonObject.optBoolean("forced_protected", false));// 强制开启登录保护

                // 解析手势密码
                String gesturePwData = StringUtils.optString(jsonObject, "gesture_password");
                // The gesture password is stored in the form received. A missing
                // gesture_time_interval falls back to 30.
                LockUtil.saveGesturePwCypher(gesturePwData);
                boolean gesturEnable = jsonObject.optBoolean("gesture_enable", false);
                LockUtil.saveGesturePwOpenState(gesturEnable);
                int gestureIntervalTime = jsonObject.optInt("gesture_time_interval", 30);
                LockUtil.updateGestureIntervalTime(gestureIntervalTime);

                // IM 信息获取
                JSONObject im = jsonObject.optJSONObject("im");
                // These defaults are written even when the im object is missing. The IM keys are
                // therefore always overwritten, so values from a previous account do not survive.
                boolean isDiscussionTypeEnable = false;
                boolean isAssociateWorkEnable = false;
                String associateWorkLink = "";
                String token = "";
                boolean enable = false;
                String imUserId = "";
                String userPassword = "";
                if (im != null) {
                    // getNoneNullString guards the stored values against a null from optString.
                    token = StringUtils.getNoneNullString(StringUtils.optString(im, "token"));
                    enable = im.optBoolean("enable", false);
                    imUserId = StringUtils.getNoneNullString(StringUtils.optString(im, "im_user_id"));
                    userPassword = StringUtils.getNoneNullString(StringUtils.optString(im, "im_user_password"));
                    isDiscussionTypeEnable = im.optBoolean("discussion_type_enable", false);
                    isAssociateWorkEnable = im.optBoolean("associate_work_enable", false);
                    associateWorkLink = im.optString("associate_work_link", "");
                }
                SpfUtil.setValue("im_token", token);
                SpfUtil.setValue("im_enable", enable);
                SpfUtil.setValue("im_user_id", imUserId);
                SpfUtil.setValue("im_user_password", userPassword);
                SpfUtil.setValue("discussion_type_enable", isDiscussionTypeEnable);
                SpfUtil.setValue("associate_work_enable", isAssociateWorkEnable);
                SpfUtil.setValue("associate_work_link", associateWorkLink);//关联工作链接地址

                JSONArray belong_dept = jsonObject.optJSONArray("belong_dept");
                // The department list is stored as JSON text. When belong_dept is absent it
                // becomes the empty array "[]".
                String string = "[]";
                if (belong_dept != null) {
                    string = belong_dept.toString();
                }
                SpfUtil.setValue("belong_dept", string);
                // Addresses stay enabled unless the server explicitly sends address_enable false.
                AddressUtil.setEnableAddress(jsonObject.optBoolean("address_enable", true));

                // 保存修改帐号密码相关信息
                SpfUtil.setValue("can_change_account_password", jsonObject.optBoolean("can_change_account_password", false));
                SpfUtil.setValue("change_account_password_tip", StringUtils.optString(jsonObject, "change_account_password_tip"));
                SpfUtil.setValue("change_account_password_url", StringUtils.optString(jsonObject, "change_account_password_url"));

                // 云相关地址
                JSONObject cloudJsonObject = jsonObject.optJSONObject("cloud");
                // host and yzs_app_publish_url are written only when a cloud object arrives.
                // Without one, the values stored by an earlier login remain.
                if (cloudJsonObject != null) {
                    SpfUtil.setValue("host", StringUtils.optString(cloudJsonObject, "host"));
                    SpfUtil.setValue("yzs_app_publish_url", StringUtils.optString(cloudJsonObject, "yzs_app_publish_url"));
                }

                // 当前租户的logo地址
                SpfUtil.setValue("tenant_logo_url", StringUtils.optString(jsonObject, "tenant_logo_url"));
                //更新User数据库
                UserInfoUtil.updateUserInfo();
                // Login stores login_type before calling this method, so this read sees the type
                // of the current login. LOGIN_TYPE_ACCOUNT is only a fallback.
                int lastLoginType = (int) SpfUtil.getValue("login_type", Constant.LOGIN_TYPE_ACCOUNT);
                // For example, with protected=true, often_device=false, a non-empty phone and an
                // account login, isNewDeviceProtected is true and the type is not captcha, so the
                // multi-user record is skipped. A captcha login or an unprotected device writes
                // the record before LOGIN_SUCCESS is sent.
                if (!isNewDeviceProtected() || lastLoginType == Constant.LOGIN_TYPE_CAPTCHA) {
                    writeLastLoginAndMultiUser(toAddGroupKey);//在发送登录成功消息前写入
                }
                // 解析OSS配置信息
                parseOss(jsonObject);
                handler.sendEmptyMessage(LOGIN_SUCCESS);
            } else {
                onLoginFailed(handler, base_response);
            }
        } catch (Exception e) {
            onLoginFailed(handler, base_response);
        }

    }

    /**
     * The dialog is closed before posting, so any screen the Handler opens does not appear under a
     * lingering progress dialog.
     */
    private void onLoginFailed(Handler handler, NewHttpUtil.BASE_RESPONSE base_response) {
        closeLoginDialog();
        handler.sendMessage(handler.obtainMessage(LOGIN_FAIL, base_response));
    }

    /**
     * 进行登陆
     *
     * @param isShowDialog 是否显示登录进度框
     */
    public Boolean Login(final String user_name, final String password, String tenant_code, final int loginType, final Handler handler
            , Boolean isShowDialog, final String toAddGroupKey) {
        // Results arrive asynchronously as LOGIN_SUCCESS or LOGIN_FAIL on handler. The returned
        // Boolean is whatever NewHttpUtil.post reports, not the login outcome. The progress dialog
        // is shown only when isShowDialog is true.
        if (isShowDialog) {
            showLoginDialog(R.string.login_info_ing);
        }
        RequestParams requestParams = new RequestParams();
        // The access token travels as a request parameter, while everything else goes in the
        // encrypted body.
        requestParams.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        JSONObject data = null;
        try {
            // The base object from defaultPost(false, false) is extended with the credentials, the
            // tenant and a description of the device.
            data = NewHttpUtil.defaultPost(false, false);
            data.put("login_type", loginType);
            data.put("user_code", user_name);
            data.put("password", password);
            data.put("tenant_code", tenant_code);
            // The device is identified by an MD5-hashed id. The push registration id lets the
            // server target notifications to this install.
            data.put("device_id", DeviceUtil.getDeviceIdWithMD5());//绑定设备id
            data.put("device_token", DeviceUtil.getPushRegistrationId(context));//设备推送id
            data.put("push_channel", Constants.pushChannel);//推送通道

            data.put("device_name", android.os.Build.MODEL);//设备名称
            data.put("model", Build.MODEL);// 设备型号
            data.put("brand", Build.BRAND);// 制造商
            data.put("os_version", Build.VERSION.RELEASE);// 安卓操作系统版本号
            data.put("rom_version", OSUtil.getRomVersion());// ROM 版本号
            // 华为，如果有HMS服务，上传HMS的版本号。
            PackageInfo packageInfo = DeviceInfo.getPackageInfo("com.huawei.hwid");
            if (packageInfo != null) {
                data.put("hms_version", packageInfo.versionName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The entire JSON text is encrypted with MysoftAesCrypt and sent as a UTF-8 string entity
        // instead of form fields.
        String jsonInfo = MysoftAesCrypt.encrypt(data.toString());
        StringEntity entitys = null;
        try {
            entitys = new StringEntity(jsonInfo, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL(true, "/api/wzs/login"), requestParams, entitys, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (!cancelLogin) {
                    // A usable answer needs status 200 and a non-empty body. Anything else becomes
                    // a synthetic response carrying the status code and the service-unavailable
                    // text.
                    if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                        NewHttpUtil.BASE_RESPONSE base_response = NewHttpUtil.preProcessResponse(responseString);
                        if (base_response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                            // Cookies from any earlier session are removed before the new user's
                            // data is stored.
                            CookieUtil.removeAllCookie(context);
                            // The password is kept only in encrypted form. login_type must be
                            // stored here, before parseLoginResponse reads it back.
                            SpfUtil.setValue("user_pw", MysoftAesCrypt.encrypt(password));
                            SpfUtil.setValue("login_type", loginType);
                            // The environment is recorded only in QA or DEVELOP mode. In any other
                            // mode the stored value is left untouched.
                            if (Constants.PRODUCT_MODE.QA == Constants.productMode) {
                                SpfUtil.setValue("last_login_environment", Constants.PRODUCT_MODE.QA.value());
                            } else if (Constants.PRODUCT_MODE.DEVELOP == Constants.productMode) {
                                SpfUtil.setValue("last_login_environment", Constants.PRODUCT_MODE.DEVELOP.value());
                            }
                            SpfUtil.setValue("IsAgreePrivacy", true);//登录成功设置已经同意了隐私协议
                            parseLoginResponse(handler, base_response, toAddGroupKey);
                            //Turbo入口 - 发布登录事件(通知)
                            TurboAppWorker.getInstance().postAppEvent("login", null);
                        } else {
                            onLoginFailed(handler, base_response);
                        }
                    } else {
                        NewHttpUtil.BASE_RESPONSE base_response = new NewHttpUtil.BASE_RESPONSE();
                        base_response.code = statusCode;
                        base_response.message = context.getString(R.string.login_info_error_service_unavailable);
                        onLoginFailed(handler, base_response);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (!cancelLogin) {
                    closeLoginDialog();
                    NewHttpUtil.BASE_RESPONSE base_response = new NewHttpUtil.BASE_RESPONSE();
                    base_response.code = statusCode;
                    // Only a connect or socket timeout wrapped as the throwable's cause gets the
                    // timeout text. Otherwise, product mode shows a generic message, and other
                    // modes format the status code into the debug string, so a failed 502 shows
                    // 502.
                    if (throwable.getCause() instanceof ConnectTimeoutException || throwable.getCause() instanceof SocketTimeoutException) {
                        base_response.message = context.getString(R.string.login_info_error_timeout);
                    } else if (Constants.PRODUCT_MODE.PRODUCT == Constants.productMode) {
                        base_response.message = context.getString(R.string.login_info_error_service_unavailable);
                    } else {
                        base_response.message = context.getString(R.string.login_info_error_service_unavailable_debug, statusCode);
                    }
                    onLoginFailed(handler, base_response);
                }
            }
        });
    }

    /**
     * This posts the logoff request with the device id and returns the holder's value at the
     * moment post returns. That value is true only if onSuccess has already seen an OK response.
     */
    public static boolean logoutSync(Context context) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        JSONObject data = null;
        try {
            // This uses the no-argument defaultPost variant, unlike Login.
            data = NewHttpUtil.defaultPost();
            data.put("device_id", DeviceUtil.getDeviceIdWithMD5());//绑定设备id
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonInfo = MysoftAesCrypt.encrypt(data.toString());
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonInfo, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // A one-element array lets the anonymous handler write a result the enclosing method can
        // read, since captured locals must be effectively final.
        final boolean[] returnValue = new boolean[1];
        returnValue[0] = false;
        NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/logoff"), requestParams, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    NewHttpUtil.BASE_RESPONSE base_response = NewHttpUtil.preProcessResponse(responseString);
                    if (base_response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        returnValue[0] = true;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
        //Turbo入口 - 发布退出登陆事件(通知)
        TurboAppWorker.getInstance().postAppEvent("logout", null);
        return returnValue[0];
    }

    //异步登出
    public static void logoutAsync(final Context context) {
        // logoutSync runs on a new thread so callers are not blocked. Its boolean result is
        // discarded.
        new Thread(() -> logoutSync(context)).start();
    }

    //上传推送识别码
    public static boolean uploadDeviceToken(Context context, String from) {
        // This sends the same device fields as Login but no credentials. Both callbacks are empty,
        // so the only feedback is the value returned by post. from is used only for logging.
        LogUtil.i(TAG, "uploadDeviceToken from:%s", from);
        RequestParams requestParams = new RequestParams();
        requestParams.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        JSONObject data = null;
        try {
            data = NewHttpUtil.defaultPost();
            String pushRegistrationId = DeviceUtil.getPushRegistrationId(context);
            data.put("device_token", pushRegistrationId);//设备推送id
            data.put("device_id", DeviceUtil.getDeviceIdWithMD5());//绑定设备id
            data.put("rom_version", OSUtil.getRomVersion());// ROM 版本号
            data.put("device_name", android.os.Build.MODEL);//设备名称
            data.put("model", Build.MODEL);// 设备型号
            data.put("brand", Build.BRAND);// 制造商
            data.put("os_version", Build.VERSION.RELEASE);// 安卓操作系统版本号
            data.put("push_channel", Constants.pushChannel);
            // 华为，如果有HMS服务，上传HMS的版本号。
            PackageInfo packageInfo = DeviceInfo.getPackageInfo("com.huawei.hwid");
            if (packageInfo != null) {
                data.put("hms_version", packageInfo.versionName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonInfo = MysoftAesCrypt.encrypt(data.toString());
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonInfo, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/update-device-token"),
                requestParams, entity, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    }
                });
    }

    public void showLoginDialog(int id) {
        // Without a network connection no dialog is shown or changed.
        if (NewHttpUtil.getInstance().getNetStatus() != NetWorkUtil.NetType.noneNet) {
            // When the same text is requested and a dialog object still exists, that dialog is
            // shown again instead of being rebuilt. It is shown only if it is hidden and the
            // context is not a finishing Activity.
            if (hintId == id && progressDialog != null) {
                if (!progressDialog.isShowing() && context != null && !(context instanceof Activity && ((Activity) context).isFinishing())) {
                    progressDialog.show();
                }
                return;
            }
            // hintId is updated before the context check, so it changes even when no dialog can be
            // built.
            hintId = id;
            closeLoginDialog();
            if (context != null && !(context instanceof Activity && ((Activity) context).isFinishing())) {
                progressDialog = new AlertDialog.Builder(context).create();
                // The dialog is shown first and its window content replaced afterwards, so the
                // custom layout takes the place of the one the AlertDialog installs on show.
                progressDialog.show();
                Window window = progressDialog.getWindow();
                window.setContentView(R.layout.uploading_progress_pop_up_window);
                // The layout's label is looked up through the androidx.media title id.
                TextView tv = (TextView) window.findViewById(androidx.media.R.id.title);
                tv.setText(context.getString(id));
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning false lets the back key still cancel the dialog, since it is
                        // cancelable. The flag makes the Login callbacks ignore the late response.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            cancelLogin = true;
                        }
                        return false;
                    }
                });
                // Touches outside the dialog do not close it, so only the back key can abandon a
                // login in progress.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(true);
            }
        }
    }

    public void closeLoginDialog() {
        // The reference is cleared only when the dialog was showing. A hidden dialog keeps its
        // object, which showLoginDialog can show again for the same id.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static void showPromptDialog(Context context, int id) {
        // A null context shows nothing. This overload takes a string resource id.
        if (context != null) {
            OneBtnPromptDialog promptDialog = new OneBtnPromptDialog(context);
            promptDialog.showPromptDialog(id);
        }
    }

    public static void showPromptDialog(Context context, String string) {
        // This overload takes literal text instead of a resource id, with the same null handling.
        if (context != null) {
            OneBtnPromptDialog promptDialog = new OneBtnPromptDialog(context);
            promptDialog.showPromptDialog(string);
        }
    }

    /**
     * 退出登录
     */
    public static void logout(Context context) {
        // Local data is cleared first, then the server is told in the background. The user is sent
        // to the login page recorded in last_login_page, which defaults to the account page.
        if (context != null) {
            //清空用户数据
            clearUserData(context);
            //退出登录通知服务器
            logoutAsync(context);
            Intent intent;
            String lastPage = (String) SpfUtil.getValue("last_login_page", LOGIN_PAGE.ACCOUNT.value());
            // The comparison ignores case and checks only against the account page's name. Any
            // other stored value, including the phone page, opens LoginV3Activity.
            if (lastPage.equalsIgnoreCase(LOGIN_PAGE.ACCOUNT.value())) {
                intent = new Intent(context, AccountLoginActivity.class);
            } else {
                intent = new Intent(context, LoginV3Activity.class);
            }
            // CLEAR_TOP with SINGLE_TOP brings an existing login screen to the front instead of
            // stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            Stack<Activity> activities = MyActivityManager.getActivityManager().getActivities();
            if (activities == null) {
                return;
            }
            // Walking from the top index down keeps the lower indices valid while popActivity
            // removes entries. Both login screens are left alive.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i);
                if (activity != null && !(activity instanceof AccountLoginActivity) && !(activity instanceof LoginV3Activity)) {
                    activity.finish();
                    MyActivityManager.getActivityManager().popActivity(activity);
                }
            }
        }
    }

    /**
     * With a null context, the cookie, notification and badge steps are skipped. Address,
     * schedule, IM and login state are still reset.
     */
    private static void clearUserData(Context context) {
        //清空用户信息
        AddressUtil.clear();

        //清除日程数据
        ScheduleHelper.reset();
        ImHelper.logout();

        if (context != null) {
            //清除cookie
            CookieUtil.removeAllCookie(context);
        }
        //清除上次登录成功标记
        AppProcessControlUtil.setLoginSuccessLast(false);
        //清除 MySoftDataManager 中的登录数据
        MySoftDataManager.getInstance().exitLogin();

        if (context != null) {
            //清除通知
            MiPushClient.clearNotification(context);
        }
        if (context != null) {
            //清除桌面角标
            BadgeUtil.handleBadeg(0, context);
        }
    }

    /**
     * This returns false and clears nothing when there is no context or no network. Local data is
     * wiped only when logoutSync reports a confirmed logoff.
     */
    public static boolean logoutMultiUserSync(Context context) {
        if (context == null) {
            return false;
        }
        // 在没网的时候，退出登录，不做任何操作。
        if (NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet) {
            return false;
        }
        boolean ret = logoutSync(context);
        if (ret) {
            clearUserData(context);
        }
        return ret;
    }

    public static void goToMain(Context context) {
        // This routes with no login parameters, so the switch-account pass is skipped.
        goToMain(context, null);
    }

    /**
     * 跳转到主页
     */
    public static void goToMain(Context context, LoginParam loginParam) {
        // Non-Activity contexts are ignored. In switch-account mode, other activities are finished
        // first. MainActivity is then started with CLEAR_TOP and the loginParam extra, and every
        // non-Main activity is finished.
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        // loginPageMode is an int and is compared with the ordinal of SWITCH_ACCOUNT.
        if (loginParam != null && loginParam.loginPageMode == LoginPageMode.SWITCH_ACCOUNT.ordinal()) {
            finishAllActivityWithOutIt((Activity) context);
        }
        Intent intent = new Intent((Activity) context, MainActivity.class);
        intent.putExtra("loginParam", loginParam);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((Activity) context).startActivity(intent);
        finishAllActivityWithOutMain();
    }

    /**
     * Unlike logout, this finishes activities without popping them from MyActivityManager's stack.
     */
    public static void finishAllActivityWithOutMain() {
        Stack<Activity> activities = MyActivityManager.getActivityManager().getActivities();
        if (activities == null) {
            return;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity != null && !(activity instanceof MainActivity)) {
                activity.finish();
            }
        }
    }


    public static void finishAllActivityWithOutIt(Activity activity) {
        Stack<Activity> activities = MyActivityManager.getActivityManager().getActivities();
        if (activities == null) {
            return;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity mActivity = activities.get(i);
            // The test compares simple class names ignoring case, so every instance of the kept
            // activity's class survives. A null activity finishes nothing.
            if (mActivity != null && activity != null && !mActivity.getClass().getSimpleName().equalsIgnoreCase(activity.getClass().getSimpleName())) {
                mActivity.finish();
            }
        }
    }

    public static boolean verifyCaptcha(Context context, final Handler handler, String captcha, String phone, int action) {
        // This maps the PwVerifyUtil callbacks to VERIFY_CAPTCHA_SUCCESS or VERIFY_CAPTCHA_FAIL on
        // handler.
        return PwVerifyUtil.verifyCaptcha(context, captcha, phone, action, new PwVerifyUtil.CaptchaVerify() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    NewHttpUtil.BASE_RESPONSE base_response = NewHttpUtil.preProcessResponse(responseString);
                    if (base_response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        handler.sendEmptyMessage(VERIFY_CAPTCHA_SUCCESS);
                    } else {
                        // A server-side rejection passes the response as obj. A bad status, an
                        // empty body or a transport failure sends an empty FAIL with a null obj.
                        handler.sendMessage(handler.obtainMessage(VERIFY_CAPTCHA_FAIL, base_response));
                    }
                } else {
                    handler.sendEmptyMessage(VERIFY_CAPTCHA_FAIL);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendEmptyMessage(VERIFY_CAPTCHA_FAIL);
            }
        });
    }

    /**
     * The request is built like Login, but the tenant comes from the stored tenant_code. Both the
     * callback and the handler are optional. The callback fires first, and it gets a null response
     * on transport or status failures.
     */
    public static boolean verifyPassword(Context context, final Handler handler, final int loginType, final String username, String password, final PwVerifyUtil.PwVerify pwVerifyCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());
        JSONObject data = null;
        try {
            data = NewHttpUtil.defaultPost();
            data.put("login_type", loginType);
            data.put("user_code", username);
            data.put("password", password);
            data.put("tenant_code", SpfUtil.getValue("tenant_code", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonInfo = MysoftAesCrypt.encrypt(data.toString());
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonInfo, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/verify-password"), requestParams, entity, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && !StringUtils.isNull(responseString)) {
                    NewHttpUtil.BASE_RESPONSE base_response = NewHttpUtil.preProcessResponse(responseString);
                    if (base_response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                        if (pwVerifyCallback != null) {
                            pwVerifyCallback.onResult(true, base_response);
                        }
                        if (handler != null) {
                            handler.sendEmptyMessage(VERIFY_PASSWORD_SUCCESS);
                        }
                    } else {
                        if (pwVerifyCallback != null) {
                            pwVerifyCallback.onResult(false, base_response);
                        }
                        if (handler != null) {
                            handler.sendEmptyMessage(VERIFY_PASSWORD_FAIL);
                        }
                    }
                } else {
                    if (pwVerifyCallback != null) {
                        pwVerifyCallback.onResult(false, null);
                    }
                    if (handler != null) {
                        handler.sendEmptyMessage(VERIFY_PASSWORD_FAIL);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (pwVerifyCallback != null) {
                    pwVerifyCallback.onResult(false, null);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(VERIFY_PASSWORD_FAIL);
                }
            }
        });
    }

    /**
     * 获取 上次登录 使用的是哪个 登录页面 {@link LoginUtil.LOGIN_PAGE}，帐号登录页为 1，否则为 0
     */
    public static int getPwType() {
        // An unset preference counts as the account page, so the default result is 1. Any other
        // stored page gives 0.
        int pwType = 0;
        String lastPageAlias = (String) SpfUtil.getValue("last_login_page", LOGIN_PAGE.ACCOUNT.value());
        if (LOGIN_PAGE.ACCOUNT.value().equalsIgnoreCase(lastPageAlias)) {
            pwType = 1;
        }
        return pwType;
    }

    public static boolean isAccountLogin() {
        // This uses the same test as getPwType but returns it as a boolean.
        String lastPageAlias = (String) SpfUtil.getValue("last_login_page", LOGIN_PAGE.ACCOUNT.value());
        if (LOGIN_PAGE.ACCOUNT.value().equalsIgnoreCase(lastPageAlias)) {
            return true;
        }
        return false;
    }

    public static boolean isNewDeviceProtected() {
        // All three must hold. For example, protected=true, often_device=false and phone="" gives
        // false, because without a bound phone there is nowhere to send a captcha.
        boolean mustLoginProtect = (boolean) SpfUtil.getValue("protected", false);
        boolean isOftenDeviceLogin = (boolean) SpfUtil.getValue("often_device", false);
        String phone = (String) SpfUtil.getValue("phone", "");
        return mustLoginProtect && !isOftenDeviceLogin && !TextUtils.isEmpty(phone);
    }

    public static void writeLastLoginAndMultiUser(String toAddGroupKey) {
        //保存登录成功信息
        AppProcessControlUtil.setLoginSuccessLast(true);
        SpfUtil.setValue("SHOW_SWITCH_ACTIVITY_KEY", false);
        SwitchAccountUtil.writeMultiUserAsync(toAddGroupKey);
    }

    /**
     * These are integer codes read through value(): 0 for the default login check and 1 for the
     * known-device check.
     */
    public enum VERIFY_CAPTCHA_ACTION {
        DEFAULT(0),//默认登录校验验证码
        OFTEN_DEVICE(1);//校验是否为常用设备时校验验证码

        private int value = 0;

        private VERIFY_CAPTCHA_ACTION(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * A null argument does nothing. The stored login_type first fixes last_login_page and
     * loginParam.loginType: account maps to the account page, phone to the phone page, and any
     * other type to the phone page with the captcha type. The protection state then picks the next
     * screen.
     */
    public static void checkLoginReturnValue(Activity activity, LoginParam loginParam, CountryArea countryAreaActivity, String phone) {
        if (activity == null || loginParam == null || countryAreaActivity == null) {
            return;
        }
        int lastLoginType = (int) SpfUtil.getValue("login_type", Constant.LOGIN_TYPE_ACCOUNT);
        if (lastLoginType == Constant.LOGIN_TYPE_ACCOUNT) {
            SpfUtil.setValue("last_login_page", LOGIN_PAGE.ACCOUNT.value());
            loginParam.loginType = Constant.LOGIN_TYPE_ACCOUNT;
        } else if (lastLoginType == Constant.LOGIN_TYPE_PHONE) {
            SpfUtil.setValue("last_login_page", LOGIN_PAGE.PHONE.value());
            loginParam.loginType = Constant.LOGIN_TYPE_PHONE;
        } else {
            SpfUtil.setValue("last_login_page", LOGIN_PAGE.PHONE.value());
            loginParam.loginType = Constant.LOGIN_TYPE_CAPTCHA;
        }
        String bindPhone = (String) SpfUtil.getValue("phone", "");
        boolean forcedProtected = (boolean) SpfUtil.getValue("forced_protected", false);
        boolean isSetPassword = (boolean) SpfUtil.getValue("setting_tel_password", false);
        // On an unfamiliar protected device, a captcha login goes to the main screen if a phone
        // password exists, and otherwise to password setup. Any other login type must first pass a
        // captcha.
        if (isNewDeviceProtected()) {
            if (lastLoginType == Constant.LOGIN_TYPE_CAPTCHA) {
                if (isSetPassword) {
                    goToMain(activity, loginParam);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity, SetPwActivity.class);
                    // The country code and the phone number are joined directly, with no
                    // separator.
                    intent.putExtra("phone", countryAreaActivity.getCode() + phone);
                    intent.putExtra("can_back", false);
                    intent.putExtra("loginParam", loginParam);
                    activity.startActivity(intent);
                }
            } else {
                final OneBtnPromptDialog promptDialog = new OneBtnPromptDialog(activity);
                // The button closes the prompt, then opens the captcha screen with the bound phone
                // stripped of its country code by splitPhoneNoCode.
                promptDialog.setPromptBtnClick(v -> {
                    promptDialog.closePromptDialog();
                    Intent intent = new Intent(activity, CaploginCaptchaActivity.class);
                    intent.putExtra("COUNTRY_AREA", countryAreaActivity);
                    intent.putExtra("type", Constant.CAPTCHA_VERIFY);
                    intent.putExtra("phone", CountryAreaUtil.splitPhoneNoCode(bindPhone));
                    intent.putExtra("loginParam", loginParam);
                    activity.startActivity(intent);
                });
                promptDialog.showPromptDialog(R.string.captcha_often_device_tip, TwoBtnPromptDialog.ContentPosition.LEFT);
            }
        } else if (TextUtils.isEmpty(bindPhone) && !forcedProtected) {
            Intent intent = new Intent(activity, CaploginPhoneActivity.class);
            intent.putExtra("type", Constant.CAPTCHA_BIND);
            intent.putExtra("can_back", false);
            intent.putExtra("loginParam", loginParam);
            activity.startActivity(intent);
        } else {
            // On a known or unprotected device, captcha logins still need a phone password.
            // Account and phone logins go straight to the main screen.
            if (lastLoginType == Constant.LOGIN_TYPE_CAPTCHA) {
                if (isSetPassword) {
                    goToMain(activity, loginParam);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity, SetPwActivity.class);
                    intent.putExtra("phone", countryAreaActivity.getCode() + phone);
                    intent.putExtra("can_back", false);
                    intent.putExtra("loginParam", loginParam);
                    activity.startActivity(intent);
                }
            } else {
                goToMain(activity, loginParam);
            }
        }
    }

    /**
     * Each value is an activity simple name stored in last_login_page. Readers compare it ignoring
     * case.
     */
    public enum LOGIN_PAGE {
        ACCOUNT("AccountLoginActivity"),
        PHONE("LoginV3Activity");
        public String value = "";

        private LOGIN_PAGE(String value) {
            this.value = value;
        }

        public String value() {
            return this.value;
        }
    }

    /**
     * 解析OSS配置信息
     */
    public static void parseOss(JSONObject loginResult) {
        // Each field replaces the matching FileUploadUtil static only when it is non-empty, so
        // missing fields keep earlier values. Only the key id and the secret are passed through
        // MysoftAesCrypt.decrypt.
        if (loginResult != null) {
            JSONObject ali = loginResult.optJSONObject("aliconf_oss");
            if (ali != null) {
                String oss_bucket = ali.optString("oss_bucket", "");
                if (!TextUtils.isEmpty(oss_bucket)) {
                    FileUploadUtil.OSS_BUCKET = oss_bucket;
                }
                String oss_access_url = ali.optString("oss_access_url", "");
                if (!TextUtils.isEmpty(oss_access_url)) {
                    FileUploadUtil.OSS_ACCESS_URI = oss_access_url;
                }
                String oss_host = ali.optString("oss_host", "");
                if (!TextUtils.isEmpty(oss_host)) {
                    if (oss_host.startsWith("http")) {
                        FileUploadUtil.OSS_HOST = oss_host;
                    } else {
                        FileUploadUtil.OSS_HOST = "https://" + oss_host;//Host 无协议时补全 https
                    }
                }
                String oss_access_key_id = ali.optString("oss_access_key_id", "");
                if (!TextUtils.isEmpty(oss_access_key_id)) {
                    FileUploadUtil.OSS_ACCESS_KEY_ID = MysoftAesCrypt.decrypt(oss_access_key_id);
                }
                String oss_access_key_secret = ali.optString("oss_access_key_secret", "");
                if (!TextUtils.isEmpty(oss_access_key_secret)) {
                    FileUploadUtil.OSS_ACCESS_KEY_SECRET = MysoftAesCrypt.decrypt(oss_access_key_secret);
                }
            }
        }
    }

    /**
     * This preference key records whether the privacy policy prompt has been shown.
     */
    private static final String SHARED_PRE_TIP_PRIVACY_POLICY = "haveTipPrivacyPolicyV2";

    /**
     * 是否已提示隐私政策
     */
    public static boolean haveTipPrivacyPolicy() {
        // The result is false until setTipPrivacyPolicy has stored a value.
        return (boolean) SpfUtil.getValue(SHARED_PRE_TIP_PRIVACY_POLICY, false);
    }

    /**
     * 设置是否已提示隐私政策
     */
    public static void setTipPrivacyPolicy(boolean haveShow) {
        // The given flag is stored under the same key that haveTipPrivacyPolicy reads.
        SpfUtil.setValue(SHARED_PRE_TIP_PRIVACY_POLICY, haveShow);
    }
}
