/*
 * Cordova plugin that handles two actions, upload and preview, each reading its options from the
 * first argument object. Upload turns a local id into a file path, checks that the file exists,
 * and hands the upload to CameraLauncher as the FILE type. It then relays progress, success and
 * failure to the JavaScript callback as they arrive. Preview checks that the URL is http(s) and
 * works out the file extension. It opens image types in the photo previewer and everything else in
 * the file reader activity.
 */
package org.apache.cordova.MFile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.common.util.BaseFileUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.file.activity.FileReaderPreActivity;
import com.zalrevio.mobileplatform.file.entity.FileInfo;
import com.zalrevio.mobileplatform.file.util.FileReaderHelper;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.UriCodecUtil;
import com.zalrevio.weizhushou.R;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.BasePhotoPreviewActivity;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.YzsCamera.CameraLauncher;
import org.apache.cordova.YzsCamera.FileUploadUtil;
import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MFile extends CordovaPlugin {

    /**
     * Numeric upload categories passed to the uploader; this plugin only sends FILE.
     */
    public enum UPLOAD_TYPE {
        IMAGE(0),//图片
        FILE(1);//文件
        private int value = 0;

        UPLOAD_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Returns true for both recognised actions even when parameters are bad, because the error is
     * reported through the callback; any other action returns false.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if (action.equalsIgnoreCase("uploadFile")) {//上传文件
            JSONObject jsonObject = args.optJSONObject(0);
            String accession = "";
            boolean sync = false;
            String localId = "";
            // Interval defaults to 1000 and is floored at 1000, so a caller sending 500 gets 1000.
            int interval = 1000;
            if (jsonObject != null) {
                accession = jsonObject.optString("appCode", "");
                sync = jsonObject.optBoolean("sync", false);
                localId = jsonObject.optString("localId", "");
                interval = jsonObject.optInt("interval", 1000);
                if (interval < 1000) {
                    interval = 1000;
                }
            }
            // A missing localId becomes an empty string before conversion, and a path that does
            // not point to an existing file ends the call with error code -1.
            String filePath = CameraLauncher.localIdToPath(StringUtils.getNoneNullString(localId));
            if (!FileUtil.isFileExists(filePath)) {
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1,
                            cordova.getActivity().getString(R.string.plugin_param_err)));
                }
                return true;
            }
            // Progress results pass true as the final sendCallBack flag, while success and failure
            // pass false, so progress can repeat before one terminal result.
            CameraLauncher.uploadImageV2(cordova.getActivity(), UPLOAD_TYPE.FILE.value(), accession, 0, sync, filePath, true, interval, new FileUploadUtil.ResultCall() {
                @Override
                public void onProgress(JSONObject result) {
                    PluginUtils.sendCallBack(callbackContext, PluginResult.Status.OK, result, true);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    PluginUtils.sendCallBack(callbackContext, PluginResult.Status.OK, result, false);
                }

                @Override
                public void onFailure(JSONObject result) {
                    PluginUtils.sendCallBack(callbackContext, PluginResult.Status.ERROR, result, false);
                }
            });
            // Returns at once; results reach JavaScript later through the ResultCall methods.
            return true;
        } else if (action.equalsIgnoreCase("filePreview")) {//预览文件
            JSONObject jsonObject = args.optJSONObject(0);
            String fileUrl = "";
            String fileName = "";
            String fileExt = "";
            Long fileSize = 0L;
            String downloadBtnName = "";
            if (jsonObject != null) {
                fileUrl = jsonObject.optString("fileUrl", "");
                fileName = jsonObject.optString("fileName", "");
                fileExt = jsonObject.optString("fileExtension", "");
                fileSize = jsonObject.optLong("fileSize", 0L);
                downloadBtnName = jsonObject.optString("downloadBtnName", "");
            }
            if (TextUtils.isEmpty(fileUrl) || (!fileUrl.startsWith("https://") && !fileUrl.startsWith("http://"))) {
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_param_err)));
                }
                return true;
            }
            //未传后缀名时，依次从文件名和url中解析
            if (TextUtils.isEmpty(fileExt)) {
                fileExt = BaseFileUtils.parseFileSuffix(fileName);
            }
            if (TextUtils.isEmpty(fileExt)) {
                fileExt = BaseFileUtils.parseFileSuffix(fileUrl);
            }
            // An extension resolved from the parameter, the file name or the URL is matched
            // exactly against the supported image list. An empty result from all three falls
            // through to the file reader.
            if (FileReaderHelper.INSTANCE.getSupportImg().contains(fileExt)) {
                ArrayList<PhotoModel> photos = new ArrayList<>();
                PhotoModel photoModel = new PhotoModel();
                // The previewer gets a single photo at position 0, built from the URL after
                // UriCodecUtil.dealUrl processing.
                photoModel.setImagePath(UriCodecUtil.dealUrl(fileUrl));
                photos.add(photoModel);
                Bundle bundle = new Bundle();
                bundle.putSerializable("photos", photos);
                bundle.putInt("position", 0);
                bundle.putInt("showMode", BasePhotoPreviewActivity.ShowMode.CHECK.value());
                bundle.putInt("previewMode", BasePhotoPreviewActivity.PreviewMode.PLUGIN.value());
                CommonUtils.launchActivity(cordova.getActivity(), PhotoPreviewActivity.class, bundle);
            } else {
                // Non-image files go to the reader with all five values; an absent size travels as
                // 0.
                Intent intent = new Intent(cordova.getActivity(), FileReaderPreActivity.class);
                intent.putExtra("fileInfo", new FileInfo(fileUrl, fileName, fileExt, fileSize, downloadBtnName));
                cordova.getActivity().startActivity(intent);
            }
            // Success is reported as soon as the activity is launched, not when the user finishes
            // viewing.
            if (callbackContext != null) {
                callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, ""));
            }
            return true;
        }
        return false;
    }

}
