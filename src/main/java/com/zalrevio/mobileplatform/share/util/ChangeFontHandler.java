/*
 * Opens a font size panel on the topmost activity and logs an analytics event for it. When no
 * activity is on top, nothing happens at all, not even the logging. Analytics failures are
 * swallowed so they cannot stop the panel.
 */
package com.zalrevio.mobileplatform.share.util;

import android.app.Activity;

import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.widget.ChangeFontPanel;

import org.json.JSONObject;

public class ChangeFontHandler extends ShareHandler {

    @Override
    public void doAction(ShareUtil.ShareContent shareContent) {
        Activity topActivity = MyActivityManager.getActivityManager().getTopActivity();
        if (null != topActivity) {
            ChangeFontPanel mChangeFontPanel = new ChangeFontPanel(topActivity);
            mChangeFontPanel.showPanel();
            // The lambda keeps the activity seen when the panel opened, and a chosen level reaches
            // it as text zoom only if it is a WebAppActivity.
            mChangeFontPanel.setLevelChangelistener(level -> {
                if (topActivity instanceof WebAppActivity) {
                    ((WebAppActivity) topActivity).setTextZoom(level);
                }
            });

			//分析
			try {
				JSONObject options = new JSONObject();
				options.put("share_type", 8);
				// Unlike the other handlers, the panel type is not checked; the event is sent only
				// when there is content to supply title and url.
				if (null != shareContent) {
					options.put("title", shareContent.shareTitle);
					options.put("url", shareContent.shareUrl);
					AnalysisUtil.eventTriggered("20000_99_05", AnalysisUtil.EventType.EVENT_TYPE_COUNT, options);
				}
			} catch (Exception e) {
			}
        }
    }

    @Override
    public boolean registered() {
        return true;
    }
}
