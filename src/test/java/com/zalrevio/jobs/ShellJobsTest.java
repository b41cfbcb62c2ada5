/*
 * Robolectric tests that drive the app shell from launch to main screen: the guide pages, routing
 * from splash by last-use time, the launch ad and deep links, the chosen start page, switching
 * language and the version update. Each test logs in through LoggedIn, launches an activity with
 * Host and follows the activities each one starts, with pages and APIs served by BackendServer.
 * startAgain marks the guide as seen and walks from splash to MainActivity. nextUrl reads the url
 * extra of the web page an activity opens next. The @Before step resets stored values and sets the
 * privacy-policy tip flag, so every test starts from the same stored state.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tencent.mmkv.MMKV;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.activity.AccountLoginActivity;
import com.zalrevio.mobileplatform.activity.GuideActivity;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.mine.AboutYzsActivity;
import com.zalrevio.mobileplatform.mine.MultiLangUtil;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;
import com.zalrevio.mobileplatform.mine.activity.MultiLangActivity;
import com.zalrevio.testhost.AppTestRunner;
import android.net.Uri;
import backend.BackendServer;
import com.zalrevio.mobileplatform.activity.SplashActivity;
import com.zalrevio.mobileplatform.quick.activity.QuickEntryActivity;
import com.zalrevio.mobileplatform.mine.activity.MainPageSettingActivity;
import com.zalrevio.mobileplatform.mine.activity.SettingActivity;
import com.zalrevio.mobileplatform.mine.entity.MainPageSettingItem;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10-14: app shell. */
@RunWith(AppTestRunner.class)
public class ShellJobsTest {

    @Before
    public void reset() {
        // Wipes the values kept under the multi-process "mysoft" ID, so flags an earlier test in
        // the same process stored (guide seen, start page, language) cannot change where this
        // test's launches lead.
        MMKV.mmkvWithID("mysoft", MMKV.MULTI_PROCESS_MODE).clearAll();
        // Set after the clear, so the clear cannot remove it.
        LoginUtil.setTipPrivacyPolicy(true);
    }

    @Test
    public void job10_guideFromAboutShowsPagesAndClosesOnGo() {
        LoggedIn.as("zhangsan");
        // The fromAbout extra opens the guide as the About page opens it; the test then expects
        // the go button to close it rather than continue into the app.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class).putExtra("fromAbout", true);
        Activity g = Host.launch(GuideActivity.class, i);
        ViewPager pager = g.findViewById(R.id.poi_fragments_viewpager);
        // More than one page shows the adapter holds real guide screens, not an empty or
        // single-page pager.
        assertTrue(pager.getAdapter().getCount() > 1);
        g.findViewById(R.id.let_go).performClick();
        // Checked at once, with no idle, so finishing must happen in the click handler itself.
        assertTrue(g.isFinishing());
    }

    @Test
    public void job10_startWithinTwoWeeksOfLastUseOpensMain_fifteenDaysLaterTheLoginPage() {
        LoggedIn.as("zhangsan");
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000; the long literal keeps the
        // product and the later multiples in long arithmetic.
        long day = 24L * 3600 * 1000;
        // Moves the stored last-use time 13 days back from its current value (0 if unset), so the
        // next start is within the two-week window.
        SpfUtil.setValue("lastUseWzsTime", (Long) SpfUtil.getValue("lastUseWzsTime", 0L) - 13 * day);
        // startAgain asserts this start ends in MainActivity.
        startAgain(new Intent(Intent.ACTION_MAIN), false);
        // Reads the time again because the start above may have rewritten it, then moves it 15
        // days back, outside the window.
        SpfUtil.setValue("lastUseWzsTime", (Long) SpfUtil.getValue("lastUseWzsTime", 0L) - 15 * day);
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
        // Splash starts one activity and that one the next; each follow step is given 5000 ms.
        Activity login = Host.follow(Host.follow(splash, 5000), 5000);
        // The reached activity is the failure message, so a wrong screen is named in the report.
        assertTrue(String.valueOf(login), login instanceof AccountLoginActivity);
    }

