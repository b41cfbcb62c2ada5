/*
 * Exposes object storage transfers to a Cordova web page: single upload or download, batch upload
 * or download, and an object metadata lookup. onExecute maps each action name to a handler that
 * runs on Cordova's thread pool, so results arrive later through the callback. The single and
 * batch handlers stream events through one kept-open callback, each tagged with a number: 1 start,
 * 2 progress, 5 per-file batch progress, 4 error and 3 finish. headObject instead answers once
 * with a plain success or error. Every handler reads the object description from argument 0 and
 * client options from argument 1, and checks STS settings before asking OSSHelper for a client.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.alioss.OSSHelper;
import com.zalrevio.plugin.alioss.OSSObjectBatchInfo;
import com.zalrevio.plugin.alioss.OSSObjectInfo;
import com.zalrevio.plugin.alioss.OSSOptionsInfo;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AliOSSPlugin extends BaseCordovaPlugin {

    /**
     * Returns false only for unrecognised action names; true means the work was queued, not that
     * it succeeded, since the outcome is reported later through the callback.
     */
    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "putObject":
                handleObject(true, args, callback);
                break;
            case "getObject":
                handleObject(false, args, callback);
                break;
            case "headObject":
                headObject(args, callback);
                break;
            case "putObjects":
                handleObjects(true, args, callback);
                break;
            case "getObjects":
                handleObjects(false, args, callback);
                break;
            default:
                return false;
        }
        return true;
    }

    private void handleObject(final boolean isUpload, JSONArray args, CallbackWrapper callback) {
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Argument 0 is read inside the pool task, so a missing or non-object argument
                // surfaces as an error event rather than an exception from onExecute.
                final JSONObject json = args.optJSONObject(0);
                try {
                    // The start event goes out before validation, so even a parameter error is
                    // framed by a start event and a finish event.
                    onStart(callback);
                    if (json == null) {
                        onError(callback, args, "参数错误");
                        return;
                    }
                    OSSObjectInfo info = OSSObjectInfo.withJson(json);
                    OSSOptionsInfo options = OSSOptionsInfo.withJson(args.optJSONObject(1));
                    // checkParams gets isUpload because the required fields differ between upload
                    // and download; a non-empty result is the error message.
                    String error = info.checkParams(isUpload);
                    if (!TextUtils.isEmpty(error)) {
                        onError(callback, args, error);
                        return;
                    }
                    // A missing options argument falls back to default options rather than
                    // failing.
                    if (options == null) options = new OSSOptionsInfo();
                    // A null result means the STS settings are usable; otherwise it is either an
                    // okhttp Response, whose HTTP code and message are forwarded, or some other
                    // object sent as its string form with status -1.
                    Object stsError = options.checkStsParams(info.getFederationAuthUrl());
                    if (stsError == null) {
                        OSSClient client = OSSHelper.getOSSClient(activity, info.getEndPoint(), options);
                        // Each progress event carries the original request JSON, so the page can
                        // match progress to the object it asked for.
                        OSSProgressCallback progressCallback = (request, currentSize, totalSize) -> onProgress(callback, json, currentSize, totalSize);
                        if (isUpload) OSSHelper.resumeUpload(activity, client, info, progressCallback);
                        else OSSHelper.resumeDownload(client, info, progressCallback);
                    } else {
                        if (stsError instanceof Response) {
                            onError(callback, args, ((Response) stsError).code(), ((Response) stsError).message());
                        } else {
                            onError(callback, args, stsError + "");
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    if (e instanceof ServiceException) {
                        onError(callback, json, ((ServiceException) e).getStatusCode(), ((ServiceException) e).getMessage());
                    } else {
                        onError(callback, json, StrUtils.transformThrowable(e));
                    }
                } finally {
                    // Runs after the early returns as well, so every task ends with a finish
                    // event, which is the only event that releases the callback.
                    onFinish(callback);
                }
            }
        });
    }

    /**
     * Transfers a batch of objects that share one endpoint and one client, reporting each item
     * separately. One bad or failing item does not stop the rest.
     */
    private void handleObjects(final boolean isUpload, JSONArray args, final CallbackWrapper callback) {
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = args.optJSONObject(0);
                try {
                    onStart(callback);
                    if (json == null) {
                        onError(callback, args, "参数错误");
                        return;
                    }
                    OSSObjectBatchInfo info = OSSObjectBatchInfo.withJson(json);
                    OSSOptionsInfo options = OSSOptionsInfo.withJson(args.optJSONObject(1));
                    final JSONArray data = json.optJSONArray("data");
                    // The batch proceeds only with a non-empty endpoint and a non-empty data
                    // array; otherwise a single error event is sent.
                    if (!TextUtils.isEmpty(info.getEndPoint()) && data != null && data.length() != 0) {
                        if (options == null) options = new OSSOptionsInfo();
                        Object stsError = options.checkStsParams(info.getFederationAuthUrl());
                        if (stsError != null) {
                            if (stsError instanceof Response) {
                                onError(callback, args, ((Response) stsError).code(), ((Response) stsError).message());
                            } else {
                                onError(callback, args, stsError + "");
                            }
                            // Returning here still passes through the finally block, so the page
                            // receives a finish event after the STS error.
                            return;
                        }
                        OSSClient client = OSSHelper.getOSSClient(activity, info.getEndPoint(), options);
                        final int length = data.length();
                        for (int i = 0; i < length; i++) {
                            // Errors inside the loop carry the item's own JSON, so the page can
                            // tell which entry failed.
                            JSONObject object = data.optJSONObject(i);
                            try {
                                OSSObjectBatchInfo.OSSObject object1 = OSSObjectBatchInfo.OSSObject.withJson(object);
                                // An item without a bucket, object key or local path is reported
                                // and skipped; the loop continues with the next index.
                                if (TextUtils.isEmpty(object1.getBucket()) || TextUtils.isEmpty(object1.getObjectKey()) || TextUtils.isEmpty(object1.getObjectLocalPath())) {
                                    onError(callback, object, "参数错误");
                                    continue;
                                }
                                if (isUpload) OSSHelper.upload(client, object1);
                                else OSSHelper.download(client, object1);
                                // Progress counts items, not bytes, and is sent only after a
                                // successful transfer. For example, the third of four items yields
                                // 3 of 4. If an earlier item failed, the counts skip that number.
                                onProgress(callback, object, i + 1, length);
                                onFileProgress(callback, object, i + 1, length);
                            } catch (Exception e) {
                                Timber.e(e);
                                if (e instanceof ServiceException) {
                                    onError(callback, object, ((ServiceException) e).getStatusCode(), ((ServiceException) e).getMessage());
                                } else {
                                    onError(callback, object, StrUtils.transformThrowable(e));
                                }
                            }
                        }
                    } else {
                        Timber.e("data is empty");
                        onError(callback, args, "参数错误");
                    }
                } finally {
                    onFinish(callback);
                }
            }
        });
    }

    /**
     * Answers once with success or error and never keeps the callback open, unlike the streaming
     * handlers.
     */
    private void headObject(JSONArray args, CallbackWrapper callback) {
        cordova.getThreadPool().submit(() -> {
            OSSObjectInfo info = OSSObjectInfo.withJson(args.optJSONObject(0));
            // withJson is expected to return null when argument 0 is missing or unusable, which
            // ends the request with the fixed parameter error.
            if (info == null) {
                callback.defError("参数错误");
                return;
            }
            String errorMsg = info.checkParamsForHeader();
            if (!TextUtils.isEmpty(errorMsg)) {
                callback.defError(errorMsg);
                return;
            }
            OSSOptionsInfo options = OSSOptionsInfo.withJson(args.optJSONObject(1));
            if (options == null) options = new OSSOptionsInfo();
            Object stsError = options.checkStsParams(info.getFederationAuthUrl());
            if (stsError != null) {
                if (stsError instanceof Response) {
                    Response response = (Response) stsError;
                    callback.error(response.code(), response.message());
                } else {
                    callback.defError(stsError.toString());
                }
                return;
            }
            try {
                OSSClient client = OSSHelper.getOSSClient(activity, info.getEndPoint(), options);
                // The result of OSSHelper.head is passed straight to the page as the success
                // payload.
                callback.success(OSSHelper.head(client, info));
            } catch (Exception e) {
                Timber.e(e);
                callback.defError(e);
            }
        });
    }

    private void onStart(CallbackWrapper callback) {
        // keep(true) leaves the Cordova callback open, so further events can be sent on it.
        callback.keep(true).success(1, "onStart");
    }

    private void onProgress(CallbackWrapper callback, JSONObject object, long current, long total) {
        // Event 2 carries the subject object and the current and total values. These are bytes for
        // single transfers and item counts for batches.
        callback.keep(true).success(2, object, current, total);
    }

    private void onFileProgress(CallbackWrapper callback, JSONObject object, long current, long total) {
        callback.keep(true).success(5, object, current, total);
    }

    private void onFinish(CallbackWrapper callback) {
        // keep(false) closes the callback channel, so nothing sent after this event reaches the
        // page.
        callback.keep(false).success(3, "onFinish");
    }

    private void onError(CallbackWrapper callback, Object object, String message) {
        // Status -1 marks errors that have no HTTP or service status code.
        onError(callback, object, -1, message);
    }

    private void onError(CallbackWrapper callback, Object object, int statusCode, String message) {
        // Errors are delivered as success events numbered 4, and the callback stays open. The
        // page's success handler must therefore check the event number, and it gets the status and
        // message from the JSON built by CallbackWrapper.errorJSON.
        callback.keep(true).success(4, object, CallbackWrapper.errorJSON(statusCode, message));
    }
}
