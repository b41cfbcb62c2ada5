/*
 * Robolectric tests that call Cordova plugins the way a web page does, by service and action name
 * through WebJobs.call on a WebAppActivity. They check the Reply's ok and msg, the intents
 * started, and side effects on views, files, the backend and the IM client. obj builds JSON
 * arguments, started waits for activities the plugins start, and page opens a page from a
 * logged-in MainActivity. Some replies only fill in after a started activity returns, so they are
 * read later. After each test the web login is cleared.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.weizhushou.R;

import com.zalrevio.testhost.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import android.app.Activity;
import com.hyphenate.chat.EMClient;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.contact.activity.ChooseUserActivity;
import com.zalrevio.mobileplatform.contact.activity.ContactDetailV3Activity;
import com.zalrevio.mobileplatform.im.activity.ConversationActivity;
import com.zalrevio.mobileplatform.im.activity.ConversationDetailActivity;
import com.zalrevio.mobileplatform.im.activity.CreateDiscussActivity;
import com.zalrevio.mobileplatform.im.activity.DiscussTypeActivity;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import backend.BackendServer;

/** Cordova plugins called as a web page calls them: by service and action through the page's plugin manager. */
@RunWith(AppTestRunner.class)
public class PluginJobsTest {

    @After
    public void tearDown() {
        // Clears the web login after each test so the next test does not start with its state.
        WebJobs.forgetLogin();
    }

    static JSONObject obj(Object... kv) throws Exception {
        // Reads the arguments as alternating key and value, so obj("url", "u", "openWay", 0) gives
        // {"url":"u","openWay":0}. A key that is not a String throws ClassCastException, and an
        // odd count throws on the last key.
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
        assertTrue(WebJobs.call(web, "UIControl", "showTitleBar", false).ok());
        // Hiding the title bar must set rl_title to GONE, not INVISIBLE.
        assertEquals(View.GONE, web.findViewById(R.id.rl_title).getVisibility());
        assertTrue(WebJobs.call(web, "UIControl", "showTitleBar", true).ok());
        assertEquals(View.VISIBLE, web.findViewById(R.id.rl_title).getVisibility());
        // With openWay 0, an http URL is opened in a new activity whose "url" extra holds the URL
        // unchanged.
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
        // A non-http scheme must be refused with a message containing -1, and nothing may be
        // started.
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
        // Values come back as JSON string literals, hence the comparison with JSONObject.quote.
        assertEquals(JSONObject.quote("周会纪要"), WebJobs.call(web, "MMKVPlugin", "getValueForKey", "notice", "draft").msg());
        assertFalse(WebJobs.call(web, "MMKVPlugin", "setValue", "notice", "", "x").ok());
        assertTrue(WebJobs.call(web, "MMKVPlugin", "removeValueForKey", "notice", "draft").ok());
        // After removal, a read of the key still finishes with OK status; await waits up to 5 s
        // for that result.
        assertEquals(PluginResult.Status.OK.ordinal(), WebJobs.call(web, "MMKVPlugin", "getValueForKey", "notice", "draft").await(5000).getStatus());
    }

    @Test
    public void job78_sqliteAndAppFilesOnRealFiles() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        String db = web.getFilesDir() + "/web.db";
        assertTrue(WebJobs.call(web, "SQLitePlugin", "open", db).ok());
        // executeSql takes the database path, the SQL and a JSONArray of values that fill the ?
        // placeholders in order.
        assertTrue(WebJobs.call(web, "SQLitePlugin", "executeSql", db, "CREATE TABLE t(name TEXT)", new JSONArray()).ok());
        assertTrue(WebJobs.call(web, "SQLitePlugin", "executeSql", db, "INSERT INTO t VALUES(?)", new JSONArray().put("巡检")).ok());
        String rows = WebJobs.call(web, "SQLitePlugin", "executeSql", db, "SELECT name FROM t", new JSONArray()).msg();
        assertTrue(rows, rows.contains("巡检"));

