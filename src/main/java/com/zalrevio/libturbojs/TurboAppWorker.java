/*
 * Keeps one shared app-level script runtime, named by APP_RUNTIME_ID, running while the main
 * process has activities, and loads worker scripts into it by program id. bindApplication hooks
 * activity lifecycle events. Entering the app starts the service and executor, and leaving it
 * stops them and resets state. Background and foreground changes go to the runtime as onPause and
 * onResume app events. cacheProgramIds records ids whose load is in flight or done, so load skips
 * duplicates. reload terminates a loaded worker through a runtime message and loads it again once
 * its uninstall notice arrives.
 */
package com.zalrevio.libturbojs;

import android.app.Application;

import com.zalrevio.libturbojs.callback.ChannelCallback;
import com.zalrevio.libturbojs.callback.MessageCallback;
import com.zalrevio.libturbojs.service.TurboManager;
import com.zalrevio.libturbojs.service.TurboMessenger;
import com.zalrevio.libturbojs.util.ActivityMonitor;
import com.zalrevio.libturbojs.util.Utils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TurboAppWorker {

  /**
   * Built once per class load from the current time. Every call in this class and in
   * TurboWebWorker targets the same app runtime through it.
   */
  static final String APP_RUNTIME_ID = String.format("AppRuntime_%s", System.currentTimeMillis());

  /**
   * Wrapped as a synchronized set because callbacks and onExitApp change it without holding this
   * object's lock.
   */
  private final Set<String> cacheProgramIds = Collections.synchronizedSet(new LinkedHashSet<>());

  private TurboAppWorker() {
  }

  private static volatile TurboAppWorker sInstance;

  /**
   * Double-checked locking. The volatile field makes sure another thread never sees a partly built
   * instance.
   */
  public static TurboAppWorker getInstance() {
    if (sInstance == null) {
      synchronized (TurboAppWorker.class) {
        if (sInstance == null) {
          sInstance = new TurboAppWorker();
        }
      }
    }
    return sInstance;
  }

  /**
   * 绑定应用并注册生命周期监听
   *
   * @param application
   */
  public void bindApplication(Application application) {
    // Registering only in the main process means secondary processes never start the app runtime.
    if (!Utils.isMainProcess(application)) {
      Timber.d("only in main process");
      return;
    }
    application.registerActivityLifecycleCallbacks(new ActivityMonitor() {
      @Override
      public void onEnterApp() {
        TurboManager.getInstance().startService(application);
        // The uninstall listener is added only after the executor reports success. The anonymous
        // monitor passed as this is the owner key for that listener.
        TurboManager.getInstance().startTurboExecutor(APP_RUNTIME_ID, "cordova.android.js", success -> {
          if (success) {
            // 监听独立应用被卸载
            TurboMessenger.getInstance().addWorkerUninstallCallback(APP_RUNTIME_ID, this, programId -> {
              // Forgetting the id lets a later load for the same program proceed instead of being
              // skipped as already loaded.
              cacheProgramIds.remove(programId);
              Timber.d("%s programId uninstall", programId);
            });
          } else {
            Timber.e("TurboRuntime start fail");
          }
        });
      }

      @Override
      public void onExitApp() {
        TurboManager.getInstance().stopService(application);
        TurboMessenger.getInstance().removeTargetCallbacks(null);
        // Clearing the set lets every program id load again the next time the app is entered.
        cacheProgramIds.clear();
      }

      @Override
      public void onBackground() {
        postAppEvent("onPause", null);
      }

      @Override
      public void onForeground() {
        postAppEvent("onResume", null);
      }
    });
  }

  /**
   * 加载 worker.js
   *
   * @param programId  应用标识
   * @param workerJsPath JS脚本路径
   */
  public synchronized void load(String programId, String workerJsPath) {
    // The id is added before the asynchronous load starts, so a second call for an id whose load
    // has not finished also returns here.
    if (cacheProgramIds.contains(programId)) {
      Timber.w("%s is loaded", programId);
      return;
    }
    cacheProgramIds.add(programId);
    TurboManager.getInstance().load(APP_RUNTIME_ID, workerJsPath, "", programId, success -> {
      if (!success) {
        // Undoes the early add so a later load for this id can retry.
        cacheProgramIds.remove(programId);
        Timber.e("load worker.js fail: %s", programId);
      }
    });
  }

  /**
   * 重载 worker.js
   *
   * @param programId  应用标识
   * @param workerJsPath JS脚本路径
   */
  public synchronized void reload(String programId, String workerJsPath) {
    // For a cached id: ask the runtime for the uid of programId, register a listener under the key
    // "RELOAD", then send CALLTERMINATE with that uid. When the uninstall notice for this id
    // arrives, it is loaded again. Ids not cached just load.
    if (cacheProgramIds.contains(programId)) {
      TurboManager.getInstance().executeScript(APP_RUNTIME_ID, String.format("this.getGlobal().%s('%s')", "getUidByProgramId", programId), uid -> {
        Timber.d("getUidByProgramId: %s", uid);
        try {
          // The listener is registered before the terminate message is sent, so it is in place
          // when the worker's uninstall notice comes back. Notices for other ids are ignored.
          TurboMessenger.getInstance().addWorkerUninstallCallback(APP_RUNTIME_ID, "RELOAD", programId1 -> {
            if (programId.equals(programId1)) {
              Timber.d("worker[%s] quit", programId1);
              // The id must leave the cache first, otherwise load would find it and return without
              // loading.
              cacheProgramIds.remove(programId1);
              load(programId1, workerJsPath);
              TurboMessenger.getInstance().removeWorkerUninstallCallback("RELOAD");
            }
          });
          JSONObject msg = new JSONObject();
          msg.put("programId", programId);
          msg.put("uid", uid);
          msg.put("args", "CALLTERMINATE");
          TurboManager.getInstance().executeMethod(APP_RUNTIME_ID, "appWorkerOnMessage", msg);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      });
    } else {
      load(programId, workerJsPath);
    }
  }

  /**
   * 添加应用内通信监听
   * @param target
   * @param messageCallback
   */
  public void addAppMessageCallback(Object target, MessageCallback messageCallback) {
    TurboMessenger.getInstance().addAppMessageCallback(APP_RUNTIME_ID, target, messageCallback);
  }

  /**
   * 删除应用内通信监听
   * @param target
   */
  public void removeAppMessageCallback(Object target) {
    TurboMessenger.getInstance().removeAppMessageCallback(target);
  }

  /**
   * 添加频道通信监听
   * @param target
   * @param channelCallback
   */
  public void addChannelCallback(Object target, ChannelCallback channelCallback) {
    TurboMessenger.getInstance().addChannelCallback(APP_RUNTIME_ID, target, channelCallback);
  }

  /**
   * 删除频道通信监听
   * @param target
   */
  public void removeChannelCallback(Object target) {
    TurboMessenger.getInstance().removeChannelCallback(target);
  }

  /**
   * 发送app事件
   *
   * @param type 类型
   * @param data 数据
   */
  public void postAppEvent(String type, JSONObject data) {
    try {
      JSONObject msg = new JSONObject();
      msg.put("type", type);
      // A null data becomes an empty object, so the runtime always gets an object under "data".
      msg.put("data", data == null ? new JSONObject() : data);
      TurboManager.getInstance().executeMethod(APP_RUNTIME_ID, "postAppEvent", msg);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
