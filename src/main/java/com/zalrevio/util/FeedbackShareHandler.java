/*
 * Share action that opens the feedback screen, but only when the top activity is a WebAppActivity;
 * on any other screen it does nothing. It reports itself as always available.
 */
package com.zalrevio.util;

import android.app.Activity;

import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.mobileplatform.mine.activity.FeedbackActivity;
import com.zalrevio.mobileplatform.share.util.ShareHandler;
import com.zalrevio.mobileplatform.share.util.ShareUtil;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;

public class FeedbackShareHandler extends ShareHandler {
    @Override
    public void doAction(ShareUtil.ShareContent content) {
        Activity topActivity = MyActivityManager.getActivityManager().getActivities().peek();
        if (null == topActivity)
            return;
        if (topActivity instanceof WebAppActivity) {
            FeedbackActivity.start(topActivity);
        }
    }

    @Override
    public boolean registered() {
        return true;
    }
}
