/*
 * Receives WeChat OpenSDK payment callbacks, reports them through WeixinEvent.postPay, then closes
 * itself. Like the other entry activity, it builds its IWXAPI from the plugin's app id in
 * onCreate. It routes both the starting intent and later intents through handleIntent, which calls
 * back onReq or onResp.
 */
package com.dravanix.yunwuguan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import timber.log.Timber;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxapi = WXAPIFactory.createWXAPI(this, WeixinPlugin.appId());
        wxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The stored intent is replaced first, so getIntent() matches the delivery being handled.
        wxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests are only logged, and the activity stays open.
        Timber.e("onReq() called with: req = [ %s ]", req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        // Non-payment responses post nothing but still reach finish().
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // On success, the PayResp returnKey is posted where the other branches post a
                    // message string.
                    WeixinEvent.postPay(BaseResp.ErrCode.ERR_OK, ((PayResp) resp).returnKey);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    WeixinEvent.postPay(999, "取消支付");
                    break;
                // Here -1 comes from ERR_COMM, whereas the other entry activity uses -1 for
                // ERR_AUTH_DENIED.
                case BaseResp.ErrCode.ERR_COMM:
                    WeixinEvent.postPay(-1, "支付失败");
                    break;
                default:
                    // Other payment codes pass through with the SDK's errStr.
                    WeixinEvent.postPay(resp.errCode, resp.errStr);
                    break;
            }
        }
        finish();
    }

}
