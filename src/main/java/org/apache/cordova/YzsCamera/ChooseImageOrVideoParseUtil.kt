/*
 * Turns JavaScript arguments from a Cordova call into PhotoConfig settings, then opens
 * PhotoSelectorActivity for a result through the Cordova interface held by the given
 * CameraLauncher. parseChooseImage reads a positional JSONArray, and parseChooseImageVideo reads a
 * keyed JSONObject. Both resolve a source type from a list of "album"/"camera" strings and fill in
 * defaults for missing or out-of-range values. When the source is only the camera, the launch
 * waits for the CAMERA permission; if it is refused, a tip is shown and an error with code -2 goes
 * to the callback. The config passed in is mutated in place and handed to the activity as a
 * Parcelable extra.
 */
package org.apache.cordova.YzsCamera

import android.Manifest
import android.content.Intent
import android.os.Parcelable

import androidx.fragment.app.FragmentActivity

import com.zalrevio.common.util.PermissionUtil
import com.zalrevio.common.util.StringUtils
import com.zalrevio.util.DialogUtil
import com.zalrevio.weizhushou.R
import com.photoselector.ui.PhotoSelectorActivity
import com.tbruyelle.rxpermissions2.RxPermissions

import org.apache.cordova.CallbackContext
import org.apache.cordova.yzs.PluginUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: all state lives in the PhotoConfig passed to each call.
 */
object ChooseImageOrVideoParseUtil {

