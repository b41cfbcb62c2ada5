/*
 * A Cordova plugin that handles the openAppStore action. It opens the store details page for an
 * app id passed from JavaScript and reports the outcome through the callback with a code and a
 * message.
 */
package org.apache.cordova.MAppStore

import android.content.Intent
import android.net.Uri

import com.zalrevio.common.util.StringUtils
import com.zalrevio.weizhushou.R

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.yzs.PluginUtils
import org.json.JSONArray

class MAppStore: CordovaPlugin() {
    private var callbackContext:CallbackContext? = null

    override fun pluginInitialize() {
        super.pluginInitialize()

    }

    /**
     * Returns false for an unknown action, so Cordova reports it as an invalid action.
     */
    override fun execute(action:String, args:JSONArray, callbackContext:CallbackContext?):Boolean {
        this.callbackContext = callbackContext
        // The action name is matched case-insensitively, so openappstore is accepted too.
        if(action.equals("openAppStore", true) == true) {
            try {
                // Expects args[0] to be an object holding appId. A missing object or field gives
                // an empty id, which leads to the parameter error below.
                val item = args.optJSONObject(0)
                val appId = StringUtils.getNoneNullString(item?.optString("appId"))
                if(appId.length > 0) {
                    val uri = Uri.parse("market://details?id=" + appId)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // If no activity can handle market: URIs, this throws, and the catch reports
                    // -1 with the exception message.
                    cordova.activity.startActivity(intent)
                    if(callbackContext != null) {
                        callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, "success"))
                    }
                } else {
                    if(callbackContext != null) {
                        callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.activity.getString(R.string.plugin_param_err)))
                    }
                }
            } catch (e:Exception) {
                if(callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, e.message))
                }
            }
            // Returns true for every outcome of openAppStore, because errors are already delivered
            // through the callback.
            return true
        }
        return false
    }
}
