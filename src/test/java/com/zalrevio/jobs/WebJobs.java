/*
 * Helpers the web jobs share: find and click a view by its text, open a web page as a logged-in
 * user, reset login state, and call a Cordova plugin without a page. call reads the host's appView
 * by reflection, looks up the plugin in its plugin manager and runs execute with a Reply that
 * records each PluginResult. The test then awaits the newest result. clickText climbs from the
 * matched text to the view that takes the click.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.testhost.Host;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** Test helpers of the web-app jobs: open a logged-in user's page, call a Cordova plugin of a running web host. */
final class WebJobs {

    private WebJobs() {
    }
    /** Clicks the list row (child of a RecyclerView) or view that shows TEXT. */
    static View clickText(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        // Climbs to the nearest ancestor with a click listener, stopping at a direct child of a
        // RecyclerView (the row) or at the top view, so a label inside a list row clicks the whole
        // row.
        while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView) && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Idling lets work posted by the click, such as starting an activity, run before the
        // caller checks its result.
        Host.idle();
        return v;
    }

    static View find(View v, String text) {
        // Depth-first; returns the first shown TextView whose text matches exactly, and
        // contentEquals also compares styled CharSequence text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A logged-in user's web page, opened as WebAppActivity.jumpToWebPage opens it. */
    static WebAppActivity webPage(String path) {
        MainActivity main = LoggedIn.as("zhangsan");
        WebAppActivity.jumpToWebPage(new JumpParam(main, BackendServer.start().baseUrl() + path));
        // jumpToWebPage only queues the start intent on main; launching that intent gives the page
        // exactly as the app would open it.
        return Host.launch(WebAppActivity.class, Shadows.shadowOf(main).getNextStartedActivity());
    }

    /** Static app state outlives a test in the shared sandbox: the next test must not start logged in. */
    static void forgetLogin() {
        AppProcessControlUtil.setLoginSuccessLast(false);
    }

    static CordovaWebView appView(Activity a) {
        // getDeclaredField sees only one class, so the walk goes up the superclasses until one
        // declares appView.
        for (Class<?> c = a.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("appView");
                f.setAccessible(true);
                return (CordovaWebView) f.get(a);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no appView in " + a);
    }

    /** The CallbackContext a plugin answers through; keeps every PluginResult it sends. */
    static final class Reply extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        Reply(CordovaWebView wv) {
            // The callback id is made unique with nanoTime so replies to separate calls do not
            // share an id.
            super("cb" + System.nanoTime(), wv);
        }

        @Override
        public void sendPluginResult(PluginResult r) {
            // Plugins may answer from another thread while await reads the list, so both lock the
            // same list.
            synchronized (results) {
                results.add(r);
            }
        }

        PluginResult await(long ms) {
            // Polls until the deadline, idling 50 ms between looks, and returns the newest result,
            // so a plugin that sends progress and then a final answer yields the final one.
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
                synchronized (results) {
                    if (!results.isEmpty()) {
                        return results.get(results.size() - 1);
                    }
                }
                Host.idle(50);
            }
            throw new AssertionError("no plugin result");
        }

        boolean ok() {
            // getStatus returns an int, so it is compared with the enum's ordinal.
            return await(10000).getStatus() == PluginResult.Status.OK.ordinal();
        }

        String msg() {
            return await(10000).getMessage();
        }
    }

    /** Calls SERVICE.ACTION as a web page does: the plugin registered under SERVICE in the host's plugin manager. */
    static Reply call(Activity host, String service, String action, Object... args) throws Exception {
        CordovaWebView wv = appView(host);
        CordovaPlugin p = wv.getPluginManager().getPlugin(service);
        assertNotNull(service, p);
        Reply r = new Reply(wv);
        JSONArray a = new JSONArray();
        // Arguments keep their order as the JSON array the page would send, passed to the plugin
        // as its string form.
        for (Object o : args) {
            a.put(o);
        }
        // If the plugin refuses the action and sent nothing, INVALID_ACTION is recorded so ok()
        // fails at once instead of waiting 10 s.
        if (!p.execute(action, a.toString(), r) && r.results.isEmpty()) {
            r.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        Host.idle();
        return r;
    }
}
