/*
 * Robolectric tests for the share panels, WeChat callbacks, the analytics upload and the queued
 * photo upload. panelItem opens a web page's title-bar menu and clicks a labelled item, searching
 * a second time after scrolling the panel's lists to their ends. deliver sends a WeChat response
 * through the SDK's message channel and launches whichever wxapi entry activity resolves.
 * WeixinEvents collects the results those activities post on the default EventBus. Each test logs
 * in or registers its own listeners, and the WeChat test unregisters its subscriber in finally.
 */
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
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.webkit.WebView;
import androidx.recyclerview.widget.RecyclerView;
import com.hyphenate.chat.EMClient;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zalrevio.mobileplatform.contact.activity.ChooseUserActivity;
import com.zalrevio.mobileplatform.share.util.ShareType;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import backend.BackendServer;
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
        // The recommend screen's button must show the share dialog.
        Activity recommend = Host.launch(RecommendActivity.class, new Intent());
        recommend.findViewById(R.id.btn_recommend).performClick();
        Host.idle(500);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        View qq = null;
        for (View v : ImJobsTest.all(panel.getWindow().getDecorView())) {
            // Finds the TextView labelled QQ好友 anywhere in the dialog; if several match, the last
            // one is kept.
            if (v instanceof TextView && "QQ好友".contentEquals(((TextView) v).getText())) qq = v;
        }
        assertTrue(LoggedIn.texts(panel.getWindow().getDecorView()), qq != null);
        while (!qq.isClickable() && qq.getParent() instanceof View) qq = (View) qq.getParent();
        qq.performClick();
        // The QQ share sets a listener on MySoftDataManager, and after 1000 ms idle it must be
        // cleared again.
        assertTrue(MySoftDataManager.getInstance().getBaseUiListener() != null);
        Host.idle(1000);
        assertEquals(null, MySoftDataManager.getInstance().getBaseUiListener());
    }

    /** Opens the page's title-bar menu and clicks the share panel item labelled LABEL. */
    static void panelItem(WebAppActivity web, int label) {
        web.findViewById(R.id.layout_right_two).performClick();
        Host.idle(300);
        View v = null;
        // Pass 0 searches and scrolls each RecyclerView to its last item; if the label was not
        // found, pass 1 searches again after 300 ms, when the scrolled rows are bound.
        for (int pass = 0; pass < 2 && v == null; pass++) {
            for (View t : ImJobsTest.all(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
                if (t instanceof TextView && web.getString(label).contentEquals(((TextView) t).getText())) v = t;
                if (pass == 0 && t instanceof RecyclerView) ((RecyclerView) t).scrollToPosition(((RecyclerView) t).getAdapter().getItemCount() - 1);
            }
            Host.idle(300);
        }
        assertTrue(web.getString(label), v != null);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Host.idle(1000);
    }

    @Test
    public void job62_webPagePanelItemsDoTheirActions() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // WeChat installed, signed with the certificate its SDK checks for; a browser for VIEW links.
        String sdk = new String(IWXAPI.class.getResourceAsStream("WXApiImplComm.class").readAllBytes(), "ISO-8859-1");
        java.util.regex.Matcher cert = java.util.regex.Pattern.compile("308202eb[0-9a-f]+").matcher(sdk);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // find() must run before group(); the first match becomes the signature of the installed
        // WeChat package.
        cert.find();
        wx.signatures = new Signature[]{new Signature(cert.group())};
        shadowOf(app.getPackageManager()).installPackage(wx);
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // The browser gets two VIEW filters, one with no data scheme and one for http.
        for (String scheme : new String[]{null, "http"}) {
            android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            if (scheme != null) f.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, f);
        }
        MainActivity main = LoggedIn.as("zhangsan");
        JumpParam page = new JumpParam(main, BackendServer.start().baseUrl() + "/h5/notice/index.html");
        // Asks for every share type, so that the panel offers all the items clicked below.
        page.setShareType(ShareType.ALL.value());
        WebAppActivity.jumpToWebPage(page);
        // Launches the web page from the intent that the jump made main start.
        WebAppActivity web = Host.launch(WebAppActivity.class, shadowOf(main).getNextStartedActivity());
        WebView wv = (WebView) WebJobs.appView(web).getView();
        // The WebView engine reports the page loaded.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, wv.getUrl(), null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, wv.getUrl());
        Host.idle(500);

        panelItem(web, R.string.share_wx_f);
        // Rebuilds the WeChat request from the started intent's extras; the friend share must
        // carry the page URL in the session scene.
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(PluginJobsTest.started(web).getExtras());
        String url = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
        assertTrue(url, url.contains("/h5/notice/index.html"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        panelItem(web, R.string.share_wx_q);
        // The same request object is refilled from the next started intent, and the moments share
        // must use the timeline scene.
        req.fromBundle(PluginJobsTest.started(web).getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        panelItem(web, R.string.share_copy_link);
        // The copied link must be exactly the URL that was shared.
        assertEquals(url, ((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        panelItem(web, R.string.share_open_in_browser);
        Intent view = PluginJobsTest.started(web);
        // Action and data are joined in one string, so that a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getDataString());
        panelItem(web, R.string.collect);
        // A collection's content is itself a JSON string, whose open_url must be the page.
        String saved = LoggedIn.api("/api/wzs/get-collections", "{}").getJSONArray("list").getJSONObject(0).getString("content");
        assertTrue(saved, new org.json.JSONObject(saved).getString("open_url").contains("/h5/notice/index.html"));

        // Clears the shadow's last URL, so that the refresh check cannot pass on the load done
        // earlier.
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(wv), "lastUrl", null);
        panelItem(web, R.string.share_refresh);
        assertEquals(wv.getUrl(), shadowOf(wv).getLastLoadedUrl());
        panelItem(web, R.string.share_set_text_size);
        android.widget.SeekBar size = Views.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.SeekBar.class).get(0);
        // The slider at its maximum must set the WebView's text zoom to 145.
        size.setProgress(size.getMax());
        assertEquals(145, wv.getSettings().getTextZoom());
        panelItem(web, R.string.mine_tu_cao);
        assertEquals(com.zalrevio.mobileplatform.mine.activity.FeedbackActivity.class.getName(), PluginJobsTest.started(web).getComponent().getClassName());

        // The in-app share opens the contact chooser; the pick goes 研发部, 移动开发组, 李四, and the
        // dialog's OK button sends.
        panelItem(web, R.string.share_yzs);
        Activity chooser = Host.launch(ChooseUserActivity.class, PluginJobsTest.started(web));
        ContactJobsTest.pickInOrg(chooser, "研发部", "移动开发组", "李四");
        Host.idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        Host.idle(1500);
        // The conversation with im1002 must then hold a message.
        assertTrue(String.valueOf(EMClient.getInstance().chatManager().getConversation("im1002").getLastMessage()), EMClient.getInstance().chatManager().getConversation("im1002").getLastMessage() != null);
    }

    @Test
    public void job64_eventsReachBackendAndFlagsFromBackendSwitch() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        // Gray flags come from the backend at login: MY_PROJECT must be on and TUCAO off.
        assertTrue(GrayUtil.hasGray("MY_PROJECT"));
        assertFalse(GrayUtil.hasGray("TUCAO"));
        LoggedIn.clickRow(main.findViewById(R.id.refreshWorkListView), "审批");
        // Opening the approval row must record at least one analytics event locally.
        assertTrue(!SugarRecord.listAll(EventEntityV2.class).isEmpty());
        // Hiding the UI must start AnalysisService; the loop skips other started services until it
        // is found or the queue is empty.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Intent report;
        do {
            report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (report != null && !AnalysisService.class.getName().equals(report.getComponent().getClassName()));
        assertEquals(AnalysisService.class.getName(), report.getComponent().getClassName());
        // The service is created and started by hand with flags 0 and start id 1.
        Robolectric.buildService(AnalysisService.class, report).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (!SugarRecord.listAll(EventEntityV2.class).isEmpty() && System.currentTimeMillis() < end) Host.idle(300);
        assertEquals(0, SugarRecord.listAll(EventEntityV2.class).size());
    }

    @Test
    public void job61_queuedPhotoIsUploadedOnReconnectAndLeavesTheQueue() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        // Empties the queue first, so the final count of zero applies to this task only.
        SugarRecord.deleteAll(UploadPhotoTask.class);
        UploadPhotoTask task = new UploadPhotoTask();
        // Writes a 200 by 150 JPEG under the files folder and queues it under app 20007, with a
        // 300 size limit and an object key built from the app code and the file name.
        task.filePath = MediaPluginJobsTest.jpeg(new File(main.getFilesDir(), "queued/p61.jpg"), 200, 150).getPath();
        task.appCode = "20007";
        task.maxK = 300;
        task.objectKey = new FileUploadUtil().appendObjectKey("20007", "p61.jpg");
        task.uploadType = MFile.UPLOAD_TYPE.IMAGE.value();
        task.save();
        // Reports a Wi-Fi connection to the main activity, which must start UploadService.
        main.onNetworkConnect(NetWorkUtil.NetType.wifi);
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (start != null && !UploadService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
        // Waits up to 20 s, idling 300 ms at a time, until the queue is empty.
        for (long end = System.currentTimeMillis() + 20000; SugarRecord.listAll(UploadPhotoTask.class).size() > 0 && System.currentTimeMillis() < end; ) Host.idle(300);
        assertEquals(0, SugarRecord.listAll(UploadPhotoTask.class).size());
        // The object key's remote URL must then return data.
        assertTrue(MediaPluginJobsTest.get(FileUploadUtil.getRemoteUrl(task.objectKey)).length > 0);
    }

    /** Collects the WeChat results the entry activities post on the app's EventBus. */
    public static class WeixinEvents {
        /**
         * Events are kept in arrival order; the WeChat test checks them by index.
         */
        final List<WeixinEvent> got = new ArrayList<>();

        @Subscribe
        public void on(WeixinEvent e) {
            got.add(e);
        }
    }

    /** Sends a response the way WeChat does: the SDK's message channel to the app's wxapi entry, with WeChat's token. */
    static Activity deliver(String entry, BaseResp resp) {
        Bundle b = new Bundle();
        // The response is serialised into the bundle the SDK's channel carries.
        resp.toBundle(b);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        // Targets this app's wxapi.<entry> class, the class name that WeChat addresses.
        args.targetClassName = args.targetPkgName + ".wxapi." + entry;
        args.bundle = b;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The token extra is added to the captured intent before launch, as WeChat would send it.
        sent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(sent, 0);
        assertTrue(String.valueOf(sent), target != null);
        // Resolves through the package manager and prefers targetActivity, so an alias maps to its
        // real class; any class other than WXEntryActivity is launched as WXPayEntryActivity.
        String cls = target.activityInfo.targetActivity != null ? target.activityInfo.targetActivity : target.activityInfo.name;
        Class<? extends Activity> c = WXEntryActivity.class.getName().equals(cls) ? WXEntryActivity.class : WXPayEntryActivity.class;
        return Host.launch(c, sent);
    }

    @Test
    public void job63_weChatAuthShareAndPayResultsReachTheApp() throws Exception {
        WeixinEvents events = new WeixinEvents();
        EventBus.getDefault().register(events);
        // A one-element array lets the anonymous receiver write the share result code.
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
            // The auth response carries a code and the "login" state, and the entry activity must
            // finish.
            assertTrue(deliver("WXEntryActivity", auth).isFinishing());
            SendMessageToWX.Resp share = new SendMessageToWX.Resp();
            // A cancelled share; only its reported code is checked, not whether the activity
            // finishes.
            share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            deliver("WXEntryActivity", share);
            PayResp pay = new PayResp();
            pay.returnKey = "rk-63";
            assertTrue(deliver("WXPayEntryActivity", pay).isFinishing());
            Host.idle();
            // Exactly three events, in order: auth with the code in a JSON object, the share with
            // code 999, and pay with the return key.
            assertEquals(3, events.got.size());
            assertEquals(WeixinEvent.TYPE_AUTH, events.got.get(0).type);
            assertEquals("wx-code-63", ((org.json.JSONObject) events.got.get(0).obj).getString("code"));
            assertEquals(999, events.got.get(1).code);
            // The cancelled share's code 999 must also arrive through the local broadcast.
            assertEquals(999, shareCode[0]);
            assertEquals(WeixinEvent.TYPE_PAY, events.got.get(2).type);
            assertEquals("rk-63", events.got.get(2).obj);
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }
}
