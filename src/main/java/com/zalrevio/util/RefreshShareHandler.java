/*
 * Reloads the web page on screen and records an analytics event when this share action runs.
 * registered() always reports true. doAction acts only when MyActivityManager's peek() yields a
 * WebAppActivity.
 */
package com.zalrevio.util;

import android.app.Activity;

import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.share.util.ShareHandler;
import com.zalrevio.mobileplatform.share.util.ShareUtil;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;

import org.json.JSONObject;

public class RefreshShareHandler extends ShareHandler{
    @Override
    public boolean registered() {
        return true;
    }

    @Override
    public void doAction(ShareUtil.ShareContent shareContent) {

        // Any other activity, or none, makes this a no-op. The reload runs even when shareContent
        // is null; only the event, with its title and url, needs shareContent.
        Activity obj = MyActivityManager.getActivityManager().getActivities().peek();
        if (obj != null && obj instanceof WebAppActivity) {
            ((WebAppActivity)obj).reload();
            try {
                JSONObject eventArg = new JSONObject();
                eventArg.put("share_type", 10);
                if (shareContent != null) {
                    eventArg.put("title", shareContent.shareTitle);
                    eventArg.put("url", shareContent.shareUrl);
                    AnalysisUtil.eventTriggered("20000_99_05", AnalysisUtil.EventType.EVENT_TYPE_COUNT, eventArg);
                }

            } catch (Exception e) {
                //ignore
            }
        }
    }
}
