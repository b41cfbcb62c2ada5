/*
 * Cordova plugin that handles actions sent from JavaScript. Most actions are validated and then
 * forwarded to an AppControlCallBack registered by the host, and replies are built by PluginUtils
 * with code 0 for success or a negative code with a localized message. share2 does its decoding
 * and file writing on Cordova's thread pool and replies later. launchApp builds and starts an
 * intent itself. Names are matched ignoring case, except exportDbFile and upgrade, and unknown
 * names return false.
 */
package org.apache.cordova.AppControl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrevio.common.util.ImageUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.share.util.DirectShareWay;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.UriCodecUtil;
import com.zalrevio.weizhushou.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Stack;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppControl extends CordovaPlugin {

  /**
   * Set by the host through setAppControlCallBack. The notification, share, openWindow and upgrade
   * branches check it for null before calling it.
   */
  private AppControlCallBack appControlCallBack;

  public void setAppControlCallBack(AppControlCallBack appControlCallBack) {
    this.appControlCallBack = appControlCallBack;
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    LogUtil.i(getClass(), "action=" + action);
    // For the three notification actions, the JavaScript side is acknowledged before the callback
    // runs.
    if (action.equalsIgnoreCase("onBusinessStatusChanged")) {
      if (callbackContext != null) {
        callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"));
      }
      if (appControlCallBack != null)
        appControlCallBack.onBusinessStatusChanged();
      return true;
    } else if (action.equalsIgnoreCase("onBusinessProcessRemoved")) {
      if (callbackContext != null) {
        callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"));
      }
      if (appControlCallBack != null)
        appControlCallBack.onBusinessProcessRemoved();
      return true;
    } else if (action.equalsIgnoreCase("onBadgeChanged")) {
      LogUtil.i(getClass(), "action=" + action);
      if (callbackContext != null) {
        callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"));
      }
      if (appControlCallBack != null)
        appControlCallBack.onBadgeChanged();
      return true;
    } else if (action.equalsIgnoreCase("share")) {
      // args[0] is optional. Missing fields default to empty strings and type -1, which fails the
      // check below and gives code -1. url and image are passed through UriCodecUtil.dealUrl.
      JSONObject map = args.optJSONObject(0);
      int type = -1;
      String url = "";
      String title = "";
      String content = "";
      String image = "";
      if (map != null) {
        type = map.optInt("type", -1);
        url = UriCodecUtil.dealUrl(StringUtils.optString(map, "url"));
        title = StringUtils.optString(map, "title");
        content = StringUtils.optString(map, "content");
        image = UriCodecUtil.dealUrl(StringUtils.optString(map, "image"));
      }
      if (type != ShareType.ALL.value() && type != ShareType.LIMIT.value() && type != ShareType.ONLY_YZS.value()) {
        if (callbackContext != null) {
          callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
        }
        return true;
      }

      if (appControlCallBack != null)
        appControlCallBack.share(type, url, title, content, image);
      if (callbackContext != null) {
        callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"));
      }
      return true;
    } else if (action.equalsIgnoreCase("share2")) {
      // execute returns true at once, and the result is sent from the pool thread once the image
      // is decoded and saved.
      cordova.getThreadPool().execute(new Runnable() {
        @Override
        public void run() {
          JSONObject map = args.optJSONObject(0);
          int way = -1;
          String image = "";
          if (map != null) {
            way = map.optInt("way", -1);
            image = StringUtils.optString(map, "image");
          }

          // && binds tighter than ||, so this rejects a way that is not QQ, WEIXIN or PYQ, or an
          // empty image.
          if (way != DirectShareWay.QQ.value() && way != DirectShareWay.WEIXIN.value() && way != DirectShareWay.PYQ.value() || StringUtils.isNull(image)) {
            if (callbackContext != null) {
              callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
            }
            return;
          }

          // Accepts data-URI input such as "data:image/png;base64,AAAA" by keeping only the part
          // after the first comma. Plain Base64 has no comma and passes unchanged.
          String[] data = image.split(",");
          if (data.length > 1) {
            image = data[1];
          }
          byte[] bdata;
          try {
            // Invalid Base64 becomes an empty array. decodeByteArray then returns null and the
            // reply is code -2.
            bdata = Base64.decode(image, Base64.DEFAULT);
          } catch (IllegalArgumentException e) {
            bdata = new byte[0];
          }
          Bitmap bitmap = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);

          if (bitmap == null) {
            if (callbackContext != null) {
              callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-2, cordova.getActivity().getString(R.string.plugin_param_err)));
            }
            return;
          }
          // The image is written to the fixed name temp-share2.jpg in the storage path, replacing
          // any earlier file. The bitmap is recycled right away because only the file is passed
          // on, and a failed write replies with code -3.
          boolean isCopySuccess = com.zalrevio.common.util.ImageUtils.CopyTo(bitmap, FileUtil.getStoragePath(cordova.getActivity()) + "/temp-share2.jpg");
          if (!bitmap.isRecycled()) {
            bitmap.recycle();
          }

          if (callbackContext != null) {
            if (isCopySuccess) {
              callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"));
              // The callback gets the path of the saved JPEG, not the image data.
              appControlCallBack.share2(way, FileUtil.getStoragePath(cordova.getActivity()) + "/temp-share2.jpg");
            } else {

              callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-3, cordova.getActivity().getString(R.string.plugin_param_err)));
            }
          }
        }
      });


      return true;
    } else if (action.equalsIgnoreCase("openWindow")) {
      JSONObject map = args.optJSONObject(0);
      String url = "";
      int openWay = 0;
      if (map != null) {
        url = UriCodecUtil.dealUrl(StringUtils.optString(map, "url"));
        openWay = map.optInt("openWay", 0);
      }
      if (StringUtils.isNull(url) || !(url.startsWith("http://") || url.startsWith("https://")) || (openWay != 0 && openWay != 1)) {
        if (callbackContext != null) {
          callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
        }
        return true;
      }
      // Success is reported only when a callback is registered, so without one no reply is sent.
      if (appControlCallBack != null) {
        appControlCallBack.openWindow(url, openWay);
        if (callbackContext != null) {
          callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"));
        }
      }
      return true;
    } else if (action.equalsIgnoreCase("launchApp")) {
      JSONObject json = args.optJSONObject(0);
      String app = "";
      String activity = "";
      if (json != null) {
        app = StringUtils.optString(json, "app");
        activity = StringUtils.optString(json, "activity");
      }
      if (StringUtils.isNull(app)) {
        if (callbackContext != null) {
          callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
        }
        return true;
      }
      Intent intent;
      // With no activity given, the package's launcher intent is used, which is null if the
      // package has none. With an activity given, an explicit component is built and dropped if it
      // is not exported.
      if (TextUtils.isEmpty(activity)) {
        intent = MySoftDataManager.getInstance().getContext()
                .getPackageManager()
                .getLaunchIntentForPackage(app);
      } else {
        intent = new Intent();
        ComponentName comp = new ComponentName(app, activity);
        intent.setComponent(comp);
        if (isActivityNotExported(comp)) {
          intent = null;
        }
      }

      boolean isStartSP = false;
      // The intent is started from the activity on top of the stack. isStartSP is true only when
      // both that activity and the intent are non-null, and otherwise the reply is -2 with the
      // open-app-failure message.
      Stack<Activity> activities = MyActivityManager.getActivityManager().getActivities();
      if (activities != null) {
        Activity activityC = activities.peek();
        if (activityC != null && intent != null) {
          activityC.startActivity(intent);
          isStartSP = true;
        }
      }

      if (callbackContext != null) {
        if (isStartSP) {
          callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"));
        } else {
          callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-2, cordova.getActivity().getString(R.string.plugin_open_app_fail)));
        }
      }
      return true;
    } else if (action.equalsIgnoreCase("bugly")) {
      // Triggers the crash-report library's test Java crash on a pool thread. No result is sent
      // back.
      cordova.getThreadPool().execute(()-> {
        CrashReport.testJavaCrash();
      });
      return true;
    } else if (action.equals("exportDbFile")) {
        // Runs on the calling thread and sends no result.
        FileUtil.exportDatabases(cordova.getActivity());
      return true;
    }else if (action.equals("upgrade")) {
      if (appControlCallBack != null) {
        appControlCallBack.doUpgrade();
        if (callbackContext != null) {
          callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"));
        }
      }
      return true;
    }
    // false tells Cordova the action is not handled by this plugin.
    return false;
  }

  /**
   * Returns true when the component cannot be found, has no info, or is not exported. launchApp
   * then refuses to start it.
   */
  private boolean isActivityNotExported(ComponentName comp) {
    try {
      ActivityInfo info = MySoftDataManager.getInstance().getContext()
              .getPackageManager()
              .getActivityInfo(comp, 0);
      return info == null || !info.exported;
    } catch (PackageManager.NameNotFoundException e) {
      return true;
    }
  }

  /**
   * Implemented by the host to carry out actions from JavaScript. share2 receives a file path to
   * the saved image, while share receives the URL strings.
   */
  public interface AppControlCallBack {
    void onBusinessStatusChanged();

    void onBusinessProcessRemoved();

    void share(int type, String url, String title, String content, String image);

    void share2(int way, String url);

    void openWindow(String url, int openWay);

    void onBadgeChanged();

    void doUpgrade();
  }
}
