package com.zalrevio.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zalrevio.mobileplatform.service.PollingReceiver;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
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

    static ShadowAlarmManager.ScheduledAlarm polling(AlarmManager am) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(PollingReceiver.class.getName())) return a;
        }
        throw new AssertionError("no polling alarm");
    }
}
