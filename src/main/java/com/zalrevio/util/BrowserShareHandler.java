/*
 * Share action that logs an analytics event and then opens the shared URL in a browser from the
 * top activity. registered reports the action as available only when a handler exists for a plain
 * view intent.
 */
package com.zalrevio.util;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.share.util.ShareHandler;
import com.zalrevio.mobileplatform.share.util.ShareUtil;

import org.json.JSONObject;

public class BrowserShareHandler extends ShareHandler {

    @Override
    public void doAction(ShareUtil.ShareContent content) {
        // The top of the activity stack provides the Activity used to start the browser. With no
        // activity or no content, the action does nothing.
        Activity topActivity = MyActivityManager.getActivityManager().getActivities().peek();
        if (topActivity == null || content == null) return;
        // Any JSON or analytics failure is swallowed, so the browser still opens even if the event
        // was not recorded.
        try{
            JSONObject jo= new JSONObject();
            jo.put("share_type",7);
            if(null != content){
                jo.put("title", content.shareTitle);
                jo.put("url", content.shareUrl);
                AnalysisUtil.eventTriggered("20000_99_05",AnalysisUtil.EventType.EVENT_TYPE_COUNT,jo);
            }
        }catch (Exception e){

        }
        IntentUtil.openBrowser(topActivity, content.shareUrl);
    }

    @Override
    public boolean registered() {
        // The intent has no data, so IntentUtil.isFound decides whether anything handles a bare
        // ACTION_VIEW.
        Intent it = new Intent(Intent.ACTION_VIEW);
        boolean isSucess = IntentUtil.isFound(MySoftDataManager.getInstance().getContext(), it);
        if (isSucess)
            return true;
        return false;
    }

}
