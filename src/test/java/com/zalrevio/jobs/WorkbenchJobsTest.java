/*
 * Tests of the workbench tab and the app entries it opens: cached tenant apps, H5, offline and
 * native apps, the More page, favourites on the Mine tab, the Turbo worker runtime and the Cordova
 * shell activities. workbench logs in and moves the main pager to the workbench, page returns the
 * MicroAppFragment's view, and loadedUrl reads the last URL loaded into an activity's Cordova
 * WebView. Tests run on a 400dp wide, 2400dp tall screen, and tearDown clears the static login
 * flag after each test.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.activity.SupperActivity;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.workbench.fragment.MicroAppFragment;
import com.zalrevio.mobileplatform.workbench.util.WorkBenchUtil;
import com.zalrevio.mobileplatform.quick.activity.QuickEntryActivity;
import com.zalrevio.mobileplatform.collect.activity.CollectActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.weizhushou.R;
import com.zalrevio.testhost.Host;
import com.zalrevio.core.activity.LauncherActivity;
import com.zalrevio.mobileplatform.activity.MysoftActivity;
import com.zalrevio.plugin.cordova_webview.CordovaWebActivity;
import com.zalrevio.plugin.cordova_webview.WebConfig;

import org.junit.After;
import android.content.Context;
import android.app.Dialog;
import android.widget.TextView;
import com.zalrevio.db.entity.CollectEntity;
import com.zalrevio.libturbojs.TurboAppWorker;
import com.zalrevio.libturbojs.service.TurboManager;
import com.zalrevio.libturbojs.service.TurboService;
import com.zalrevio.mobileplatform.mine.activity.MainPageSettingActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "+w400dp-h2400dp")
public class WorkbenchJobsTest {

    @After
    public void tearDown() {
        // Login state is static and outlives a test, so without this the next test would start
        // logged in.
        WebJobs.forgetLogin();
    }

    static MainActivity workbench() {
        MainActivity main = LoggedIn.as("zhangsan");
        ViewPager pager = main.findViewById(com.zalrevio.common.R.id.pager);
        // Index 1 is the workbench page; false skips the animation, and 2000 ms lets its app list
        // load.
        pager.setCurrentItem(1, false);
        Host.idle(2000);
        return main;
    }

    static View page(MainActivity main) {
        // Returns the first MicroAppFragment's view; the view is null if the fragment has none
        // yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MicroAppFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no workbench");
    }

    static String loadedUrl(Activity a) {
        // Robolectric's WebView shadow records the last URL the Cordova view loaded.
        return shadowOf((WebView) WebJobs.appView(a).getView()).getLastLoadedUrl();
    }

    @Test
    public void job36_workbenchShowsTenantAppsAndCachesThem() throws Exception {
        MainActivity main = workbench();
        Host.save(main, "job36-workbench");
        assertNotNull(WebJobs.find(page(main), "公告"));
        assertNotNull(WebJobs.find(page(main), "设备巡检"));
        // Reads the workbench cache file as UTF-8; finding an app name there shows the list was
        // saved, not only shown.
        String cached = new String(FileUtil.readFileFromStorage(main, WorkBenchUtil.workBenchRelativePath()), "UTF-8");
        assertTrue(cached, cached.contains("设备巡检"));
    }

    @Test
    public void job37_h5AppOpensInWebAppActivityWithAddedParams() throws Exception {
        MainActivity main = workbench();
        WebJobs.clickText(page(main), "公告");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), next.getComponent().getClassName());
        WebAppActivity web = Host.launch(WebAppActivity.class, next);
        String url = loadedUrl(web);
        // The app adds __from and __msg_id__ to the page URL and stores the entry's agent id when
        // opening it.
        assertTrue(url, url.contains("/h5/notice/index.html") && url.contains("__from=wzs") && url.contains("__msg_id__="));
        assertEquals("30001", SpfUtil.getValue("agent_id", ""));
    }

    @Test
    public void job39_offlineAppIsDownloadedUnpackedAndOpened() throws Exception {
        MainActivity main = workbench();
        WebJobs.clickText(page(main), "设备巡检");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SupperActivity.class.getName(), next.getComponent().getClassName());
        SupperActivity app = Host.launch(SupperActivity.class, next);
        Host.idle(4000);
        String url = loadedUrl(app);
        assertTrue(String.valueOf(url), url != null && url.endsWith("www/index.html"));
        assertTrue(new File(url.replace("file://", "")).exists());
    }

    @Test
    public void job38_nativeAppOpensByItsSchemeWithSignedParams() throws Exception {
        MainActivity main = workbench();
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        // Registers a fake activity for the examplemaps scheme, so the app finds a handler and
        // starts the native app instead of showing a toast.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("examplemaps");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, f);
        WebJobs.clickText(page(main), "地图导航");
        Uri uri = shadowOf(main).getNextStartedActivity().getData();
        assertEquals("examplemaps", uri.getScheme());
        assertEquals("30003", uri.getQueryParameter("app_code"));
        // The sign parameter must be 32 characters long.
        assertEquals(32, uri.getQueryParameter("sign").length());
    }

    @Test
    public void job38_notInstalledNativeAppShowsAToast() throws Exception {
        MainActivity main = workbench();
        WebJobs.clickText(page(main), "地图导航");
        // Without a registered handler nothing starts and a toast is shown instead.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void job40_moreOpensAllOftenUsableModules() throws Exception {
        MainActivity main = workbench();
        // The More entry opens QuickEntryActivity, which after 2000 ms must list the often-used
        // modules.
        WebJobs.clickText(page(main), "更多");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(QuickEntryActivity.class.getName(), next.getComponent().getClassName());
        QuickEntryActivity quick = Host.launch(QuickEntryActivity.class, next);
        Host.idle(2000);
        Host.save(quick, "job40-quick");
        assertNotNull(WebJobs.find(quick.getWindow().getDecorView(), "公告列表"));
    }

    @Test
    public void job41_mineCollectListsOpensAndDeletesAFavourite() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        // Opens the Mine tab by its code; settle advances the looper clock so delayed posts and
        // layout run.
        main.getTab(main.getTabIndex(MainPageSettingActivity.SettingItemCode.MINE.value())).performClick();
        Views.settle(1500);
        Host.save(main, "job41-mine");
        WebJobs.clickText(main.getWindow().getDecorView(), "收藏");
        Activity collect = Host.launch(CollectActivity.class, shadowOf(main).getNextStartedActivity());
        Host.idle(2000);
        Host.save(collect, "job41-collect");
        // clickText returns the clicked row, which is long-pressed below to open the delete
        // dialog.
        View row = WebJobs.clickText(collect.getWindow().getDecorView(), "关于劳动节放假的通知");
        Intent open = shadowOf(collect).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("url"), open.getStringExtra("url").endsWith("/h5/notice/detail1.html"));
        row.performLongClick();
        // R.id.button in the latest dialog confirms the delete; 2000 ms lets the backend call and
        // the list refresh finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        Host.idle(2000);
        assertEquals(null, WebJobs.find(collect.getWindow().getDecorView(), "关于劳动节放假的通知"));
        // other tests' favourites stay on the backend: this one is gone there and from the local copy
        org.json.JSONArray left = LoggedIn.api("/api/wzs/get-collections", "{}").getJSONArray("list");
        assertTrue(left.toString(), !left.toString().contains("detail1.html"));
        // The local favourite table must hold as many entries as the backend still lists.
        assertEquals(left.length(), CollectEntity.listAll(CollectEntity.class).size());
    }

    @Test
    public void job42_offlineAppWorkerRunsInTheTurboRuntimeAndAlertsThroughItsChannel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setupService builds the service, and the binding makes any bindService for this intent
        // get its binder.
        TurboService svc = Robolectric.setupService(TurboService.class);
        ComponentName cn = new ComponentName(app, TurboService.class);
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TurboService.class), cn, svc.onBind(null));
        TurboManager.getInstance().startService(app);
        Host.idle();
        // a bind made earlier in this JVM got no service from the host: connect it as the framework would
        TurboManager.getInstance().onServiceConnected(cn, svc.onBind(null));
        // loads tried by earlier tests without a service failed silently and left their programs marked loaded
        java.lang.reflect.Field loaded = TurboAppWorker.class.getDeclaredField("cacheProgramIds");
        loaded.setAccessible(true);
        ((java.util.Set<?>) loaded.get(TurboAppWorker.getInstance())).clear();
        MainActivity main = workbench();
        WebJobs.clickText(page(main), "设备巡检");
        Host.launch(SupperActivity.class, shadowOf(main).getNextStartedActivity());
        String msg = null;
        // Polls up to 10 s; each pass keeps the last non-empty message among the shown dialogs.
        for (long end = System.currentTimeMillis() + 10000; msg == null && System.currentTimeMillis() < end; ) {
            Host.idle(200);
            // MainActivities of earlier tests stay registered for the channel too: find this one's dialog
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView t = d.findViewById(android.R.id.message);
                if (t != null && t.getText().length() > 0) msg = t.getText().toString();
            }
        }
        assertEquals("今日待巡检设备 3 台", msg);
        // The first loaded-script entry's first path must be the offline app's worker script.
        assertTrue(svc.getLoadedScriptPaths().values().iterator().next().get(0).endsWith("www/worker/index.js"));
    }

    @Test
    public void job37_cordovaShellsOpenTheirPages() throws Exception {
        // Following LauncherActivity for 3000 ms reaches the activity it starts, which must have
        // the fireAndroid JavaScript interface.
        Activity daemon = Host.follow(Host.launch(LauncherActivity.class, new Intent()), 3000);
        assertEquals("https://localhost/index.html", loadedUrl(daemon));
        assertNotNull(shadowOf((WebView) WebJobs.appView(daemon).getView()).getJavascriptInterface("fireAndroid"));
        // Drops queued starts so the next read returns the MysoftActivity intent.
        shadowOf(daemon).clearNextStartedActivities();
        MysoftActivity.start(daemon, "supper_app", "{}");
        Activity mysoft = Host.launch(MysoftActivity.class, shadowOf(daemon).getNextStartedActivity());
        Host.idle(2000);
        // The page must load from www/supper_app/index.html under the app's files folder.
        assertEquals(Uri.fromFile(new File(mysoft.getFilesDir(), "www/supper_app/index.html")).toString(), loadedUrl(mysoft));
        CordovaWebActivity.start(mysoft, "https://localhost/h5/notice/index.html", new WebConfig());
        Activity web = Host.launch(CordovaWebActivity.class, shadowOf(mysoft).getNextStartedActivity());
        assertEquals("https://localhost/h5/notice/index.html", loadedUrl(web));
        web.findViewById(R.id.close).performClick();
        // The close button must finish the CordovaWebActivity at once.
        assertTrue(web.isFinishing());
    }
}
