/*
 * A Cordova plugin that takes or picks photos and videos, previews them, saves base64 images to
 * the gallery and uploads files. An upload either runs at once or is queued as database tasks for
 * a background service. execute dispatches on the action name. The camera and picker actions store
 * the callback and a fresh PhotoConfig in fields, then hand off to a parser that opens the screen;
 * onActivityResult later routes the result by request code to a thread-pool handler that answers
 * the stored callback. Files cross the JavaScript boundary as local ids built by pathToLocalId and
 * turned back into paths by localIdToPath. Uploads, EXIF reading and base64 encoding run on
 * Cordova's thread pool.
 */
package org.apache.cordova.YzsCamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.zalrevio.common.aes.MysoftAesBase64;
import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.BaseFileUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.UploadPhotoTask;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.service.UploadService;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.PictureUtil;
import com.zalrevio.util.UriCodecUtil;
import com.zalrevio.weizhushou.R;
import com.photoselector.model.AlbumModel;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.BasePhotoPreviewActivity;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.util.CommonUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.MFile.MFile;
import org.apache.cordova.PluginResult;
import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraLauncher extends CordovaPlugin implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Marks a local id: pathToLocalId prepends it, localIdToPath strips it, and the preview
     * actions use it to tell local ids from remote URLs.
     */
    private static final String WZS_RESOURCE_ID_PRIX = "content://com.zalrevio.weizhushou/";

    private static final int REQUEST_CAMERA = 1;

    /**
     * onActivityResult routes only these two codes; a result with any other request code gets no
     * reply.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 0X100;// 拍摄
    public static final int REQUEST_CODE_CHOOSE_IMAGE_VIDEO = 0X101;// 选择图片和视频

    /**
     * Callback of the latest takePicture or chooseImageVideo call. Each such call overwrites it,
     * so only the most recent picker session is answered, by onTakePhoto or onChooseImageVideo.
     */
    public CallbackContext takePictureCallBack;
    /**
     * Numeric codes 0, 1 and 2, read through value().
     */
    public enum Mode {
        IMG(0),
        VIDEO(1),
        ALL(2);
        private int _value;

        private Mode(int value) {
            this._value = value;
        }

        public int value() {
            return this._value;
        }
    }

    private static final String TAG = "CameraLauncher";

    /**
     * Replaced on each takePicture or chooseImageVideo call and filled in by the parser. When it
     * is non-null, its target width and height size the base64 previews built in the result
     * handlers.
     */
    private PhotoConfig config;

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Always true.
     * @throws JSONException
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // takePicture only records state and delegates; JavaScript gets its reply later, from
        // onTakePhoto.
        if (action.equals("takePicture")) {
            LogUtil.i(TAG, "插件调用 takePicture");
            takePictureCallBack = callbackContext;
            config = new PhotoConfig();
            // The parser receives this plugin and the stored callback; parse errors go through
            // that callback.
            ChooseImageOrVideoParseUtil.INSTANCE.parseChooseImage(args, config, this, takePictureCallBack);
            return true;
        } else if (action.equals("previewPicture")) {
            LogUtil.i(TAG, "插件调用 previewPicture");
            // Args are the current URL at index 0 and the URL list at index 1.
            String currentUrl = StringUtils.optString(args, 0);
            JSONArray jsonArray = args.optJSONArray(1);
            ArrayList<PhotoModel> photos = new ArrayList<>();
            if (!PluginUtils.isJsonArrayEmpty(jsonArray)) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String url = StringUtils.optString(jsonArray, i);
                    PhotoModel photoModel = new PhotoModel();
                    // Local ids are decoded to file paths so they can be matched against
                    // currentUrl below; other URLs go through UriCodecUtil.dealUrl.
                    if (url.startsWith(WZS_RESOURCE_ID_PRIX)) {
                        photoModel.setImagePath(localIdToPath(url));
                    } else {
                        photoModel.setImagePath(UriCodecUtil.dealUrl(url));
                    }
                    photos.add(photoModel);
                }

                //进行统一
                if (currentUrl.startsWith(WZS_RESOURCE_ID_PRIX)) {
                    currentUrl = localIdToPath(currentUrl);
                }

                int position = 0;
                boolean found = false;
                // Linear search ignoring case. With three photos and no match, the loop leaves
                // position at 3, one past the end, which the check below resets to 0.
                for (PhotoModel photoModel : photos) {
                    if (currentUrl.equalsIgnoreCase(photoModel.getImagePath())) {
                        found = true;
                        break;
                    }
                    position++;
                }
                // 未找到当前图片时从第一张开始
                if (!found) {
                    position = 0;
                }
                // The list and start index travel to the preview activity in a Bundle. Success is
                // sent as soon as the screen is launched, not when it closes.
                Bundle bundle = new Bundle();
                bundle.putSerializable("photos", photos);
                bundle.putInt("position", position);
                bundle.putInt("showMode", BasePhotoPreviewActivity.ShowMode.CHECK.value());
                bundle.putInt("previewMode", BasePhotoPreviewActivity.PreviewMode.PLUGIN.value());
                CommonUtils.launchActivity(cordova.getActivity(), PhotoPreviewActivity.class, bundle);
                if (callbackContext != null) {
                    callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"));
                }
            } else {
                // An absent or empty list gets code -1 with the parameter-error text.
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                }
            }
            return true;

        } else if (action.equals("uploadPicture")) {
            LogUtil.i(TAG, "插件调用 uploadPicture");
            // Runs on the thread pool because, with uploadNow, uploadImage calls the blocking
            // upload for each file and waits for its boolean result.
            this.cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Positional args are 0 appCode, 1 maxK, 2 uploadNow, 4 the local id array and
                    // 5 isOriginal; index 3 is never read.
                    String appCode = StringUtils.optString(args, 0);
                    // maxK falls back to 300 when it is missing or not positive; for example, 0 or
                    // -5 becomes 300.
                    int maxK = args.optInt(1, 300);
                    if (maxK <= 0) {
                        maxK = 300;
                    }
                    boolean uploadNow = args.optBoolean(2, false);
                    JSONArray localIds = args.optJSONArray(4);
                    boolean isOriginal = args.optBoolean(5, false);
                    if (!PluginUtils.isJsonArrayEmpty(localIds)) {
                        uploadImage(cordova.getActivity(), MFile.UPLOAD_TYPE.IMAGE.value(), appCode, maxK, uploadNow, localIds, isOriginal, callbackContext);
                    } else {
                        if (callbackContext != null) {
                            callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                        }
                    }
                }
            });
            return true;
        } else if (action.equals("uploadPictureV2")) {
            LogUtil.i(TAG, "插件调用 uploadPictureV2");
            this.cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Takes a single options object with appCode, maxSize, interval, sync,
                    // isOriginal and one localId.
                    JSONObject obj = args.optJSONObject(0);
                    if (obj != null) {
                        String appCode = obj.optString("appCode", "");
                        int maxK = obj.optInt("maxSize", 300);
                        if (maxK <= 0) {
                            maxK = 300;
                        }
                        // interval has a floor of 1000: 500 becomes 1000, while 3000 stays as it
                        // is.
                        int interval = obj.optInt("interval", 1000);
                        if (interval < 1000) {
                            interval = 1000;
                        }
                        boolean uploadNow = obj.optBoolean("sync", false);
                        boolean isOriginal = obj.optBoolean("isOriginal", false);
                        // The id is decoded to a path that must name an existing file; otherwise
                        // the reply is -1 and no upload starts.
                        String localId = localIdToPath(StringUtils.getNoneNullString(obj.optString("localId", "")));
                        if (!FileUtil.isFileExists(localId)) {
                            if (callbackContext != null) {
                                callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                            }
                            return;
                        }
                        // onProgress passes true as the last sendCallBack argument, while success
                        // and failure pass false, so only progress replies differ from the final
                        // ones.
                        uploadImageV2(cordova.getActivity(), MFile.UPLOAD_TYPE.IMAGE.value(), appCode, maxK, uploadNow, localId, isOriginal, interval, new FileUploadUtil.ResultCall() {
                            @Override
                            public void onProgress(@Nullable JSONObject result) {
                                PluginUtils.sendCallBack(callbackContext, PluginResult.Status.OK, result, true);
                            }

                            @Override
                            public void onSuccess(@Nullable JSONObject result) {
                                PluginUtils.sendCallBack(callbackContext, PluginResult.Status.OK, result, false);
                            }

                            @Override
                            public void onFailure(@Nullable JSONObject result) {
                                PluginUtils.sendCallBack(callbackContext, PluginResult.Status.ERROR, result, false);
                            }
                        });
                    } else {
                        if (callbackContext != null) {
                            callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                        }
                    }
                }
            });
            return true;
        } else if (action.equals("getPictureById")) {
            LogUtil.i(TAG, "插件调用 getPictureById");
            // Args are 0 maxK, with the same fallback to 300, and 1 an array of local ids.
            int maxK = args.optInt(0, 300);
            if (maxK <= 0) {
                maxK = 300;
            }
            JSONArray localIds = args.optJSONArray(1);
            LogUtil.i(this.getClass(), " getPictureById maxK=" + maxK);
            if (!PluginUtils.isJsonArrayEmpty(localIds)) {
                generatePictureById(maxK, localIds, callbackContext);
            } else {
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                }
            }
            return true;

        } else if (action.equals("saveToAlbum")) {
            LogUtil.i(TAG, "插件调用 saveToAlbum");
            // Reply codes are -1 for a missing object or empty base64, -2 for refused storage
            // permission, and -3 when decoding or saving fails.
            JSONObject obj = args.optJSONObject(0);
            if (obj != null) {
                String base64 = obj.optString("base64", "");
                if (!StringUtils.isNull(base64)) {
                    // RxPermissions is created and asked on the UI thread. The host activity must
                    // be a FragmentActivity for this cast to succeed.
                    cordova.getActivity().runOnUiThread(() -> {
                        FragmentActivity activity = (FragmentActivity) cordova.getActivity();
                        new RxPermissions(activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(aBoolean -> {
                            if (aBoolean) {//授予了权限
                                // Once permission is granted, decoding and writing run on the
                                // thread pool instead of the UI thread.
                                cordova.getThreadPool().execute(() -> {
                                    String base64Data = obj.optString("base64", "");
                                    // Any data URI header is dropped by keeping the text between
                                    // the first and second commas: data:image/png;base64,AAAA
                                    // gives AAAA. Text with no comma is used whole.
                                    String[] arr = base64Data.split(",");
                                    String base64Str = arr.length > 1 ? arr[1] : base64Data;
                                    byte[] decode;
                                    try {
                                        // Malformed base64 becomes an empty array. That decodes to
                                        // a null bitmap and ends in the -3 error.
                                        decode = Base64.decode(base64Str, Base64.DEFAULT);
                                    } catch (IllegalArgumentException e) {
                                        decode = new byte[0];
                                    }
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                                    // A null bitmap skips the album write, leaving finalPath null.
                                    // The current time in milliseconds serves as the file name.
                                    String finalPath = bitmap == null ? null : FileUtil.writeBitmapToAlbum(cordova.getActivity(), bitmap, System.currentTimeMillis() + "", true);
                                    LogUtil.i(this.getClass(), "finalPath = " + finalPath);
                                    if (StringUtils.isNull(finalPath)) {
                                        if (callbackContext != null) {
                                            callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-3, cordova.getActivity().getString(R.string.image_save_fail)));
                                        }
                                    } else {
                                        JSONObject resultObj = new JSONObject();
                                        try {
                                            resultObj.put("code", 0);
                                            resultObj.put("message", "success");
                                            // The saved file is returned as a local id, so the
                                            // upload and preview actions can use it.
                                            resultObj.put("localId", pathToLocalId(finalPath));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (callbackContext != null) {
                                            callbackContext.success(resultObj);
                                        }
                                    }
                                });
                            } else {//没有授予权限
                                // On refusal, the permission tip is shown before the -2 reply.
                                PermissionUtil.showPermissionTip(cordova.getActivity(), R.string.p_write_ext_tip, true);
                                if (callbackContext != null) {
                                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-2, cordova.getActivity().getString(R.string.save_ablum_permission)));
                                }
                            }
                        });
                    });
                } else {
                    if (callbackContext != null) {
                        callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                    }
                }
            } else {
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                }
            }
        } else if (action.equals("chooseImageVideo")) {
            LogUtil.i(TAG, "插件调用 chooseImageVideo");
            // The callback is stored before the null check, so a missing options object still
            // replaces the pending callback before the -1 reply.
            takePictureCallBack = callbackContext;
            JSONObject obj = args.optJSONObject(0);
            if (obj != null) {
                config = new PhotoConfig();
                ChooseImageOrVideoParseUtil.INSTANCE.parseChooseImageVideo(obj, config, this, takePictureCallBack);
                return true;
            } else {
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                }
            }
            return true;
        } else if (action.equals("uploadVideo")) {
            LogUtil.i(TAG, "插件调用 uploadVideo");
            // The upload uses the FILE upload type, maxK 0 and isOriginal true.
            // VideoUploadCallback reshapes the result keys before they reach JavaScript.
            this.cordova.getThreadPool().execute(() -> {
                JSONObject obj = args.optJSONObject(0);
                if (obj == null) {
                    PluginUtils.sendCallBack(callbackContext, PluginResult.Status.ERROR, PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)), false);
                    return;
                }
                String localId = localIdToPath(StringUtils.getNoneNullString(obj.optString("localId", "")));
                String appCode = obj.optString("appCode", "");
                boolean uploadNow = obj.optBoolean("sync", false);
                int interval = obj.optInt("interval", 1000);
                if (interval < 1000) {
                    interval = 1000;
                }
                if (!FileUtil.isFileExists(localId)) {
                    PluginUtils.sendCallBack(callbackContext, PluginResult.Status.ERROR, PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)), false);
                    return;
                }
                uploadImageV2(cordova.getActivity(), MFile.UPLOAD_TYPE.FILE.value(), appCode, 0, uploadNow, localId, true, interval, new VideoUploadCallback(this, callbackContext));
            });
        } else if (action.equals("previewImageVideo")) {
            LogUtil.i(TAG, "插件调用 previewImageVideo");
            JSONObject obj = args.optJSONObject(0);
            if (obj == null) {
                PluginUtils.sendCallBack(callbackContext, PluginResult.Status.ERROR, PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)), false);
                return true;
            }
            // Each urls entry is an object with url and type. Non-object entries are skipped, and
            // any type other than video is treated as a photo.
            JSONArray jsonArray = obj.optJSONArray("urls");
            ArrayList<PhotoModel> photos = new ArrayList<>();
            if (!PluginUtils.isJsonArrayEmpty(jsonArray)) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        PhotoModel photoModel = new PhotoModel();
                        String url = jsonObject.optString("url", "");
                        String type = jsonObject.optString("type", "image");
                        if (url.startsWith(WZS_RESOURCE_ID_PRIX)) {
                            photoModel.setImagePath(localIdToPath(url));
                        } else {
                            photoModel.setImagePath(UriCodecUtil.dealUrl(url));
                        }
                        if (type.equals("video")) {
                            photoModel.setType(AlbumModel.Type.VIDEO.value());
                        } else {
                            photoModel.setType(AlbumModel.Type.PHOTO.value());
                        }
                        photos.add(photoModel);
                    }
                }
                // current is clamped into range: with two items, 5 becomes 1 and -3 becomes 0. If
                // every entry was skipped, size 0 first gives -1, which then becomes 0.
                int current = obj.optInt("current", 0);
                if (current >= photos.size()) {
                    current = photos.size() - 1;
                }
                if (current < 0) {
                    current = 0;
                }
                // This local variable shadows the config field; only autoPlayVideo is read from
                // it.
                JSONObject config = obj.optJSONObject("config");
                boolean autoPlayVideo = false;
                if (config != null) {
                    autoPlayVideo = config.optBoolean("autoPlayVideo", false);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("photos", photos);
                bundle.putInt("position", current);
                bundle.putInt("showMode", BasePhotoPreviewActivity.ShowMode.CHECK.value());
                bundle.putInt("previewMode", BasePhotoPreviewActivity.PreviewMode.PLUGIN.value());
                bundle.putBoolean("autoPlayVideo", autoPlayVideo);
                CommonUtils.launchActivity(cordova.getActivity(), PhotoPreviewActivity.class, bundle);
                // Success is sent as soon as the preview activity is launched.
                PluginUtils.sendCallBack(callbackContext, PluginResult.Status.OK, PluginUtils.jsonObectWithCodeAndMessage(0, "success"), false);
            } else {
                PluginUtils.sendCallBack(callbackContext, PluginResult.Status.ERROR, PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)), false);
            }
            return true;
        }
        return true;
    }

    //上传图片
    public static void uploadImage(Activity currentActivity, int uploadType, String appCode, int maxK, boolean uploadNow, JSONArray localIds, boolean isOriginal, CallbackContext callbackContext) {
        // Ids are decoded to paths, and files that do not exist are dropped without notice. If
        // none remain, the reply is -1.
        ArrayList<String> imageUrls = new ArrayList<>();
        for (int i = 0; i < localIds.length(); i++) {
            String localId = localIdToPath(StringUtils.getNoneNullString(localIds.optString(i, "")));
            if (FileUtil.isFileExists(localId)) {
                imageUrls.add(localId);
            }
        }
        if (ListUtil.isEmpty(imageUrls)) {
            if (callbackContext != null) {
                callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, currentActivity.getString(R.string.plugin_param_err)));
            }
            return;
        }
        JSONArray resultArr = new JSONArray();
        // With uploadNow, files upload one by one on the calling thread and only successes enter
        // the result, so the reply is an empty array when every upload fails. With no network, the
        // reply is -2 and nothing is queued.
        if (uploadNow) {
            if (NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet) {//如果没有网络，直接抛出错误。
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-2, currentActivity.getString(R.string.plugin_net_unused)));
                }
            } else {//有网络，直接执行上传操作
                FileUploadUtil fileUploadUtil = new FileUploadUtil();
                for (String url : imageUrls) {
                    // The object key comes from appCode plus the file's MD5 and suffix. Identical
                    // content under one appCode therefore gives the same key and the same server
                    // URL.
                    String fileMD5 = fileUploadUtil.appendObjectKey(appCode, FileUtil.getFileMD5(new File(url)) + "." + BaseFileUtils.parseFileSuffix(url));
                    // The server URL is derived from the key before the upload; the upload call
                    // itself returns only a boolean.
                    String imgId = FileUploadUtil.getRemoteUrl(fileMD5);
                    // 下面这个才是上传的地方
                    if (fileUploadUtil.uploadDataToAliYun(uploadType, appCode, url, fileMD5, isOriginal ? 1 : 0, maxK)) {//成功
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("localResourceId", pathToLocalId(url));
                            obj.put("serverUrl", imgId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        resultArr.put(obj);
                    }
                }
                if (callbackContext != null) {
                    callbackContext.success(resultArr);
                }
            }
        } else {
            // In deferred mode, each file gets its predicted server URL in the reply and a saved
            // UploadPhotoTask row. The reply goes out before UploadService is started, and any
            // failure to start it is ignored.
            FileUploadUtil fileUploadUtil = new FileUploadUtil();
            for (String url : imageUrls) {
                String fileMD5 = fileUploadUtil.appendObjectKey(appCode, FileUtil.getFileMD5(new File(url)) + "." + BaseFileUtils.parseFileSuffix(url));
                String imgId = FileUploadUtil.getRemoteUrl(fileMD5);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("localResourceId", pathToLocalId(url));
                    obj.put("serverUrl", imgId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                resultArr.put(obj);//添加到结果数据中

                //插入上传数据
                UploadPhotoTask task = new UploadPhotoTask();
                task.appCode = appCode;
                task.maxK = maxK;
                task.objectKey = fileMD5;//文件相对路径+md5+.文件扩展
                task.filePath = url;//本地完整的文件路径和文件名
                task.isOriginal = isOriginal ? 1 : 0;
                task.uploadType = uploadType;
                task.save();
            }
            if (callbackContext != null) {
                callbackContext.success(resultArr);
            }
            //启动上传服务
            try {
                Intent intent = new Intent(currentActivity, UploadService.class);
                currentActivity.startService(intent);
            } catch (Exception e) {
            }
        }
    }

    //上传图片或者文件
    public static void uploadImageV2(Activity currentActivity, int uploadType, String appCode, int maxK, boolean uploadNow, String file, boolean isOriginal, int interval, FileUploadUtil.ResultCall resultCall) {
        // A single-file version of uploadImage that reports through ResultCall instead of a
        // CallbackContext; the branches here tolerate a null resultCall.
        if (uploadNow) {
            // With no network, onFailure gets -2 and nothing is queued or uploaded.
            if (NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet) {//如果没有网络，直接抛出错误。
                if (resultCall != null) {
                    resultCall.onFailure(PluginUtils.jsonObectWithCodeAndMessage(-2, currentActivity.getString(R.string.plugin_net_unused)));
                }
            } else {//有网络，直接执行上传操作
                FileUploadUtil fileUploadUtil = new FileUploadUtil();
                String fileMD5 = fileUploadUtil.appendObjectKey(appCode, FileUtil.getFileMD5(new File(file)) + "." + BaseFileUtils.parseFileSuffix(file));
                // resultCall and the file's local id are passed into the V2 upload call, which
                // reports progress, success and failure through resultCall itself.
                fileUploadUtil.uploadDataToAliYunV2(uploadType, appCode, file, pathToLocalId(file), fileMD5, isOriginal ? 1 : 0, maxK, interval,resultCall);
            }
        } else {
            // The deferred branch mirrors uploadImage: it queues one task, calls onSuccess with
            // the predicted URL, then starts UploadService.
            FileUploadUtil fileUploadUtil = new FileUploadUtil();
            String fileMD5 = fileUploadUtil.appendObjectKey(appCode, FileUtil.getFileMD5(new File(file)) + "." + BaseFileUtils.parseFileSuffix(file));
            String imgId = FileUploadUtil.getRemoteUrl(fileMD5);
            JSONObject obj = new JSONObject();
            try {
                obj.put("localResourceId", pathToLocalId(file));
                obj.put("serverUrl", imgId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //插入上传数据
            UploadPhotoTask task = new UploadPhotoTask();
            task.appCode = appCode;
            task.maxK = maxK;
            task.objectKey = fileMD5;//文件相对路径+md5+.文件扩展
            task.filePath = file;//本地完整的文件路径和文件名
            task.isOriginal = isOriginal ? 1 : 0;
            task.uploadType = uploadType;
            task.save();
            if (resultCall != null) {
                resultCall.onSuccess(obj);
            }
            //启动上传服务
            try {
                Intent intent = new Intent(currentActivity, UploadService.class);
                currentActivity.startService(intent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onMediaScannerConnected() {

    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

    }

    //--------------------------------------------------------------------------
    // LOCAL METHODS
    //--------------------------------------------------------------------------

    /**
     * Called when the camera view exits.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param intent      An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            onTakePhoto(requestCode, resultCode, intent);//拍摄
        } else if (requestCode == REQUEST_CODE_CHOOSE_IMAGE_VIDEO) {
            onChooseImageVideo(requestCode, resultCode, intent);//选择图片视频
        }
    }

    private void onTakePhoto(int requestCode, int resultCode, Intent intent) {
        // EXIF reading and base64 encoding of each image run on the thread pool, not the thread
        // that delivered the result.
        this.cordova.getThreadPool().execute(() -> {
            JSONArray resultArray = new JSONArray();
            // A cancelled or empty result still reaches the callback below, as an empty array.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Bundle bundle = intent.getBundleExtra("result");
                if (bundle != null) {
                    // The picker returns a Bundle under result, holding a paths list and an
                    // isOriginal flag.
                    ArrayList<String> imagePaths = bundle.getStringArrayList("paths");//response data
                    boolean isOriginal = bundle.getBoolean("isOriginal", false);

                    if (!ListUtil.isEmpty(imagePaths)) {
                        // The host activity must be a SoftBaseActivity; it shows the progress
                        // dialog around the loop.
                        SoftBaseActivity context = (SoftBaseActivity) cordova.getActivity();
                        context.showProgressDialog(context.getString(R.string.plugin_photo_processing));
                        for (String picPath : imagePaths) {
                            if (FileUtil.isFileExists(picPath)) {
                                JSONObject obj = new JSONObject();
                                try {

                                    String localId = pathToLocalId(picPath);
                                    // Tags missing from the file come back as null for the strings
                                    // and -1 for height and width.
                                    ExifInterface exifInterface = new ExifInterface(picPath);
                                    JSONObject exif = new JSONObject();
                                    exif.put("time", exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
                                    exif.put("make", exifInterface.getAttribute(ExifInterface.TAG_MAKE));
                                    exif.put("model", exifInterface.getAttribute(ExifInterface.TAG_MODEL));
                                    exif.put("height", exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1));
                                    exif.put("width", exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1));

                                    obj.put("localResourceId", localId);
                                    obj.put("exif", exif);
                                    // The data field appears only when config is set, holding a
                                    // jpg data URI scaled to the target size.
                                    if (config != null) {
                                        String preUrl = "data:image/jpg;base64,";
                                        String data = PictureUtil.bitmapToString(picPath, config.getTargetWidth(), config.getTargetHeight());
                                        obj.put("data", preUrl + data);
                                    }
                                    //是否是原图
                                    obj.put("isOriginal", isOriginal);
                                } catch (Exception e) {
                                    // A failure on one file is logged and that file skipped, so
                                    // the array holds only files that were fully processed, in
                                    // their original order.
                                    LogUtil.i(getClass(), e);
                                    continue;
                                }
                                resultArray.put(obj);
                            }
                        }
                        context.hideProgressDialog();
                    }
                }
            }
            // Replies success even when nothing was returned.
            if (this.takePictureCallBack != null) {
                takePictureCallBack.success(resultArray);
            }
        });
    }

    private void onChooseImageVideo(int requestCode, int resultCode, Intent intent) {
        this.cordova.getThreadPool().execute(() -> {
            // The result object has images and videos arrays; each key is present only when its
            // array is non-empty, so a cancel gives an empty object.
            JSONObject resultObject = new JSONObject();
            JSONArray images = new JSONArray();
            JSONArray videos = new JSONArray();
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Bundle bundle = intent.getBundleExtra("result");
                if (bundle != null) {
                    // pathModels is a serialized list of PhotoModel. Entries that are null, of
                    // another type, or fail to build are dropped.
                    ArrayList<PhotoModel> list = (ArrayList<PhotoModel>) bundle.getSerializable("pathModels");//response data
                    boolean isOriginal = bundle.getBoolean("isOriginal", false);
                    if (!ListUtil.isEmpty(list)) {
                        SoftBaseActivity context = (SoftBaseActivity) cordova.getActivity();
                        context.showProgressDialog(context.getString(R.string.plugin_photo_processing));
                        for (PhotoModel photoModel : list) {
                            if (photoModel == null) {
                                continue;
                            }
                            if (photoModel.getType() == AlbumModel.Type.PHOTO.value()) {
                                JSONObject obj = buildPhotoJson(photoModel, isOriginal);
                                if (obj != null) {
                                    images.put(obj);
                                }
                            } else if (photoModel.getType() == AlbumModel.Type.VIDEO.value()) {
                                JSONObject obj = buildVideoJson(photoModel);
                                if (obj != null) {
                                    videos.put(obj);
                                }
                            }

                        }
                        context.hideProgressDialog();
                    }
                }
            }
            try {
                if (!PluginUtils.isJsonArrayEmpty(images)) {
                    resultObject.put("images", images);
                }
                if (!PluginUtils.isJsonArrayEmpty(videos)) {
                    resultObject.put("videos", videos);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (this.takePictureCallBack != null) {
                takePictureCallBack.success(resultObject);
            }
        });
    }

    @Nullable
    private JSONObject buildPhotoJson(PhotoModel photoModel, boolean isOriginal) {
        // Builds the same data as onTakePhoto, but under the keys localId and image instead of
        // localResourceId and data. Any exception makes it return null, so the caller drops the
        // item.
        JSONObject obj = null;
        if (photoModel != null) {
            if (FileUtil.isFileExists(photoModel.getImagePath())) {
                obj = new JSONObject();
                try {
                    String localId = pathToLocalId(photoModel.getImagePath());
                    ExifInterface exifInterface = new ExifInterface(photoModel.getImagePath());
                    JSONObject exif = new JSONObject();
                    exif.put("time", exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
                    exif.put("make", exifInterface.getAttribute(ExifInterface.TAG_MAKE));
                    exif.put("model", exifInterface.getAttribute(ExifInterface.TAG_MODEL));
                    exif.put("height", exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1));
                    exif.put("width", exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1));

                    obj.put("localId", localId);
                    obj.put("exif", exif);
                    if (config != null) {
                        String preUrl = "data:image/jpg;base64,";
                        String data = PictureUtil.bitmapToString(photoModel.getImagePath(), config.getTargetWidth(), config.getTargetHeight());
                        obj.put("image", preUrl + data);
                    }
                    //是否是原图
                    obj.put("isOriginal", isOriginal);
                } catch (Exception e) {
                    obj = null;
                }
            }
        }
        return obj;
    }

    @Nullable
    private JSONObject buildVideoJson(PhotoModel photoModel) {
        // Returns a local id, a first-frame preview, the duration and file details, or null when
        // the file is missing or anything throws.
        JSONObject obj = null;
        if (photoModel != null) {
            if (FileUtil.isFileExists(photoModel.getImagePath())) {
                obj = new JSONObject();
                try {
                    String localId = pathToLocalId(photoModel.getImagePath());
                    StringBuilder localIdVideo = new StringBuilder();
                    Bitmap firstFrame;
                    // submit().get() makes Glide load the first frame synchronously and blocks the
                    // thread, so this must not run on the main thread; here it runs from
                    // onChooseImageVideo's thread-pool task.
                    firstFrame = Glide.with(cordova.getActivity()).asBitmap().load(photoModel.getImagePath()).submit().get();
                    if (firstFrame != null) {
                        // The frame is compressed by PictureUtil.compressStream and base64 encoded
                        // with NO_WRAP behind a jpg data URI prefix. Without a frame or stream,
                        // image stays an empty string.
                        ByteArrayOutputStream baos = PictureUtil.compressStream(firstFrame, 200);
                        if (baos != null) {
                            localIdVideo.append("data:image/jpg;base64,");
                            localIdVideo.append(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
                        }
                        // The bitmap is recycled once its bytes are captured, and the stream is
                        // closed after that.
                        if (!firstFrame.isRecycled()) {
                            firstFrame.recycle();
                        }

                        if (baos != null) {
                            baos.close();
                        }
                    }

                    obj.put("localId", localId);
                    obj.put("image", localIdVideo.toString());
                    // The duration is divided by 1000 with integer truncation: 2500 gives 2.
                    obj.put("duration", photoModel.getDuration() / 1000L);
                    JSONObject exif = new JSONObject();
                    exif.put("size", photoModel.getFileSize());
                    exif.put("format", photoModel.getFormat());
                    obj.put("exif", exif);
                } catch (Exception e) {
                    obj = null;
                }
            }
        }
        return obj;
    }

    /**
     * 根据图片路径生成 localId
     *
     * @param url
     * @return
     */
    public static String pathToLocalId(String url) {
        // Input that StringUtils.isNull reports as empty is returned unchanged.
        if (StringUtils.isNull(url)) {
            return url;
        }
        // The result is the prefix followed by encodeToString of the UTF-8 path bytes, with
        // NO_WRAP so the id has no line breaks; localIdToPath reverses these steps.
        StringBuilder localId = new StringBuilder();
        localId.append(WZS_RESOURCE_ID_PRIX);
        try {
            localId.append(MysoftAesBase64.encodeToString(url.getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return localId.toString();
    }

    /**
     * 根据 locaID 生成图片路径
     *
     * @param localId
     * @return
     */
    public static String localIdToPath(String localId) {
        if (StringUtils.isNull(localId)) {
            return localId;
        }
        // The prefix is removed by replaceAll, so the argument may arrive with or without it.
        localId = localId.replaceAll(WZS_RESOURCE_ID_PRIX, "");
        try {
            // The bytes are decoded and read back as UTF-8. If this throws, the method returns the
            // input with the prefix already stripped.
            byte[] bytes = MysoftAesBase64.decode(localId, Base64.NO_WRAP);
            return new String(bytes, "UTF-8");
        } catch (Exception exception) {
        }
        return localId;
    }

    //根据图片localId,生成图片对象
    public void generatePictureById(final int maxK, final JSONArray localIds, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Output order matches the input ids. Each object echoes the id as localResourceId
                // and carries a data field.
                JSONArray resultArray = new JSONArray();
                try {
                    if (!PluginUtils.isJsonArrayEmpty(localIds)) {
                        JSONObject obj;
                        String url;
                        String localId;
                        for (int i = 0; i < localIds.length(); i++) {
                            obj = new JSONObject();
                            localId = StringUtils.optString(localIds, i);
                            obj.put("localResourceId", localId);
                            url = localIdToPath(localId);
                            LogUtil.i(getClass(), "pathString=" + url + " exist=" + FileUtil.isFileExists(url));
                            // data holds a jpg data URI from PictureUtil.bitmapToString, limited
                            // by maxK, or an empty string when the decoded path has no file.
                            if (FileUtil.isFileExists(url)) {
                                String preUrl = "data:image/jpg;base64,";
                                String data = PictureUtil.bitmapToString(url, maxK);
                                obj.put("data", preUrl + data);
                            } else {
                                obj.put("data", "");
                            }
                            resultArray.put(obj);
                        }
                    }
                    if (callbackContext != null) {
                        callbackContext.success(resultArray);
                    }
                } catch (Exception e) {
                    LogUtil.i(this.getClass(), e);
                    if (callbackContext != null) {
                        callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                    }
                }
            }
        });
    }
}
