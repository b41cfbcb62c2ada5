package com.zalrevio.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zalrevio.mobileplatform.service.MyHmsMessageService;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

/** Push, polling and badges: jobs 58-60. */
@RunWith(AppTestRunner.class)
public class PushJobsTest {

    @Test
    public void job58_xiaomiRegistrationUploadsToken() throws Exception {
        LoggedIn.as("zhangsan");
        Application app = RuntimeEnvironment.getApplication();
        PushMessageReceiver.deliver(app, PushMessageReceiver.ACTION_RECEIVE_MESSAGE,
                new MiPushCommandMessage("register", Collections.singletonList("mi-reg-58"), 0, ""));
        Host.idle(1500);
        JSONArray devices = LoggedIn.api("/api/wzs/get-device-list", "{}").getJSONArray("devices");
        assertTrue(devices.toString(), devices.toString().contains("mi-reg-58"));
    }

    @Test
    public void job59_huaweiTokenIsUploaded() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        LoggedIn.as("zhangsan");
        Robolectric.buildService(MyHmsMessageService.class).create().get().onNewToken("hw-token-59");
        Host.idle(1500);
        JSONArray devices = LoggedIn.api("/api/wzs/get-device-list", "{}").getJSONArray("devices");
        assertTrue(devices.toString(), devices.toString().contains("hw-token-59"));
    }

    @Test
    public void job60_launcherBadgeShowsUnreadCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("samsung");
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.sec.android.app.launcher";
        launcher.activityInfo.name = "BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(badge, launcher);
        LoggedIn.as("zhangsan");
        int sent = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (badge.getAction().equals(i.getAction())) sent = i.getIntExtra("badge_count", -1);
        }
        assertTrue("badge " + sent, sent > 0);
    }
}
