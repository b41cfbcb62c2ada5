package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravanix.yunwuguan.wxapi.WXEntryActivity;
import com.orm.SugarRecord;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.db.entity.UploadPhotoTask;
import com.zalrevio.mobileplatform.service.UploadService;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.dravanix.yunwuguan.wxapi.WXPayEntryActivity;
import org.apache.cordova.MFile.MFile;
import org.apache.cordova.YzsCamera.FileUploadUtil;
import com.zalrevio.db.entity.EventEntityV2;
import com.zalrevio.gray.GrayUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisService;
import com.zalrevio.mobileplatform.mine.RecommendActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

    @Test
    public void job61_queuedPhotoIsUploadedOnReconnectAndLeavesTheQueue() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        SugarRecord.deleteAll(UploadPhotoTask.class);
        UploadPhotoTask task = new UploadPhotoTask();
        task.filePath = MediaPluginJobsTest.jpeg(new File(main.getFilesDir(), "queued/p61.jpg"), 200, 150).getPath();
        task.appCode = "20007";
        task.maxK = 300;
        task.objectKey = new FileUploadUtil().appendObjectKey("20007", "p61.jpg");
        task.uploadType = MFile.UPLOAD_TYPE.IMAGE.value();
        task.save();
        main.onNetworkConnect(NetWorkUtil.NetType.wifi);
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (start != null && !UploadService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 20000; SugarRecord.listAll(UploadPhotoTask.class).size() > 0 && System.currentTimeMillis() < end; ) Host.idle(300);
        assertEquals(0, SugarRecord.listAll(UploadPhotoTask.class).size());
        assertTrue(MediaPluginJobsTest.get(FileUploadUtil.getRemoteUrl(task.objectKey)).length > 0);
    }

    /** Collects the WeChat results the entry activities post on the app's EventBus. */
    public static class WeixinEvents {
        final List<WeixinEvent> got = new ArrayList<>();

        @Subscribe
        public void on(WeixinEvent e) {
            got.add(e);
        }
    }

    /** Sends a response the way WeChat does: the SDK's message channel to the app's wxapi entry, with WeChat's token. */
    static Activity deliver(String entry, BaseResp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = args.targetPkgName + ".wxapi." + entry;
        args.bundle = b;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        sent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(sent, 0);
        assertTrue(String.valueOf(sent), target != null);
        String cls = target.activityInfo.targetActivity != null ? target.activityInfo.targetActivity : target.activityInfo.name;
        Class<? extends Activity> c = WXEntryActivity.class.getName().equals(cls) ? WXEntryActivity.class : WXPayEntryActivity.class;
        return Host.launch(c, sent);
    }

    @Test
    public void job63_weChatAuthShareAndPayResultsReachTheApp() throws Exception {
        WeixinEvents events = new WeixinEvents();
        EventBus.getDefault().register(events);
        int[] shareCode = {0};
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context c, Intent i) {
                        shareCode[0] = i.getIntExtra("code", 0);
                    }
                }, new android.content.IntentFilter(com.zalrevio.plugin.weixin.ShareHandler.class.getCanonicalName()));
        try {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = "wx-code-63";
            auth.state = "login";
            assertTrue(deliver("WXEntryActivity", auth).isFinishing());
            SendMessageToWX.Resp share = new SendMessageToWX.Resp();
            share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            deliver("WXEntryActivity", share);
            PayResp pay = new PayResp();
            pay.returnKey = "rk-63";
            assertTrue(deliver("WXPayEntryActivity", pay).isFinishing());
            Host.idle();
            assertEquals(3, events.got.size());
            assertEquals(WeixinEvent.TYPE_AUTH, events.got.get(0).type);
            assertEquals("wx-code-63", ((org.json.JSONObject) events.got.get(0).obj).getString("code"));
            assertEquals(999, events.got.get(1).code);
            assertEquals(999, shareCode[0]);
            assertEquals(WeixinEvent.TYPE_PAY, events.got.get(2).type);
            assertEquals("rk-63", events.got.get(2).obj);
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }
}
