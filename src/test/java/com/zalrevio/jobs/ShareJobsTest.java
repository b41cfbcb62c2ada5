package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.zalrevio.db.entity.EventEntityV2;
import com.zalrevio.gray.GrayUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisService;
import com.zalrevio.mobileplatform.mine.RecommendActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Upload, sharing, WeChat callbacks and analytics: jobs 61-64. */
@RunWith(AppTestRunner.class)
public class ShareJobsTest {

    @Test
    public void job62_sharePanelHandsShareToQq() throws Exception {
        LoggedIn.as("zhangsan");
        Activity recommend = Host.launch(RecommendActivity.class, new Intent());
        recommend.findViewById(R.id.btn_recommend).performClick();
        Host.idle(500);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        View qq = null;
        for (View v : ImJobsTest.all(panel.getWindow().getDecorView())) {
            if (v instanceof TextView && "QQ好友".contentEquals(((TextView) v).getText())) qq = v;
        }
        assertTrue(LoggedIn.texts(panel.getWindow().getDecorView()), qq != null);
        while (!qq.isClickable() && qq.getParent() instanceof View) qq = (View) qq.getParent();
        qq.performClick();
        assertTrue(MySoftDataManager.getInstance().getBaseUiListener() != null);
        Host.idle(1000);
        assertEquals(null, MySoftDataManager.getInstance().getBaseUiListener());
    }

    @Test
    public void job64_eventsReachBackendAndFlagsFromBackendSwitch() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        assertTrue(GrayUtil.hasGray("MY_PROJECT"));
        assertFalse(GrayUtil.hasGray("TUCAO"));
        LoggedIn.clickRow(main.findViewById(R.id.refreshWorkListView), "审批");
        assertTrue(!SugarRecord.listAll(EventEntityV2.class).isEmpty());
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Intent report;
        do {
            report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (report != null && !AnalysisService.class.getName().equals(report.getComponent().getClassName()));
        assertEquals(AnalysisService.class.getName(), report.getComponent().getClassName());
        Robolectric.buildService(AnalysisService.class, report).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (!SugarRecord.listAll(EventEntityV2.class).isEmpty() && System.currentTimeMillis() < end) Host.idle(300);
        assertEquals(0, SugarRecord.listAll(EventEntityV2.class).size());
    }
}