    /** The app started again by INTENT at the launcher (guide already seen, logged in): returns the MainActivity it reaches. */
    static Activity startAgain(Intent intent, boolean tapAd) {
        // The key is GUIDE_PAGE joined with the current guide version, so only this version's
        // guide counts as seen and splash does not stop at it.
        SpfUtil.setValue(GuideActivity.GUIDE_PAGE + MyAppUtil.getGuidePageVersion(), true);
        // setClassName changes the caller's intent in place, aiming it at SplashActivity while
        // keeping its action, categories and data.
        Activity splash = Host.launch(SplashActivity.class, intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
        if (tapAd) {
            // The ad must be visible before the click; otherwise the click would prove nothing
            // about the ad.
            assertTrue(splash.findViewById(R.id.splash_ad).isShown());
            splash.findViewById(R.id.splash_ad).performClick();
        }
        // Two follow steps reach MainActivity; the assertion stops any test that expects main from
        // going on with a different screen.
        Activity main = Host.follow(Host.follow(splash, 5000), 5000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return main;
    }

    static String nextUrl(Activity from) {
        // Takes whatever activity the given one started next; the url extra is null if the page
        // was opened without one.
        Activity web = Host.follow(from, 5000);
        assertTrue(String.valueOf(web), web instanceof WebAppActivity);
        return web.getIntent().getStringExtra("url");
    }

    @Test
    public void job11_tenantLaunchAdTapOpensItsPageOnceMainIsUp() {
        LoggedIn.as("zhangsan");
        String pic = BackendServer.start().baseUrl() + "/images/launch-tenant.png";
        // Polls up to 50 × 200 ms = 10 s until the launch picture is cached on disk; if it never
        // arrives, the loop simply ends and the isShown check in startAgain fails.
        for (int n = 0; n < 50 && !FileUtil.isFileCachedInDisk(pic); n++) Host.idle(200);
        // The LAUNCHER category makes this start look like a launcher tap, and tapAd clicks the ad
        // shown on splash.
        Activity main = startAgain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), true);
        // The tapped ad's page is expected only after MainActivity is up, as the page MainActivity
        // starts next.
        assertTrue(nextUrl(main).startsWith(BackendServer.start().baseUrl() + "/h5/notice/detail1.html"));
    }

    @Test
    public void job11_deepLinkOpensPageAfterStart_contactLinkOpensNothing() {
        LoggedIn.as("zhangsan");
        String url = BackendServer.start().baseUrl() + "/h5/notice/index.html";
        // Uri.encode escapes the target URL so its own slashes and query stay inside the url
        // parameter of the wzs link.
        Activity main = startAgain(new Intent(Intent.ACTION_VIEW, Uri.parse("wzs://app/h5/link?url=" + Uri.encode(url))), false);
        assertTrue(nextUrl(main).startsWith(url));

        // A second start with a contact link; after a one-second idle, the main screen it reaches
        // must not have started anything.
        Activity again = startAgain(new Intent(Intent.ACTION_VIEW, Uri.parse("wzs://app/contact/?id=90002")), false);
        Host.idle(1000);
        assertTrue(shadowOf(again).getNextStartedActivity() == null);
    }

