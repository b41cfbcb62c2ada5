/*
 * Connects one WebView to the script runtimes in both directions. Page JavaScript reaches native
 * code through the Bridge object exposed as "TurboWebView". Messages coming from runtimes reach
 * the page as JavaScript evaluated on the main thread. The constructor registers these forwarding
 * callbacks for the shared app runtime. The bridge's startService starts the page's own runtime
 * and registers the same callbacks for it. The page sends JSON arrays of the form [callbackId,
 * method, args] and is answered through TurboWebViewJSBridge.callback with a boolean. destroy
 * cancels the timer and downloads, removes callbacks, shuts down the page runtime and sends an
 * onExit event to the app runtime.
 */
package com.zalrevio.libturbojs;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.zalrevio.libturbojs.callback.ResultCallback;
import com.zalrevio.libturbojs.service.TurboManager;
import com.zalrevio.libturbojs.service.TurboMessenger;
import com.zalrevio.libturbojs.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TurboWebWorker {

  private Timer timer;
  /**
   * Held weakly so this worker does not keep the WebView alive. Each use checks get() for null.
   */
  private final WeakReference<WebView> webViewRef;
  private final Handler mainHandler;
  private final TurboManager turboManager;
  private final String runtimeId;

  public TurboWebWorker(WebView webView) {
    webViewRef = new WeakReference<>(webView);
    mainHandler = new Handler(Looper.getMainLooper());
    turboManager = TurboManager.getInstance();
    String programId = Utils.getProgramId();
    // With an empty program id and a WebView hash code of 12345, the runtime id becomes
    // "WebRuntime_12345".
    runtimeId = TextUtils.isEmpty(programId) ? String.format("WebRuntime_%s", webView.hashCode()) : programId;
    webView.addJavascriptInterface(new Bridge(), "TurboWebView");
    setCallback(TurboAppWorker.APP_RUNTIME_ID);
  }

  private void setCallback(String putWorkerId) {
    // Every callback is posted to the main handler because WebView.evaluateJavascript must run on
    // the UI thread. The message text is pasted in as a JavaScript literal: {"a":1} gives
    // AppWorker.appWorkerOnMessage({"a":1}).
    TurboMessenger.getInstance().addWebMessageCallback(putWorkerId, this, (senderId, msg) -> mainHandler.post(() -> {
      // A cleared or collected WebView means the message is dropped.
      if (webViewRef.get() != null) {
        String script = String.format("AppWorker.appWorkerOnMessage(%s)", msg);
        webViewRef.get().evaluateJavascript(script, null);
      }
    }));
    TurboMessenger.getInstance().addAppMessageCallback(putWorkerId, this, (targetAppId, message1) -> mainHandler.post(() -> {
      if (webViewRef.get() != null) {
        String script = String.format("AppWorker.onAppMessage(%s)", message1);
        webViewRef.get().evaluateJavascript(script, null);
      }
    }));
    TurboMessenger.getInstance().addEvaluateJavascriptCallback(putWorkerId, this, (senderId, msg) -> mainHandler.post(() -> {
      if (webViewRef.get() != null) {
        webViewRef.get().evaluateJavascript(msg, null);
      }
    }));
  }

  /**
   * 获取Web运行时信息
   *
   * @param resultCallback 回调 eg: [app_runtime_id, runtime_id, uid]
   */
  public void getWebViewInfo(ResultCallback<JSONArray> resultCallback) {
    turboManager.shutdownTurboExecutor(runtimeId);
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    // Exactly one of the 5000 ms timeout and the uid reply reaches the result callback, whichever
    // wins compareAndSet. A uid arriving after the timeout is discarded.
    final AtomicBoolean done = new AtomicBoolean(false);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (!done.compareAndSet(false, true)) {
          return;
        }
        Timber.w("getWebViewInfo timeout");
        mainHandler.post(() -> callResultCallback("", resultCallback));
      }
    }, 5000);
    // The reply path calls callResultCallback on whatever thread delivers the uid, while the
    // timeout path posts to the main handler.
    turboManager.executeScript(TurboAppWorker.APP_RUNTIME_ID, String.format("this.getGlobal().%s('%s')", "getUidByProgramId", runtimeId), uid -> {
      if (timer != null) {
        timer.cancel();
      }
      if (!done.compareAndSet(false, true)) {
        return;
      }
      Timber.w("getWebViewInfo success");
      callResultCallback(uid, resultCallback);
    });
  }

  /**
   * Result is [APP_RUNTIME_ID, runtimeId, uid]. A uid that is not a String, such as null or a
   * number, is stored as "".
   */
  private void callResultCallback(Serializable uid, ResultCallback<JSONArray> resultCallback) {
    JSONArray result = new JSONArray();
    result.put(TurboAppWorker.APP_RUNTIME_ID);
    result.put(runtimeId);
    result.put(uid instanceof String ? uid : "");
    if (resultCallback != null) {
      resultCallback.onResult(result);
    }
  }

  public void destroy() {
    if (timer != null) {
      timer.cancel();
    }
    // Downloads started by the bridge's load case are tagged with this instance, so pending ones
    // are cancelled here.
    OkGo.getInstance().cancelTag(this);
    TurboMessenger.getInstance().removeTargetCallbacks(this);
    // The destroy call is sent before the executor is shut down, so it still has a running target.
    turboManager.executeMethod(runtimeId, "destroy", new JSONArray().put(runtimeId));
    turboManager.shutdownTurboExecutor(runtimeId);
    // Forwarding callbacks already posted to the main handler find null after this and skip
    // evaluation.
    webViewRef.clear();
    try {
      JSONObject msg = new JSONObject();
      // Unlike postAppEvent in TurboAppWorker, this event names its target runtime in a "target"
      // array and carries no "data".
      msg.put("type", "onExit");
      msg.put("target", new JSONArray().put(runtimeId));
      turboManager.executeMethod(TurboAppWorker.APP_RUNTIME_ID, "postAppEvent", msg);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public class Bridge {

    /**
     * The callback id is quoted as a JavaScript string, and the result is written as a bare
     * literal: id "7" with true gives TurboWebViewJSBridge.callback('7', true).
     */
    private void callback(WebView webView, String callbackId, boolean result) {
      mainHandler.post(() -> {
        String script = String.format("TurboWebViewJSBridge.callback('%s', %s)", callbackId, result);
        webView.evaluateJavascript(script, null);
      });
    }

    @JavascriptInterface
    public void postMessage(String message) {
      try {
        WebView webView = webViewRef.get();
        if (webView == null) {
          return;
        }

        JSONArray array = new JSONArray(message);
        String callbackId = array.optString(0);
        String method = array.optString(1);
        // A missing or non-array third element becomes an empty args array. Cases that read
        // args.getString(0) then throw and send no reply.
        JSONArray args = array.optJSONArray(2) == null ? new JSONArray() : array.optJSONArray(2);

        switch (method) {
          case "startService": {
            String putWorkerPath = args.getString(0);
            turboManager.startTurboExecutor(runtimeId, putWorkerPath, success -> {
              if (success) {
                // On success the page runtime gets the same message, app-message and evaluate
                // callbacks as the app runtime.
                setCallback(runtimeId);
              }
              callback(webView, callbackId, success);
            });
            break;
          }
          case "load": {
            JSONObject obj = args.optJSONObject(0);
            // Without an options object the call returns with no reply to the page.
            if (obj == null) {
              return;
            }
            String target = obj.getString("target");
            String turboPath = obj.getString("path");
            String uid = obj.getString("uid");
            String programId = obj.getString("programId");
            // URLs starting with "http" are downloaded into the app cache directory under the
            // URL's hash code. A hash of -42 gives "-42.js", so the same URL always reuses one
            // file name. The downloaded file is then loaded like a local path.
            if (turboPath.startsWith("http")) {
              String fileDir = webView.getContext().getCacheDir().getAbsolutePath();
              String fileName = turboPath.hashCode() + ".js";
              GetRequest<File> turboJS = OkGo.get(turboPath);

              // 以外部实例为标签，destroy 时可取消下载
              turboJS.tag(TurboWebWorker.this).execute(new FileCallback(fileDir, fileName) {
                @Override
                public void onSuccess(Response<File> response) {
                  if (response == null || !response.isSuccessful()) {
                    callback(webView, callbackId, false);
                    Timber.e("download %s is fail", turboPath);
                    return;
                  }
                  File file = response.body();
                  if (file != null && file.exists()) {
                    turboManager.load(target, file.getAbsolutePath(), uid, programId, success -> {
                      callback(webView, callbackId, success);
                    });
                  } else {
                    callback(webView, callbackId, false);
                    Timber.e("download %s is fail", turboPath);
                  }
                }

                @Override
                public void onError(Response<File> response) {
                  callback(webView, callbackId, false);
                  // The page gets false before the library's default error handling runs.
                  super.onError(response);
                }
              });
            } else {
              turboManager.load(target, turboPath, uid, programId, success -> {
                callback(webView, callbackId, success);
              });
            }
            break;
          }
          case "postMessage": {
            JSONObject obj = args.optJSONObject(0);
            if (obj == null) {
              return;
            }
            String target = obj.getString("target");
            // The whole object, including its target field, is passed as the message.
            turboManager.executeMethod(target, "appWorkerOnMessage", obj);
            break;
          }
          case "stopService": {
            // No reply is sent to the page for stopService.
            turboManager.shutdownTurboExecutor(runtimeId);
            break;
          }
          case "evaluateJavascript": {
            JSONObject obj = args.optJSONObject(0);
            if (obj == null) {
              return;
            }
            String target = obj.getString("target");
            String code = obj.getString("code");
            // No result callback is given, so the page gets no reply for evaluateJavascript.
            turboManager.executeScript(target, code, null);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
