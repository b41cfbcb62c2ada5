package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.ListView;

import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.tencent.mmkv.MMKV;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.mine.activity.SettingActivity;
import com.zalrevio.mobileplatform.mine.entity.HeaderItem;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;

/** Jobs 43-50: mine, settings and feedback. */
@RunWith(AppTestRunner.class)
public class MineJobsTest {

    @Before
    public void reset() {
        MMKV.mmkvWithID("mysoft", MMKV.MULTI_PROCESS_MODE).clearAll();
        LoginUtil.setTipPrivacyPolicy(true);
    }

    static String toast() {
        Host.idle();
        return ((TextView) ToastUtils.getToast().getView()).getText().toString();
    }

    static void clickRow(Activity a, int titleRes) {
        ListView lv = a.findViewById(R.id.listView_mine);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof HeaderItem && ((HeaderItem) o).getTitleSrcId() == titleRes) {
                lv.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + titleRes);
    }

    @Test
    public void job44_clearCacheEmptiesCacheDir() throws Exception {
        LoginJobsTest.loginZhangsan();
        Context app = RuntimeEnvironment.getApplication();
        File f = new File(app.getCacheDir(), "x.tmp");
        f.createNewFile();
        Activity s = Host.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
        Host.idle(1000);
        clickRow(s, R.string.setting_clear_cache);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Host.idle(2000);
        assertFalse(f.exists());
    }

    @Test
    public void job49_shakeOpensPanelAndSendsFeedback_emptyTextRefused() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SoftBaseActivity main = (SoftBaseActivity) LoginJobsTest.loginZhangsan();
        SensorEvent e = SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{30f, 0f, 9.8f}).build();
        shadowOf(sm).sendSensorEventToListeners(e);
        Host.idle(2000);
        assertTrue(main.getShakeFeedBackPanel() != null && main.getShakeFeedBackPanel().isShow());
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.submit).performClick();
        assertEquals(main.getString(R.string.please_input_feed_content), toast());
        ((EditText) d.findViewById(R.id.feedbackTxt)).setText("摇一摇反馈：页面卡住");
        d.findViewById(R.id.submit).performClick();
        Host.idle(3000);
        assertEquals(main.getString(R.string.commit_success), toast());
        assertFalse(main.getShakeFeedBackPanel().isShow());
    }
}
