/*
 * Holds static helpers for the contacts screens: image display through the application's shared
 * image loader, placing a phone call, checking for a SIM card, and handing an SMS or mail address
 * to another app. The call, SMS and mail helpers follow one pattern. They build an implicit intent
 * from a URI scheme, check with IntentUtil.isFound that some activity can take it, and start it.
 * After a successful start they call LockUtil.setControlEnableLock(false). If no handler exists
 * they show a toast instead. Only makeCall first asks for a runtime permission.
 */
package com.zalrevio.mobileplatform.contact.net;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.mobileplatform.MyApplication;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.util.IntentUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class ContactManager {

    public static final String TAG = "ContactManager";

    public static void showThumbnail(String fullUrl, ImageView imageView, int errorImg) {
        LogUtil.i(TAG, "fullUrl:%s", fullUrl);

        // The shared image loader is reached through MyApplication, so the application instance
        // must exist before any thumbnail is shown.
        DisplayImageOptions options = buildDisplayOptionWithDefault(errorImg);
        MyApplication.getInstance().imageLoader.displayImage(fullUrl, imageView, options);
    }

    public static void showThumbnail(String fullUrl, ImageView imageView, int errorImg, ImageLoadingListener loadingListener) {
        LogUtil.i(TAG, "fullUrl:%s", fullUrl);

        DisplayImageOptions options = buildDisplayOptionWithDefault(errorImg);
        MyApplication.getInstance().imageLoader.displayImage(fullUrl, imageView, options, loadingListener);
    }

    /**
     * No default options are built here, so the caller's options decide the placeholder, scaling
     * and caching.
     */
    public static void showThumbnail(String fullUrl, ImageView imageView, DisplayImageOptions options, ImageLoadingListener loadingListener) {
        LogUtil.i(TAG, "fullUrl:%s", fullUrl);

        MyApplication.getInstance().imageLoader.displayImage(fullUrl, imageView, options, loadingListener);
    }

    public static DisplayImageOptions buildDisplayOptionWithDefault(int errorImg) {
        DisplayImageOptions.Builder options_idcard_photo = new DisplayImageOptions.Builder();
        // One drawable serves for an empty URI, the loading state and a failed load, so the view
        // never shows a blank while loading. Images are stretched to the view's exact size and
        // cached both in memory and on disk.
        DisplayImageOptions options = options_idcard_photo.showImageForEmptyUri(errorImg)
                .showImageOnLoading(errorImg)
                .showImageOnFail(errorImg)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        return options;
    }

    /**
     * 拨打电话
     *
     * @param context
     * @param telephone
     * @return
     */
    public static boolean makeCall(final FragmentActivity context, final String telephone) {

        // Nothing happens until the CALL_PHONE request emits a result. A grant leads to a direct
        // call intent, and a denial shows the permission tip.
        new RxPermissions(context)
                .request(Manifest.permission.CALL_PHONE)
                .subscribe(granted -> {
                    if (granted) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephone));
                        if (IntentUtil.isFound(context, intent)) {
                            try {
                                context.startActivity(intent);
                                // This runs only when startActivity returned without throwing. A
                                // SecurityException is logged and skips it.
                                LockUtil.setControlEnableLock(false);
                            } catch (SecurityException e) {
                                LogUtil.i(TAG, e);
                            }
                        } else {
                            ToastUtil.showToastDefault(context, R.string.no_call_phone_app);
                        }
                    } else {
                        PermissionUtil.showPermissionTip(context, R.string.p_call_phone, true);
                    }
                });
        // The value is returned without waiting for the permission outcome, so it says nothing
        // about whether a call was placed.
        return true;
    }

    /**
     * 判断是否有SIM卡
     *
     * @param context
     * @return true表示有SIM卡
     */
    public static boolean haveSim(Context context) {
        // test-in模式下默认有sim卡
        if (Constants.USER_MODE.TESTIN == Constants.userMode) {
            // In TESTIN user mode the telephony service is never queried.
            return true;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        boolean result = true;
        // Only ABSENT and UNKNOWN count as no SIM. Every other state, such as READY or a locked
        // SIM, leaves the result true.
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 主动发送短信
     *
     * @param context
     * @param telephone
     * @return
     */
    public static boolean sendMessage(Context context, String telephone) {
        boolean success = false;
        // The smsto: URI carries the number, so the messaging app opens with the recipient already
        // filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + telephone));
        if (IntentUtil.isFound(context, intent)) {
            try {
                context.startActivity(intent);
                success = true;
                LockUtil.setControlEnableLock(false);
            } catch (Exception e) {
                LogUtil.i(TAG, e);
            }
        } else {
            ToastUtil.showToastDefault(context, R.string.no_send_sms_app);
        }

        // The result is true only when an activity was found and started without an exception. A
        // missing handler or a failure both return false.
        return success;
    }

    public static boolean sendMail(Context context, String mailAddress) {
        boolean success = false;
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto: URI lets only mail apps take the intent, and isFound then
        // decides whether any is installed.
        intent.setData(Uri.parse("mailto:" + mailAddress));
        if (IntentUtil.isFound(context, intent)) {
            try {
                context.startActivity(intent);
                success = true;
                LockUtil.setControlEnableLock(false);
            } catch (Exception e) {
                LogUtil.i(TAG, e);
            }
        } else {
            ToastUtil.showToastDefault(context, R.string.please_install_mail);
        }
        return success;

    }

}
