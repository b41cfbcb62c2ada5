/*
 * Offers two actions to the web page: "screenShot" captures the current screen to a file and
 * returns its local resource id, and "graffiti" opens GraffitiActivity on an image given by URL or
 * local id, returning the edited image's id when that activity finishes. Each action first records
 * an analytics count event, with the page title and URL added when the host is a WebAppActivity.
 * The screenshot reply arrives through the completion callback of GraffitiUtil.screenShot. The
 * graffiti reply depends on the static screenShotCallBack, which execute sets and onActivityResult
 * clears. Replies are JSON objects with "code" and "message", plus "localResourceId" on success.
 */
package org.apache.cordova.MScreenShot;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.graffiti.activity.GraffitiActivity;
import com.zalrevio.mobileplatform.graffiti.util.GraffitiUtil;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.util.FileUtil;
import com.zalrevio.weizhushou.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.YzsCamera.CameraLauncher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 截屏
 */
public class MScreenShot extends CordovaPlugin {

    /**
     * Request code for GraffitiActivity, checked in onActivityResult to recognise the graffiti
     * result.
     */
    public static final int SCREEN_SHOT_CODE = 0x01;

    /**
     * Static, so it is shared by all instances; it holds the "graffiti" caller until the activity
     * result arrives and is then reset to null.
     */
    public static CallbackContext screenShotCallBack;