    @Test
    public void job12_chooseMineAsStartPage_oftenUsedOpensQuickEntry() throws Exception {
        LoggedIn.as("zhangsan");
        Activity s = Host.launch(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        // Opens the main-page setting from the Settings list by its row text; following for 3000
        // ms reaches the setting page.
        MineJobsTest.clickRow(s, R.string.yzs_main_page);
        SoftBaseActivity p = (SoftBaseActivity) Host.follow(s, 3000);
        Host.idle(2000);
        ListView lv = p.findViewById(R.id.list);
        // Scans every adapter item and clicks each one whose code is MINE; performItemClick passes
        // a null view with position and id both i.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof MainPageSettingItem && MainPageSettingActivity.SettingItemCode.MINE.value().equals(((MainPageSettingItem) o).getCode())) lv.performItemClick(null, i, i);
        }
        // The header's right button saves the choice; the page must then finish, and the stored
        // page_code becomes "200400", the code this test expects for the Mine choice.
        p.getHeadView().getRightTwoLayout().performClick();
        Host.idle(2000);
        assertTrue(p.isFinishing());
        assertEquals("200400", SpfUtil.getValue("page_code", ""));
        // A fresh MainActivity must open on the tab for the saved code.
        MainActivity main = Host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Host.idle(1000);
        ViewPager pager = main.findViewById(com.zalrevio.common.R.id.pager);
        assertEquals(main.getTabIndex("200400"), pager.getCurrentItem());
        // The choice must also reach the backend's user info, not only local storage.
        assertEquals("200400", LoggedIn.api("/api/wzs/get-user-info", "{}").getJSONObject("user_info").getString("page_code"));
        // Puts a different page code on the backend and stores OFTEN_USE locally; a MainActivity
        // launch then forwards to QuickEntryActivity within 3000 ms.
        LoggedIn.api("/api/wzs/set-main-page", "{\"page_code\":\"200100\"}");
        SpfUtil.setValue("page_code", MainPageSettingActivity.SettingItemCode.OFTEN_USE.value());
        Activity often = Host.follow(Host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)), 3000);
        assertTrue(String.valueOf(often), often instanceof QuickEntryActivity);
        // Clears the stored start page so a later MainActivity in this process opens normally.
        SpfUtil.setValue("page_code", "");
    }

    @Test
    public void job13_switchToEnglishAndBackRestartsIntoMain() {
        LoggedIn.as("zhangsan");
        Activity main = null;
        // Runs row 1 and then row 0: first the language whose Mine tab reads "Me", then back to
        // the one whose tab reads "我的", with a fresh MultiLangActivity each pass.
        for (int row = 1; row >= 0; row--) {
            SoftBaseActivity m = Host.launch(MultiLangActivity.class, new Intent(RuntimeEnvironment.getApplication(), MultiLangActivity.class));
            RecyclerView rv = m.findViewById(com.zalrevio.common.R.id.recyclerView);
            // getChildAt takes laid-out children, so the row must already be on screen.
            rv.getChildAt(row).performClick();
            m.getHeadView().getRightTwoLayout().performClick();
            // Confirming a language must restart into MainActivity within 5000 ms.
            main = Host.follow(m, 5000);
            assertTrue(String.valueOf(main), main instanceof MainActivity);
            String tab = row == 1 ? "Me" : "我的";
            // On failure, the message lists every text on screen.
            assertTrue(LoggedIn.texts(main.getWindow().getDecorView()), Views.text(main.getWindow().getDecorView(), tab) != null);
            if (row == 1) {
                ListView lv = Host.launch(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).findViewById(R.id.listView_mine);
                // Only in English: the last Settings row, built fresh with a null convertView,
                // must read "Log out" in its first TextView.
                View out = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
                assertEquals("Log out", Views.all(out, TextView.class).get(0).getText().toString());
            }
        }
        // After switching back, the stored language is "zh" and the first locale of the resources
        // is Chinese.
        assertEquals("zh", SpfUtil.getValue(MultiLangUtil.LANG, ""));
        assertEquals("中文", main.getResources().getConfiguration().getLocales().get(0).getDisplayLanguage(java.util.Locale.CHINESE));
    }

    @Test
    public void job14_versionCheckDownloadsCheckedApkAndOpensInstaller() {
        LoggedIn.as("zhangsan");
        Activity about = Host.launch(AboutYzsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutYzsActivity.class));
        ListView lv = about.findViewById(R.id.listView);
        // Position 1 of the About list starts the version check; 3000 ms lets the check finish and
        // its dialog appear.
        lv.performItemClick(null, 1, 1);
        Host.idle(3000);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog must show "9.9.9", the version the test expects the backend to offer.
        assertTrue(((TextView) d.findViewById(R.id.version)).getText().toString().contains("9.9.9"));
        // Empties every intent queued so far, so the next read sees only what the download starts.
        while (shadowOf(about).getNextStartedActivity() != null) { }
        d.findViewById(R.id.btn_right).performClick();
        // btn_right starts the download; 6000 ms lets it finish and hand the APK to the installer.
        Host.idle(6000);
        Intent install = shadowOf(about).getNextStartedActivity();
        // The MIME type of an APK contains "package-archive"; the toast text in the message helps
        // explain a failed download.
        assertTrue(install + " " + MineJobsTest.toast(), install != null && String.valueOf(install.getType()).contains("package-archive"));
    }
}