        JSONObject paths = new JSONObject(WebJobs.call(web, "MAppFile", "getAllFilePaths").msg());
        // The file name is joined directly to sharedDir, so sharedDir is expected to end with a
        // separator.
        String file = paths.getString("sharedDir") + "note.txt";
        assertTrue(WebJobs.call(web, "MAppFile", "createFile", obj("path", file, "content", "hello")).ok());
        assertTrue(WebJobs.call(web, "MAppFile", "readFile", obj("path", file)).msg().contains("hello"));
        // A path outside the app's directories must be refused with code 10002.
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
        // Polls every 100 ms for up to 10 s until the reply text starts with "[2,", then requires
        // success and a non-empty file.
        for (long end = System.currentTimeMillis() + 10000; !r.msg().startsWith("[2,") && System.currentTimeMillis() < end; ) {
            Host.idle(100);
        }
        assertTrue(r.msg(), r.ok() && dest.length() > 0);
        // Calling with no arguments must fail.
        WebJobs.Reply bad = WebJobs.call(web, "MDownloader", "downloadSingleFile");
        assertFalse(bad.ok());
    }

    @Test
    public void job81_turboJsBindsTheWebView() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        WebJobs.Reply r = WebJobs.call(web, "TurboJsPlugin", "bindWebViewId");
        assertTrue(r.msg(), r.ok());
    }

    /** Waits for the activities the page's plugins start; returns the last one. */
    static Intent started(Activity a) {
        // Each pass drains every queued intent and keeps the last, polling every 100 ms for up to
        // 5 s. With two intents queued it returns the second, and if none arrive it fails.
        Intent last = null;
        for (long end = System.currentTimeMillis() + 5000; last == null && System.currentTimeMillis() < end; Host.idle(100)) {
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) last = i;
        }
        assertNotNull(last);
        return last;
    }

    static WebAppActivity page(MainActivity main) {
        // jumpToWebPage queues the page's intent on main, and that intent is launched here, giving
        // a page tied to the logged-in MainActivity.
        WebAppActivity.jumpToWebPage(new JumpParam(main, BackendServer.start().baseUrl() + "/h5/notice/index.html"));
        return Host.launch(WebAppActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void job67_contactPluginOpensADetailAndReturnsPickedPeople() throws Exception {
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        assertTrue(WebJobs.call(web, "MContact", "openContactDetail", obj("userId", "1002")).ok());
        // The started intent is launched by hand, and the detail must show the user with ID 1002.
        Activity detail = Host.launch(ContactDetailV3Activity.class, started(web));
        Views.settle(2000);
        assertEquals("李四", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        // A request with a topic but no userId is refused with -1.
        assertTrue(WebJobs.call(web, "MContact", "openContactDetail", obj("topic", obj("title", "x"))).msg().contains("-1"));

        // The reply is kept and read only after the chooser returns a result to the page.
        WebJobs.Reply picked = WebJobs.call(web, "MContact", "chooseContact", obj("max", 1, "limitTips", "最多选1人"));
        Intent choose = started(web);
        Activity chooser = Host.launch(ChooseUserActivity.class, choose);
        Activity explorer = ContactJobsTest.pickInOrg(chooser, "产品部", "钱七");
        ContactJobsTest.clickRow(explorer.findViewById(R.id.contactList), o -> ContactJobsTest.named(o, "张三"));
        // A second pick past max 1 must show the limitTips text as a toast.
        assertEquals("最多选1人", Views.toast());
        explorer.findViewById(R.id.choosePerConfirm).performClick();
        // Feeding RESULT_OK back to the page completes the pending reply, whose data must hold
        // only the first pick.
        shadowOf(web).receiveResult(choose, Activity.RESULT_OK, null);
        JSONArray data = new JSONObject(picked.msg()).getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals("钱七", data.getJSONObject(0).getString("name"));
    }

    @Test
    public void job68_imPluginCreatesAGroupOpensItAndLinksATopic() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        WebAppActivity web = page(main);
        assertTrue(WebJobs.call(web, "MIm", "isImEnable").msg().contains("\"enable\":true"));
        // Each candidate member carries both an IM user ID and a platform user ID.
        JSONArray members = new JSONArray().put(obj("name", "李四", "imUserId", "im1002", "wzsUserId", "90002", "selected", false));
        assertTrue(WebJobs.call(web, "MIm", "createDiscussionGroup", obj("name", "巡检讨论", "businessId", "B-1", "memberFrom", "specify", "optionalMember", members)).ok());
        Activity create = Host.launch(CreateDiscussActivity.class, started(web));
        Views.settle(1500);
        create.findViewById(R.id.allSelectIcon).performClick();
        create.findViewById(R.id.choosePerConfirm).performClick();
        // Confirming the selected members starts the type picker.
        Activity types = Host.launch(DiscussTypeActivity.class, started(create));
        LoggedIn.clickRow(types.findViewById(R.id.discussTypeList), "项目群");
        Host.idle(3000);
        // The new group is found on the backend by its business ID B-1, taking the first entry.
        JSONObject g = LoggedIn.api("/api/wzs/get-all-discussions", "{\"business_id\":\"B-1\"}").getJSONArray("discussion_group_info").getJSONObject(0);
        String id = g.getString("discussion_group_id");
        assertEquals("巡检讨论", EMClient.getInstance().groupManager().getGroup(id).getGroupName());
        assertTrue(EMClient.getInstance().groupManager().getGroup(id).getMembers().contains("im1002"));

        assertTrue(WebJobs.call(web, "MIm", "openDiscussionGroup", obj("discussionGroupId", id, "discussionGroupName", "巡检讨论")).ok());
        Intent open = started(web);
        assertEquals(id, open.getStringExtra("sessionId"));
        Activity chat = Host.launch(ConversationActivity.class, open);
        Host.idle(1500);
        chat.findViewById(R.id.layout_right_two).performClick();
        Activity detail = Host.follow(chat, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ConversationDetailActivity);
        Host.idle(1500);
        // Calling topic with a new businessId must relink the group on the backend to B-2.
        assertTrue(WebJobs.call(web, "MIm", "topic", obj("businessId", "B-2", "topic", obj("title", "设备巡检周报", "openUrl", "https://example.org/r.html"))).ok());
        Host.idle(2000);
        JSONObject info = LoggedIn.api("/api/wzs/get-discussion-group-info", "{\"discussion_group_id\":\"" + id + "\"}").getJSONObject("discussion_group_info");
        assertEquals("B-2", info.getString("business_id"));
        // A topic call without a topic object is refused with -1.
        assertTrue(WebJobs.call(web, "MIm", "topic", obj("businessId", "B-3")).msg().contains("-1"));
    }

    @Test
    public void job68_talkToAPickedColleagueSendsTheTopicCard_badRequestsRefused() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        WebAppActivity web = page(main);
        JSONObject topic = obj("title", "巡检报告", "openUrl", "https://example.org/r.html");
        assertTrue(WebJobs.call(web, "MIm", "createConversation", obj("mode", "talk", "topic", topic)).ok());
        Activity chooser = Host.launch(ChooseUserActivity.class, started(web));
        Activity explorer = ContactJobsTest.pickInOrg(chooser, "研发部", "移动开发组", "李四");
        // In talk mode, picking one colleague closes the org explorer and opens a chat with that
        // colleague's IM ID.
        assertTrue(explorer.isFinishing());
        Intent chat = started(web);
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("im1002", chat.getStringExtra("sessionId"));
        Host.idle(1000);
        // The topic card must already be the conversation's last message.
        assertNotNull(EMClient.getInstance().chatManager().getConversation("im1002").getLastMessage());
        // A share request whose topic has only a title is refused, and so is a group request with
        // memberFrom "all" and no optionalMember list.
        assertTrue(WebJobs.call(web, "MIm", "createConversation", obj("mode", "share", "topic", obj("title", "巡检报告"))).msg().contains("-1"));
        assertTrue(WebJobs.call(web, "MIm", "createDiscussionGroup", obj("name", "x", "businessId", "B", "memberFrom", "all")).msg().contains("-1"));
    }
}