    public MScreenShot() {

    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (action.equalsIgnoreCase("screenShot")) {
            try {
                // The event is recorded before the arguments are read, so it is counted even when
                // the capture later fails.
                screenEventTriggered();
                JSONObject jsonObject = args.optJSONObject(0);
                boolean showWaterMark = false;
                if(null != jsonObject) {
                    showWaterMark  = jsonObject.optBoolean("watermark", false);
                }
                // The output path comes from GraffitiUtil, and the completion callback reports a
                // success flag together with the file path actually written.
                String outFilePath = GraffitiUtil.relativePath();
                GraffitiUtil.screenShot(cordova.getActivity(), outFilePath, showWaterMark, (isOK, filePath)->{
                    try {
                        if (isOK) {
                            // The page receives a local resource id instead of a file path; the
                            // graffiti branch turns such ids back into paths with localIdToPath.
                            String localId = CameraLauncher.pathToLocalId(filePath);
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("code", 0);
                            dataObject.put("message", "");
                            dataObject.put("localResourceId", localId);
                            if (null != callbackContext) {
                                callbackContext.success(dataObject);
                            }
                        }
                        else {
                            // A failed capture is reported as code -1 with the crop failure text.
                            sendErrCallBack(callbackContext, -1, cordova.getActivity().getString(R.string.plugin_crop_fail));
                        }
                    }
                    catch (Exception e) {
                        if (null != callbackContext) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                });
            }
            catch (Exception e) {
                if (null != callbackContext) {
                    callbackContext.error(e.toString());
                }
            }
            return true;
        }
        else if (action.equalsIgnoreCase("graffiti")) {
            // Stored before any validation so that onActivityResult can answer this caller once
            // GraffitiActivity returns.
            screenShotCallBack = callbackContext;
            try {
                graffitiEventTriggered();
                JSONObject jsonObject = args.optJSONObject(0);
                // Set once an error reply has been sent, so that GraffitiActivity is not also
                // started.
                boolean handled = false;
                String graffitiUrl = "";
                String rightBtnText = "";
                if (null != jsonObject) {
                    graffitiUrl = StringUtils.getNoneNullString(StringUtils.optString(jsonObject, "url"));
                    rightBtnText = StringUtils.getNoneNullString(StringUtils.optString(jsonObject, "rightBtn"));
                }
                // An empty or missing "url" gets code -1 with the parameter error text.
                if (TextUtils.isEmpty(graffitiUrl)) {
                    handled = true;
                    sendErrCallBack(callbackContext, -1, cordova.getActivity().getString(R.string.plugin_param_err));
                }
                else {
                    // Values beginning with "http" reach GraffitiActivity unchanged; anything else
                    // is treated as a local id, such as one returned by screenShot, and is turned
                    // into a file path.
                    if (!graffitiUrl.startsWith("http")) {
                        graffitiUrl = CameraLauncher.localIdToPath(graffitiUrl);
                        if(!FileUtil.isFileExists(graffitiUrl)){
                            // A local id whose file does not exist gets code -2.
                            sendErrCallBack(callbackContext, -2, cordova.getActivity().getString(R.string.plugin_not_find_image));
                            handled = true;
                        }
                    }
                    if (!handled) {
                        Intent intent = new Intent(cordova.getActivity(), GraffitiActivity.class);
                        intent.putExtra("graffitiPath", graffitiUrl);
                        intent.putExtra("rightBtnText", rightBtnText);
                        cordova.startActivityForResult(this, intent, SCREEN_SHOT_CODE);
                    }
                }
            }
            catch (Exception e) {
                if (null != callbackContext) {
                    callbackContext.error(e.toString());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Records the graffiti count event. Outside a WebAppActivity it is sent at once with an empty
     * payload; inside one, the title and URL are read on the UI thread and the event is sent from
     * there, so it may fire after execute has moved on.
     */
    private void graffitiEventTriggered(){
        JSONObject jsonObject = new JSONObject();
        Activity activity = cordova.getActivity();
        if(null == activity || !(activity instanceof WebAppActivity)){
            AnalysisUtil.eventTriggered("20000_05_03", AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObject);
        }
        else{
            final WebAppActivity webAppActivity = (WebAppActivity)activity;
            webAppActivity.runOnUiThread(() -> {
                String leftLableText = webAppActivity.getLeftLableText();
                String currentUrl = webAppActivity.getCurrentUrl();
                try {
                    jsonObject.put("title", leftLableText);
                    jsonObject.put("url", currentUrl);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                AnalysisUtil.eventTriggered("20000_05_03", AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObject);
            });
        }
    }

    /**
     * Same flow as graffitiEventTriggered but with the screenshot event id, called at the start of
     * the "screenShot" action.
     */
    private void screenEventTriggered(){
        JSONObject jsonObject = new JSONObject();
        Activity activity = cordova.getActivity();
        if(null == activity || !(activity instanceof WebAppActivity)){
            AnalysisUtil.eventTriggered("20000_05_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObject);
        }
        else{
            final WebAppActivity webAppActivity = (WebAppActivity)activity;
            webAppActivity.runOnUiThread(() -> {
                String leftLableText = webAppActivity.getLeftLableText();
                String currentUrl = webAppActivity.getCurrentUrl();
                try {
                    jsonObject.put("title", leftLableText);
                    jsonObject.put("url", currentUrl);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                AnalysisUtil.eventTriggered("20000_05_04", AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObject);
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // An OK result reads the "path" extra and returns its local id. A cancel returns success
        // with code 0 and no "localResourceId", so the page tells a cancel apart by the missing
        // id. Any other result code sends no reply.
        if (SCREEN_SHOT_CODE == requestCode) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", 0);

                    String path = intent.getStringExtra("path");
                    String localId = CameraLauncher.pathToLocalId(path);
                    jsonObject.put("message", "");
                    jsonObject.put("localResourceId", localId);
                    if(null != screenShotCallBack){
                        screenShotCallBack.success(jsonObject);
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    sendSuccessCallBack(screenShotCallBack,  0, "");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared after each result delivered to this plugin, so a later result cannot answer an
        // earlier graffiti call.
        screenShotCallBack = null;
    }

    /**
     * Builds a {"code","message"} object and delivers it as an error; does nothing when the
     * callback is null.
     */
    public static void sendErrCallBack(final CallbackContext callbackContext, int code, String message) throws Exception {
        if (null != callbackContext) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("message", message);
            callbackContext.error(jsonObject);
        }
    }

    /**
     * Same object shape as sendErrCallBack but delivered as success; the graffiti cancel path uses
     * it with code 0.
     */
    public static void sendSuccessCallBack(final CallbackContext callbackContext, int code, String message) throws Exception {
        if (null != callbackContext) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("message", message);
            callbackContext.success(jsonObject);
        }
    }

}
