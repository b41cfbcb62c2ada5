/*
 * Shares a web link or a local image to QQ through the Tencent SDK and reports the result with
 * toasts. ShareUtil calls registered() while it builds its panel, and that call creates the SDK
 * instance. doAction then logs analytics and calls qqShare, which needs that instance and an
 * activity on the stack. Each share keeps one BaseUiListener in a field and in MySoftDataManager,
 * and every callback restores the language and clears both references.
 */
package com.zalrevio.mobileplatform.share.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQShareHandler extends ShareHandler {
	private final String TAG="QQShareHandler";
	private final String APP_ID_PRODUCT="YOUR_QQ_APP_ID_PRODUCT";
	private final String APP_ID_TEST="YOUR_QQ_APP_ID_TEST";
	/**
	 * This is the app id passed to Tencent.createInstance in registered().
	 */
	private String APP_ID="YOUR_QQ_APP_ID";
	private Context context;
	/**
	 * Stays null if registered() has not run or threw; qqShare then shows the failure toast
	 * instead of sharing.
	 */
	private Tencent mTencent;
    private ShareUtil.PanelType panelType;

    public QQShareHandler(Context context,ShareUtil.PanelType panelType) {
        this.panelType=panelType;
        this.context=context;
    }

    public void doAction(ShareUtil.ShareContent shareContent) {
        //分析
        try {
            JSONObject options = new JSONObject();
            options.put("share_type", 3);
            if (ShareUtil.PanelType.RECOMMEND==panelType) {
                AnalysisUtil.eventTriggered("20000_04_01", AnalysisUtil.EventType.EVENT_TYPE_COUNT, options);
            }else if (ShareUtil.PanelType.SHARE==panelType && shareContent!=null ) {
                options.put("title",shareContent.shareTitle);
                options.put("url",shareContent.shareUrl);
                AnalysisUtil.eventTriggered("20000_99_05", AnalysisUtil.EventType.EVENT_TYPE_COUNT, options);
            }
        } catch (Exception e) {
        }
		qqShare(shareContent);
    }

    public boolean registered() {
    	// Always returns true, so the QQ item stays in the panel even when creating the instance
    	// fails; that failure surfaces later in qqShare.
    	try{
    		mTencent = Tencent.createInstance(APP_ID, MySoftDataManager.getInstance().getContext());
    	}catch(Exception e){
    	}

        return true;
    }

	private void qqShare(ShareUtil.ShareContent shareContent) {
		if (null == shareContent) {
			ToastUtil.showToastDefault(context, com.zalrevio.weizhushou.R.string.share_to_qq_friend_fail);
			return;
		}

		Bundle params = new Bundle();
		// WEB sends req_type 1 with the link, title, image URL and summary. IMAGE sends req_type 5
		// with only the local image path. Any other contentType sets neither, which leaves only
		// appName.
		if(shareContent.contentType==ExtContentType.WEB.value()){
			params.putInt("req_type", 1);
			params.putString("targetUrl", shareContent.shareUrl);
			params.putString("title", shareContent.shareTitle);
			params.putString("imageUrl", shareContent.shareLogoUrl);
			params.putString("summary", shareContent.shareContent);
		}else if(shareContent.contentType==ExtContentType.IMAGE.value()){
			params.putString("imageLocalUrl",shareContent.imagePath);
			params.putInt("req_type", 5);
		}
        params.putString("appName", context.getString(R.string.share_back_yzs));

		// The head of the activity stack hosts the SDK share screen.
		Activity topActivity = MyActivityManager.getActivityManager().getActivities().peek();
		if(null != topActivity && mTencent != null){
			// A new listener for each share replaces the earlier one both in this field and in
			// MySoftDataManager.
			baseUiListener = new BaseUiListener();
			MySoftDataManager.getInstance().setBaseUiListener(baseUiListener);
			mTencent.shareToQQ(topActivity, params, baseUiListener);
		}else{
			ToastUtil.showToastDefault(context, com.zalrevio.weizhushou.R.string.share_to_qq_friend_fail);
		}
	}

	private BaseUiListener baseUiListener;

	public class BaseUiListener implements IUiListener {

		@Override
		public void onCancel() {
			LogUtil.i(TAG, "onCancel");
			MultiLangUtil.switchLang(context);
			baseUiListener = null;
			MySoftDataManager.getInstance().setBaseUiListener(null);
		}

		@Override
		public void onComplete(Object response) {
			LogUtil.i(TAG, "onComplete");
			MultiLangUtil.switchLang(context);

			// new Handler() binds to the calling thread's looper, so this callback must arrive on
			// a looper thread. The toast appears 500 ms later.
			Handler handler = new Handler();
			handler.postDelayed(() -> ToastUtil.showToastDefault(context, R.string.share_to_qq_friend_success), 500);

			baseUiListener = null;
			MySoftDataManager.getInstance().setBaseUiListener(null);
		}

		@Override
		public void onError(UiError e) {
			MultiLangUtil.switchLang(context);

			Handler handler = new Handler();
			handler.postDelayed(() -> ToastUtil.showToastDefault(context, R.string.share_to_qq_friend_fail), 500);
			LogUtil.i(TAG, "onError:" + "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);

			baseUiListener = null;
			MySoftDataManager.getInstance().setBaseUiListener(null);
		}
	}
}
