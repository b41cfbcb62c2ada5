/*
 * Serves a Cordova JS bridge whose onExecute dispatches each named action to a private handler
 * that answers through the CallbackWrapper. Handlers close the page, store or read the current
 * project, return program settings, download and unzip web content, open a URL or local program,
 * and open the feedback screen. Project and path data come from MSuperAppUtil, which keeps them
 * per tenant and user. The agent id read in initialize is held in appCode for getConfig. The
 * isDownloading flag lets only one content download run at a time.
 */
package com.zalrevio.mobileplatform.workbench.util;

import android.net.Uri;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.mobileplatform.activity.SupperActivity;
import com.zalrevio.mobileplatform.mine.activity.FeedbackActivity;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;

import java.io.File;
import java.util.Locale;

import okhttp3.Response;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Cordova Plugin
 * 描述 - 程序助手jsBridge
 **/
public class MSuperApp extends BaseCordovaPlugin {
    /**
     * Read once in initialize and then passed to getProgramConfigs on every getConfig call; it is
     * an empty string when nothing was stored.
     */
    private String appCode;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        appCode = (String) SpfUtil.getValue("agent_id", "");
        // appCode只有一次有效性， 使用完成后置空
        SpfUtil.setValue("agent_id", null);
    }

    /**
     * Returns true for each listed action, even where the reply comes later from a background
     * task, and false for any other action; open sends no callback reply and finishes the activity
     * instead.
     */
    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) {
        switch (action) {
            case "exit":
                exit(callback);
                break;
            case "setProject":
                setProject(args, callback);
                break;
            case "getProject":
                getProject(callback);
                break;
            case "getConfig":
                getConfig(callback);
                break;
            case "downloadWebContent":
                downloadWebContent(args, callback);
                break;
            case "open":
                open(args);
                break;
            case "feedback":
                feedback(args, callback);
                break;
            default:
                return false;
        }
        return true;
    }

    // 关闭当前web界面
    private void exit(CallbackWrapper callback) {
        // finish() is posted to the UI thread, so success is sent before the activity has actually
        // closed.
        runOnUiThread(() -> activity.finish());
        callback.success();
    }

    // 设置当前项目
    private void setProject(JSONArray args, CallbackWrapper callback) {
        try {
            // The first argument is stored as raw text without checking that it is JSON;
            // getProject returns an empty object if it does not parse. A missing argument throws
            // JSONException and is reported through defError.
            MSuperAppUtil.setProject(args.getString(0));
            callback.success();
        } catch (JSONException e) {
            callback.defError(StrUtils.transformThrowable(e));
        }
    }

    // 获取当前项目
    private void getProject(CallbackWrapper callback) {
        callback.success(MSuperAppUtil.getProject());
    }

    // 获取程序配置
    private void getConfig(CallbackWrapper callback) {
        callback.success(MSuperAppUtil.getProgramConfigs(appCode));
    }

    /**
     * Set to true before the task is submitted and cleared in its finally block, so a second
     * request made while a download is running is rejected.
     */
    private boolean isDownloading;

    // 下载web内容
    private void downloadWebContent(JSONArray args, CallbackWrapper callback) {
        String url = args.optString(0);
        String programPath = MSuperAppUtil.getProgramPath();
        // Only URLs starting with "http" pass, which covers https as well; the program path must
        // already have been saved with setProgramPath or the request fails.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            if (TextUtils.isEmpty(programPath)) {
                callback.defError("不合法的appId");
                return;
            }
            if (isDownloading) {
                Timber.e("当前有下载任务正在进行");
                callback.defError("当前有下载任务正在进行");
                return;
            }
            isDownloading = true;
            // The download runs on Cordova's thread pool, so every callback below is sent from a
            // background thread.
            cordova.getThreadPool().submit(() -> {
                String zipFilePath = programPath + File.separator + "www.zip";
                File zipFile = new File(zipFilePath);
                try {
                    Response response = OkHttpUtil.get(url);
                    if (response != null && response.isSuccessful() && response.body() != null) {
                        OkHttpUtil.handleDownloadFile(zipFilePath, response, (progress, total) -> {
                            // Progress is a fraction formatted to two decimals, for example 512 of
                            // 2048 bytes gives "0.25" (some locales use a comma); progress
                            // messages carry code 1 and completion carries code 2, so the page can
                            // tell them apart.
                            String progressStr = String.format(Locale.getDefault(), "%.2f", progress * 1.0f / total);
                            callback.keep(true).success(1, progressStr);
                        });
                        // Extraction starts only after handleDownloadFile has returned, so it
                        // reads the finished file.
                        boolean result = FileManager.unZip(zipFile, new File(programPath, "www"));
                        if (result) {
                            callback.success(2, "热更新完成");
                        } else {
                            callback.defError("热更新包解压失败");
                        }
                    } else {
                        Timber.e("离线资源包下载失败！");
                        callback.defError("离线资源包下载失败:" + response.message());
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(StrUtils.transformThrowable(e));
                } finally {
                    // 删除无用的zip文件
                    IOUtils.delFileOrFolder(zipFile);
                    isDownloading = false;
                }
            });
        } else {
            callback.defError("不合法的url地址");
        }
    }

    // 跳转本地程序或第三方程序
    private void open(JSONArray args) {
        // A non-empty url takes priority over appId and path; when no options object is given,
        // appId and path stay null and are passed to startLocal as null.
        JSONObject jsonObject = args.optJSONObject(0);
        String appId = null;
        String path = null;
        String url = null;
        if (jsonObject != null) {
            appId = jsonObject.optString("appId", "");
            path = jsonObject.optString("path", "");
            url = jsonObject.optString("url", "");
        }
        if (!TextUtils.isEmpty(url)) {
            JumpParam param = new JumpParam(this.activity, url);
            param.setShareType(ShareType.ALL.value());
            WebAppActivity.jumpToWebPage(param);
        } else {
            SupperActivity.startLocal(activity, appId, path);
        }
        // The current web page closes in both branches, right after the next screen has been
        // started.
        activity.finish();
    }

    @Override
    public Uri remapUri(Uri uri) {
        return super.remapUri(uri);
    }

    // 问题反馈
    private void feedback(JSONArray args, CallbackWrapper callback) {
        // moduleName is required but logFilePath may be empty.
        JSONObject jsonObject = args.optJSONObject(0);
        if (null == jsonObject) {
            callback.paramsError("options不能为空");
            return;
        }
        String moduleName = jsonObject.optString("moduleName");
        String logFilePath = jsonObject.optString("logFilePath");
        if (StrUtils.isEmpty(moduleName)) {
            callback.paramsError("moduleName不能为空");
            return;
        }
        // 文件大小不超过5M
        File file = new File(FileManager.getAbsolutePath(logFilePath));
        // The limit is 5 × 1024 × 1024 = 5242880 bytes, and a file of exactly that size is
        // accepted. A log file that does not exist skips this check, and its path is still passed
        // to the feedback screen.
        if (file.exists() && (file.length() > 5 * 1024 * 1024)) {
            callback.paramsError("不允许提交超过5M大小的文件");
            return;
        }
        FeedbackActivity.start(this.activity, moduleName, file.getAbsolutePath());
        callback.success();
    }
}
