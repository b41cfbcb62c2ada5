/*
 * Robolectric tests for push registration, launcher badges and polling alarms. Most tests log in,
 * drive a push SDK entry point or an alarm's receiver, and let the host looper idle. They then
 * check the backend device list, sent broadcasts, log lines or files on disk. The alarm helper
 * searches the AlarmManager shadow of each given context for an alarm whose PendingIntent names a
 * receiver class. The polling test needs the activity that login returns, because it holds the
 * first alarms.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.heytap.msp.push.HeytapPushManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.service.PollingReceiver;
import com.zalrevio.mobileplatform.service.WorkBenchPollingReceiver;
import com.zalrevio.util.FileUtil;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zalrevio.mobileplatform.service.MyHmsMessageService;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import java.util.Collections;

/** Push, polling and badges: jobs 58-60. */
@RunWith(AppTestRunner.class)
public class PushJobsTest {

    @Test
    public void job58_xiaomiRegistrationUploadsToken() throws Exception {
        // Logs in before the registration arrives; the device list below is read through the same
        // login's API.
        LoggedIn.as("zhangsan");
        Application app = RuntimeEnvironment.getApplication();
        // Feeds a "register" command with one argument, the registration id, and result code 0
        // into the Xiaomi receiver, the way the SDK would deliver it.
        PushMessageReceiver.deliver(app, PushMessageReceiver.ACTION_RECEIVE_MESSAGE,
                new MiPushCommandMessage("register", Collections.singletonList("mi-reg-58"), 0, ""));
        // Gives the token upload 1500 ms of looper time before the backend is queried.
        Host.idle(1500);
        JSONArray devices = LoggedIn.api("/api/wzs/get-device-list", "{}").getJSONArray("devices");
        // Matches on the whole array's JSON text, and the failure message shows that text.
        assertTrue(devices.toString(), devices.toString().contains("mi-reg-58"));
    }

    @Test
    public void job59_huaweiTokenIsUploaded() throws Exception {
        // The manufacturer is set before login, so code that reads Build.MANUFACTURER while
        // logging in sees HUAWEI.
        ShadowBuild.setManufacturer("HUAWEI");
        LoggedIn.as("zhangsan");
        // Creates the HMS service through its lifecycle and calls onNewToken directly, as the HMS
        // SDK would.
        Robolectric.buildService(MyHmsMessageService.class).create().get().onNewToken("hw-token-59");
        Host.idle(1500);
        JSONArray devices = LoggedIn.api("/api/wzs/get-device-list", "{}").getJSONArray("devices");
        assertTrue(devices.toString(), devices.toString().contains("hw-token-59"));
    }

    @Test
    public void job60_launcherBadgeShowsUnreadCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a receiver in a launcher package for the badge action, so that a query for
        // BADGE_COUNT_UPDATE receivers finds one.
        ShadowBuild.setManufacturer("samsung");
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.sec.android.app.launcher";
        launcher.activityInfo.name = "BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(badge, launcher);
        // Login comes after the resolve info is added, because the badge broadcast is expected
        // during the login flow.
        LoggedIn.as("zhangsan");
        // -1 means no badge broadcast was seen; when several match, the last one's count is kept.
        int sent = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (badge.getAction().equals(i.getAction())) sent = i.getIntExtra("badge_count", -1);
        }
        // Passes only if a badge broadcast carried a count above zero.
        assertTrue("badge " + sent, sent > 0);
    }

    @Test
    public void job59_oppoRegistrationGoesToTheHeytapCallback() throws Exception {
        ShadowBuild.setManufacturer("OPPO");
        // Clears the log, so that only lines written during this login are searched.
        ShadowLog.clear();
        LoggedIn.as("zhangsan");
        String id = HeytapPushManager.getRegisterID();
        // A null id fails here with the message "null".
        assertTrue(id, id != null && id.startsWith("heytap-"));
        boolean logged = false;
        // Scans every line under the PushCallbackImpl tag for the success text with this id; the
        // |= keeps the flag true once any line matches.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("PushCallbackImpl")) logged |= l.msg.contains("responseCode = 0, registerID = " + id);
        assertTrue(logged);
    }

    /** The alarm set for the receiver on any of the managers (each context has its own), or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver, Context... contexts) {
        // Contexts are searched in the order given, and the first alarm whose saved intent names
        // the receiver class is returned.
        for (Context c : contexts)
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
                if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        // Reached when no context holds an alarm for that receiver.
        return null;
    }

    @Test
    public void job60_pollingAlarmsRefetchMessagesAndWorkbench() throws Exception {
        // The activity is kept because the first alarms are looked up on it.
        MainActivity main = LoggedIn.as("zhangsan");
        Application app = RuntimeEnvironment.getApplication();
        // Builds the per-user data folder as storage path, "/", the stored user id, "/"; for
        // storage "/s" and user "u1" that is "/s/u1/".
        String dir = FileUtil.getStoragePath(app) + "/" + SpfUtil.getValue("wzs_user_id", "") + "/";
        File messages = new File(dir + "worklist/message.json"), tenant = new File(dir + "microapp-v4/tenant.json");
        // Both files are deleted on each pass, so the length check at the end shows that this
        // firing wrote the file again.
        for (Class<?> r : new Class<?>[]{PollingReceiver.class, WorkBenchPollingReceiver.class}) {
            messages.delete();
            tenant.delete();
            ShadowAlarmManager.ScheduledAlarm due = alarm(r, main);
            assertTrue(r.getName(), due != null);
            // now is taken before firing; the expected period is 60 000 ms for PollingReceiver and
            // 300 000 ms for WorkBenchPollingReceiver.
            long now = System.currentTimeMillis(), interval = r == PollingReceiver.class ? 60_000 : 300_000;
            // the alarm goes off: the system starts the receiver its intent names
            Intent fired = shadowOf(due.operation).getSavedIntent();
            ((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, fired);
            // Allows 3000 ms for the refetch and the file write.
            Host.idle(3000);
            // The new alarm is looked up on the application, since the receiver was given the
            // application context.
            ShadowAlarmManager.ScheduledAlarm next = alarm(r, app);
            // The next trigger must fall in [now+interval, now+interval+10 000); for
            // PollingReceiver with now=1 000 000, a trigger from 1 060 000 to 1 069 999 passes.
            // The message adds the actual offset.
            assertTrue(r.getName() + (next == null ? "" : " " + (next.triggerAtTime - now)), next != null && next.triggerAtTime >= now + interval && next.triggerAtTime < now + interval + 10_000);
            // PollingReceiver must have rewritten message.json, and WorkBenchPollingReceiver
            // tenant.json.
            assertTrue(r.getName(), (r == PollingReceiver.class ? messages : tenant).length() > 0);
        }
    }
}