    /**
     * Positional layout: index 0 is the max count, 1 the target width, 2 the target height, 3 the
     * allow-edit flag and 4 an array of source names. Launches with request code 256.
     */
    fun parseChooseImage(arrayParam: JSONArray, config: PhotoConfig, cameraLauncher: CameraLauncher, callbackContext: CallbackContext?) {
        // optInt falls back to the default when the index is missing or not numeric, so an empty
        // array gives count 1 and a 200 by 200 target.
        config.maxCount = arrayParam.optInt(0, 1)
        config.targetWidth = arrayParam.optInt(1, 200)
        config.targetHeight = arrayParam.optInt(2, 200)
        // Values below 1 are reset: a width of 0 or -50 becomes 200, and a count of 0 becomes 1.
        if (config.maxCount < 1) {
            config.maxCount = 1
        }
        if (config.targetWidth < 1) {
            config.targetWidth = 200
        }
        if (config.targetHeight < 1) {
            config.targetHeight = 200
        }
        // Runs after the count clamp, so editing always wins: [9, 300, 300, true] ends with
        // maxCount 1.
        config.isAllowEdit = arrayParam.optBoolean(3, false)
        if (config.isAllowEdit) {
            config.maxCount = 1
        }
        // Names are collected in order, duplicates included, so the size check below counts
        // entries rather than distinct names.
        val list: MutableList<String?> = ArrayList()
        val array = arrayParam.optJSONArray(4)
        if (!PluginUtils.isJsonArrayEmpty(array)) {
            val length = array.length()
            for (i in 0 until length) {
                list.add(StringUtils.optString(array, i))
            }
        }
        // Any two entries select ALL, even ["album","album"]. A single entry selects by name, and
        // an empty, missing or unrecognised list also falls back to ALL.
        if (list.size == 2) {
            config.sourceType = SourceType.ALL.  value()
        } else if (list.contains("album")) {
            config.sourceType = SourceType.ALBUM. value()
        } else if (list.contains("camera")) {
            config.sourceType = SourceType.CAMERA. value()
        } else {
            config.sourceType = SourceType.ALL. value()
        }
        // Only a camera-only source needs the permission before launching; album and ALL launch
        // directly.
        if (config.sourceType == SourceType.CAMERA. value()) {
            // The request is posted to the UI thread because RxPermissions works through the
            // FragmentActivity it is given. The cast throws if the Cordova activity is not a
            // FragmentActivity.
            cameraLauncher.cordova.activity.runOnUiThread {
                RxPermissions( cameraLauncher.cordova.activity as FragmentActivity)
                    .request(Manifest.permission.CAMERA)
                    .subscribe { aBoolean ->
                        if (aBoolean!!) {
                            val intent = Intent()
                            intent.setClass( cameraLauncher.cordova.activity,
                                PhotoSelectorActivity::class.java)
                            // PhotoConfig has to be Parcelable for this cast to succeed; the
                            // selector receives the config under the "config" key.
                            intent.putExtra("config", config as Parcelable)
                            cameraLauncher.cordova.startActivityForResult( cameraLauncher, intent, 256)
                        } else {
                            PermissionUtil.showPermissionTip(cameraLauncher.cordova.activity,
                                R.string.p_camera,true)
                            // callbackContext may be null, in which case a refusal only shows the
                            // tip and no error reaches JavaScript.
                            if(callbackContext != null)
                                callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-2,
                                    cameraLauncher.cordova.activity.getString(R.string.camera_permission)))
                        }
                    }
            }
        } else {
            // Non-camera sources start the selector without a permission request, on the calling
            // thread.
            val intent = Intent()
            intent.setClass( cameraLauncher.cordova.activity,
                PhotoSelectorActivity::class.java)
            intent.putExtra("config", config as Parcelable)
            cameraLauncher.cordova.startActivityForResult( cameraLauncher, intent, 256)
        }
    }

    /**
     * Keyed layout: "image" {width, height, crop}, "count", "mode", a "sourceType" array and
     * "video" {maxSize}. Every launch here uses request code 257, and unlike parseChooseImage,
     * crop does not force the count to 1.
     */
    fun parseChooseImageVideo(paramObj: JSONObject, config: PhotoConfig, cameraLauncher: CameraLauncher,callbackContext: CallbackContext?) {
        // Without an "image" object, width, height and isAllowEdit keep whatever the config
        // already holds; the clamps further down still apply to them.
        val imageObj = paramObj.optJSONObject("image")
        if (imageObj != null) {
            config.targetWidth = imageObj.optInt("width", 200)
            config.targetHeight = imageObj.optInt("height", 200)
            config.isAllowEdit = imageObj.optBoolean("crop", false)
        }
        config.maxCount = paramObj.optInt("count", 1)
        config.mode = paramObj.optInt("mode", CameraLauncher.Mode.IMG.value())
        // Same source-type resolution as parseChooseImage: two entries mean ALL, otherwise
        // "album", then "camera", else ALL.
        val List: MutableList<String?> = ArrayList()
        val sourceType = paramObj.optJSONArray("sourceType")
        if (!PluginUtils.isJsonArrayEmpty(sourceType)) {
            val length = sourceType!!.length()
            for (i in 0 until length) {
                List.add(StringUtils.optString(sourceType, i))
            }
        }
        if (List.size == 2) {
            config.sourceType = SourceType.ALL.value()
        } else if (List.contains("album")) {
            config.sourceType = SourceType.ALBUM.value()
        } else if (List.contains("camera")) {
            config.sourceType = SourceType.CAMERA.value()
        } else {
            config.sourceType = SourceType.ALL.value()
        }
        // A missing "video" object leaves maxVideoSize unchanged. A present one with maxSize 0,
        // negative or absent sets -1, while 500 stays 500.
        val videoObj = paramObj.optJSONObject("video")
        if (videoObj != null) {
            val maxSize = videoObj.optInt("maxSize", -1)
            config.maxVideoSize = if (maxSize > 0) maxSize else -1
        }
        // Clamping happens after all parsing, so it covers both the values read here and values
        // left over in the config; for example, a count of 0 becomes 1.
        if (config.targetWidth < 1) config.targetWidth = 200
        if (config.targetHeight < 1) config.targetHeight = 200
        if (config.maxCount < 1) config.maxCount = 1
        // Unknown modes fall back to image mode
        if (config.mode != CameraLauncher.Mode.IMG.value() && config.mode != CameraLauncher.Mode.VIDEO.value() && config.mode != CameraLauncher.Mode.ALL.value()) {
            config.mode = CameraLauncher.Mode.IMG.value()
        }
        if (config.sourceType == SourceType.CAMERA.value()) {
            cameraLauncher.cordova.activity.runOnUiThread {

                RxPermissions(cameraLauncher.cordova.activity as FragmentActivity)
                    .request(Manifest.permission.CAMERA)
                    .subscribe { aBoolean ->
                        if (aBoolean!!) {
                            // In ALL mode with a camera-only source, the user first picks photo or
                            // video in a dialog, and the permission is requested again inside its
                            // callback before launching.
                            if (config.mode == CameraLauncher.Mode.ALL.value()) {
                                DialogUtil.selectCameraMode(cameraLauncher.cordova.activity) { type ->
                                    RxPermissions(cameraLauncher.cordova.activity as FragmentActivity)
                                        .request(Manifest.permission.CAMERA)
                                        .subscribe { aBoolean: Boolean? ->
                                            if (aBoolean!!) {
                                                // The dialog reports its choice as a string. Exactly
                                                // "拍照" selects image mode and any other value
                                                // selects video mode, overwriting ALL in the config
                                                // before it is parceled.
                                                if (type == "拍照") {
                                                    config.mode = CameraLauncher.Mode.IMG.value()
                                                } else {
                                                    config.mode = CameraLauncher.Mode.VIDEO.value()
                                                }
                                                val intent = Intent()
                                                intent.setClass(
                                                    cameraLauncher.cordova.activity,
                                                    PhotoSelectorActivity::class.java
                                                )
                                                // The config is parceled only after the mode is
                                                // rewritten, so the selector never receives ALL mode
                                                // on this path.
                                                intent.putExtra("config", config as Parcelable)
                                                cameraLauncher.cordova.startActivityForResult(
                                                    cameraLauncher,
                                                    intent,
                                                    257
                                                )
                                            } else {
                                                PermissionUtil.showPermissionTip(
                                                    cameraLauncher.cordova.getActivity(),
                                                    R.string.p_camera,true
                                                )
                                                if (callbackContext != null)
                                                    callbackContext.error(
                                                        PluginUtils.jsonObectWithCodeAndMessage(
                                                            -2,
                                                            cameraLauncher.cordova.activity.getString(
                                                                R.string.camera_permission
                                                            )
                                                        )
                                                    )
                                            }
                                        }
                                }
                            } else {
                                // IMG or VIDEO mode with the camera permission granted skips the
                                // dialog and launches directly.
                                val intent = Intent()
                                intent.setClass(
                                    cameraLauncher.cordova.activity,
                                    PhotoSelectorActivity::class.java
                                )
                                intent.putExtra("config", config as Parcelable)
                                cameraLauncher.cordova.startActivityForResult(cameraLauncher, intent, 257)
                            }
                        } else {
                            // A refusal of the first request ends here, with the same tip and -2
                            // error as the dialog path.
                            PermissionUtil.showPermissionTip(
                                cameraLauncher.cordova.getActivity(),
                                R.string.p_camera,true
                            )
                            if (callbackContext != null)
                                callbackContext.error(
                                    PluginUtils.jsonObectWithCodeAndMessage(
                                        -2,
                                        cameraLauncher.cordova.activity.getString(
                                            R.string.camera_permission
                                        )
                                    )
                                )
                        }
                    }
            }
        } else {
            // Album or ALL sources launch without a permission request and keep the mode as
            // parsed, including ALL.
            val intent = Intent()
            intent.setClass(
                cameraLauncher.cordova.activity,
                PhotoSelectorActivity::class.java
            )
            intent.putExtra("config", config as Parcelable)
            cameraLauncher.cordova.startActivityForResult( cameraLauncher, intent, 257)
        }
    }
}
