/*
 * Exposes shake detection to the web page through one ShakeHelper. "watchShake" stops the helper,
 * then restarts it with the caller's callback, delay and vibration flag, and replies code 0 at
 * once with the callback kept open. Later shakes (code 1) then reach that same callback.
 * "clearShake" stops listening and replies code 0, and onDestroy stops the listener and drops the
 * helper.
 */
package org.apache.cordova.MShake;

import com.zalrevio.common.util.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class MShake extends CordovaPlugin {

	private ShakeHelper shakeHelper = null;

	public MShake() {
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// One helper is created per plugin instance and reused by every watchShake and clearShake
		// call.
		shakeHelper = new ShakeHelper();
		LogUtil.i(getClass(), "MShake initialize...... shakeHelper:" + shakeHelper.toString());
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		if (action.equalsIgnoreCase("watchShake")) {
			try {
				JSONObject jsonObject = args.optJSONObject(0);
				int callbackDelay = ShakeHelper.CALL_BACK_DELAY;
				boolean vibrating = true;
				if(null != jsonObject){
					callbackDelay = jsonObject.optInt("callbackDelay", ShakeHelper.CALL_BACK_DELAY);
					vibrating = jsonObject.optBoolean("vibrating", true);
				}
				// Delays under 3000 ms are raised to 3000, which is also the default; for example
				// a requested 1000 becomes 3000.
				if(callbackDelay < 3000){
					callbackDelay = 3000;
				}
				if(null != shakeHelper){
					// Stopping first removes any earlier listener, so a repeated watchShake
					// replaces the previous callback instead of adding another.
					shakeHelper.clearWatchShake();
					shakeHelper.init(cordova.getActivity(), callbackContext, callbackDelay, vibrating);
					shakeHelper.startWatchShake();
				}
				// keepCallback true leaves the page's callback open so that later shake results
				// can still be delivered to it.
				ShakeHelper.sendSuccessCallBack(callbackContext, 0, "", true);
			}
			catch (Exception e) {
				if(null != callbackContext){
					callbackContext.error(e.getMessage());
				}
			}
			return true;
		}
		else if (action.equalsIgnoreCase("clearShake")) {
			try {
				if(null != shakeHelper){
					shakeHelper.clearWatchShake();
				}
				// keepCallback false closes the clearShake callback; the earlier watchShake
				// callback gets no closing reply here.
				ShakeHelper.sendSuccessCallBack(callbackContext, 0, "", false);
			}
			catch (Exception e) {
				if(null != callbackContext){
					callbackContext.error(e.getMessage());
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.i(getClass(),"MShake onDestroy...... shakeHelper:"+shakeHelper.toString());
		if(null!=shakeHelper){
			shakeHelper.clearWatchShake();
			shakeHelper = null;
		}
	}
}
