package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.weizhushou.R;

import com.zalrevio.testhost.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import backend.BackendServer;

/** Cordova plugins called as a web page calls them: by service and action through the page's plugin manager. */
@RunWith(AppTestRunner.class)
public class PluginJobsTest {

    @After
    public void tearDown() {
        WebJobs.forgetLogin();
    }

    static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    @Test
    public void job65_uiControlDrivesTheNativeChrome() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        assertTrue(WebJobs.call(web, "UIControl", "setTitle", "公告详情").ok());
        assertEquals("公告详情", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        WebJobs.Reply open = WebJobs.call(web, "UIControl", "openWindow", obj("url", "https://example.org/a.html", "openWay", 0));
        assertTrue(open.ok());
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals("https://example.org/a.html", next.getStringExtra("url"));
        WebJobs.call(web, "UIControl", "closeWindow");
        assertTrue(web.isFinishing());
    }

    @Test
    public void job65_openWindowRejectsANonHttpUrl() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        WebJobs.Reply r = WebJobs.call(web, "UIControl", "openWindow", obj("url", "ftp://example.org", "openWay", 0));
        assertFalse(r.ok());
        assertTrue(r.msg(), r.msg().contains("-1"));
        assertEquals(null, shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void job66_appControlAndAppStore() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        assertTrue(WebJobs.call(web, "AppControl", "onBadgeChanged").ok());
        assertTrue(WebJobs.call(web, "MAppStore", "openAppStore", obj("appId", "com.example.maps")).ok());
        assertEquals("market://details?id=com.example.maps", shadowOf(web).getNextStartedActivity().getDataString());
        assertFalse(WebJobs.call(web, "MAppStore", "openAppStore", obj("appId", "")).ok());
    }

    @Test
    public void job78_mmkvStoreKeepsValuesPerId() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        assertTrue(WebJobs.call(web, "MMKVPlugin", "mmkvWithID", "notice").ok());
        assertTrue(WebJobs.call(web, "MMKVPlugin", "setValue", "notice", "draft", "周会纪要").ok());
        assertEquals(JSONObject.quote("周会纪要"), WebJobs.call(web, "MMKVPlugin", "getValueForKey", "notice", "draft").msg());
        assertFalse(WebJobs.call(web, "MMKVPlugin", "setValue", "notice", "", "x").ok());
        assertTrue(WebJobs.call(web, "MMKVPlugin", "removeValueForKey", "notice", "draft").ok());
        assertEquals(PluginResult.Status.OK.ordinal(), WebJobs.call(web, "MMKVPlugin", "getValueForKey", "notice", "draft").await(5000).getStatus());
    }

    @Test
    public void job78_sqliteAndAppFilesOnRealFiles() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        String db = web.getFilesDir() + "/web.db";
        assertTrue(WebJobs.call(web, "SQLitePlugin", "open", db).ok());
        assertTrue(WebJobs.call(web, "SQLitePlugin", "executeSql", db, "CREATE TABLE t(name TEXT)", new JSONArray()).ok());
        assertTrue(WebJobs.call(web, "SQLitePlugin", "executeSql", db, "INSERT INTO t VALUES(?)", new JSONArray().put("巡检")).ok());
        String rows = WebJobs.call(web, "SQLitePlugin", "executeSql", db, "SELECT name FROM t", new JSONArray()).msg();
        assertTrue(rows, rows.contains("巡检"));

        JSONObject paths = new JSONObject(WebJobs.call(web, "MAppFile", "getAllFilePaths").msg());
        String file = paths.getString("sharedDir") + "note.txt";
        assertTrue(WebJobs.call(web, "MAppFile", "createFile", obj("path", file, "content", "hello")).ok());
        assertTrue(WebJobs.call(web, "MAppFile", "readFile", obj("path", file)).msg().contains("hello"));
        WebJobs.Reply denied = WebJobs.call(web, "MAppFile", "readFile", obj("path", "/etc/hostname"));
        assertFalse(denied.ok());
        assertTrue(denied.msg(), denied.msg().contains("10002"));
    }

    @Test
    public void job79_downloaderFetchesAFileFromTheServer() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        File dest = new File(web.getFilesDir(), "dl/app.zip");
        WebJobs.Reply r = WebJobs.call(web, "MDownloader", "downloadSingleFile",
                obj("url", BackendServer.start().baseUrl() + "/offline/30002-1.0.0.zip", "path", dest.getPath()));
        for (long end = System.currentTimeMillis() + 10000; !r.msg().startsWith("[2,") && System.currentTimeMillis() < end; ) {
            Host.idle(100);
        }
        assertTrue(r.msg(), r.ok() && dest.length() > 0);
        WebJobs.Reply bad = WebJobs.call(web, "MDownloader", "downloadSingleFile");
        assertFalse(bad.ok());
    }

    @Test
    public void job81_turboJsBindsTheWebView() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        WebJobs.Reply r = WebJobs.call(web, "TurboJsPlugin", "bindWebViewId");
        assertTrue(r.msg(), r.ok());
    }
}
