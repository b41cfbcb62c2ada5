/*
 * Receives WeChat OpenSDK callbacks for login authorization, mini-program launch and sharing,
 * turns each result into a WeixinEvent post, then closes itself. onCreate builds the IWXAPI from
 * the plugin's app id and hands it the starting intent. onNewIntent does the same for intents sent
 * to a running instance. Either way, the SDK calls back onReq or onResp. onResp picks a branch by
 * response type and maps cancel to 999 and denial to -1. Share results also go out as a local
 * broadcast, keyed by the ShareHandler class name.
 */
package com.dravanix.yunwuguan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.weixin.ShareHandler;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Set in onCreate and reused by onNewIntent, so later intents go through the same handle.
     */
    private IWXAPI wxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxapi = WXAPIFactory.createWXAPI(this, WeixinPlugin.appId());
        // Parsing the intent is what makes the SDK call onReq or onResp, with this activity as the
        // handler.
        wxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent() pointing at the latest SDK delivery rather than
        // the one that started the activity.
        setIntent(intent);
        wxapi.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq req) {
        // Incoming requests are only logged: nothing is posted, and unlike onResp this does not
        // finish the activity.
        Timber.e("onReq() called with: req = [ %s ]", req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp auth = (SendAuth.Resp) resp;
                switch (auth.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // Success packs the auth code, state, lang and country into one JSON
                        // object. If a put throws, the object is still posted with the fields
                        // added before the failure.
                        JSONObject jobject = new JSONObject();
                        try {
                            jobject.put("code", auth.code);
                            jobject.put("state", auth.state);
                            jobject.put("lang", auth.lang);
                            jobject.put("country", auth.country);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        WeixinEvent.postAuth(BaseResp.ErrCode.ERR_OK, jobject);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        // Cancel and denial get fixed codes, 999 and -1, so listeners do not
                        // depend on the SDK's own values.
                        WeixinEvent.postAuth(999, "取消授权");
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        WeixinEvent.postAuth(-1, "拒绝授权");
                        break;
                    default:
                        Timber.e("code:%s,message:%s", auth.errCode, auth.errStr);
                        // Any other auth error passes the SDK code and errStr through unchanged.
                        WeixinEvent.postAuth(auth.errCode, auth.errStr);
                        break;
                }
                break;
            // launch mini program
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                WeixinEvent.postMiniProgram(((WXLaunchMiniProgram.Resp) resp).extMsg);
                break;
            // Every response type not matched above is treated as a share result, not only share
            // responses.
            default:
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        WeixinEvent.postShare(BaseResp.ErrCode.ERR_OK, "分享成功");
                        // Each share outcome is both posted as an event and broadcast, so
                        // listeners of either kind see it.
                        sendBroadcast(BaseResp.ErrCode.ERR_OK);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        WeixinEvent.postShare(999, "取消分享");
                        sendBroadcast(999);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        WeixinEvent.postShare(-1, "分享失败");
                        sendBroadcast(-1);
                        break;
                    default:
                        Timber.e("code:%s,message:%s", resp.errCode, resp.errStr);
                        WeixinEvent.postShare(resp.errCode, resp.errStr);
                        // The event keeps the SDK's code, but the broadcast collapses it to -1.
                        // Broadcast receivers therefore only ever see ERR_OK, 999 or -1.
                        sendBroadcast(-1);
                        break;
                }
                break;
        }
        // Reached after every response type, including unrecognized ones, so each delivery closes
        // the activity.
        finish();
    }

    /**
     * Sent only inside this app through LocalBroadcastManager. A receiver must register for
     * ShareHandler's canonical class name as the action and read the int extra named code.
     */
    private void sendBroadcast(int code) {
        LocalBroadcastManager
                .getInstance(this)
                .sendBroadcast(new Intent(ShareHandler.class.getCanonicalName())
                        .putExtra("code", code));
    }
}
