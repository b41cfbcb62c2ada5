/*
 * Robolectric tests for the mine tab, settings, developer menu, feedback and shake-to-feedback,
 * each run as a logged-in user. Before each test the "mysoft" MMKV store is cleared and the
 * privacy-policy tip flag is set. Static helpers then find rows by title, open screens and read
 * the latest toast. Other helpers write a sample PNG and read the user record from the backend.
 * Tests check local SpfUtil values and backend state, and where a test changes the backend it puts
 * the value back before asserting.
 */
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.forlong401.log.transaction.utils.LogUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.Collections;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.mine.RecommendActivity;
import com.zalrevio.mobileplatform.mine.activity.AboutMeInfoEditActivity;
import com.zalrevio.mobileplatform.mine.activity.DevelopActivity;
import com.zalrevio.mobileplatform.mine.activity.FeedbackActivity;
import com.zalrevio.mobileplatform.mine.adapter.MainMineAdapter;
import org.json.JSONObject;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
        // Clearing this store in multi-process mode keeps values written by an earlier test from
        // leaking into the next one.
        MMKV.mmkvWithID("mysoft", MMKV.MULTI_PROCESS_MODE).clearAll();
        LoginUtil.setTipPrivacyPolicy(true);
    }

    static String toast() {
        // Idles first so a toast posted from a click is shown; the cast assumes the toast's view
        // is a TextView, and it fails with an exception if there is no toast.
        Host.idle();
        return ((TextView) ToastUtils.getToast().getView()).getText().toString();
    }

    /**
     * Searches the adapter's items rather than the visible children, so rows scrolled off screen
     * are found too. It matches a HeaderItem by its title resource and clicks with a null view,
     * using the position as the id: a match at item 3 calls performItemClick(null, 3, 3). It
     * throws AssertionError if no row matches.
     */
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

    static RecyclerView mineList(MainActivity main) {
        ViewPager pager = main.findViewById(com.zalrevio.common.R.id.pager);
        // Jumps without animation to the tab whose index getTabIndex("200400") returns, then
        // settles so the fragment's views exist before searching.
        pager.setCurrentItem(main.getTabIndex("200400"), false);
        Views.settle(1000);
        for (RecyclerView rv : Views.all(main.getWindow().getDecorView(), RecyclerView.class)) {
            // Returns the first RecyclerView under the decor view whose adapter is a
            // MainMineAdapter.
            if (rv.getAdapter() instanceof MainMineAdapter) return rv;
        }
        throw new AssertionError("no mine list");
    }

    static Activity settings() {
        // Launches settings directly with an explicit intent instead of navigating there from the
        // mine tab.
        Activity s = Host.launch(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        Host.idle(1000);
        return s;
    }

    static Activity open(Activity s, int titleRes) {
        clickRow(s, titleRes);
        // Waits up to 3 s for the activity the row click starts, then idles 2 s so that screen can
        // load its data.
        Activity a = Host.follow(s, 3000);
        Host.idle(2000);
        return a;
    }

    static String png(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Writes a 60×60 solid-colour bitmap as a PNG into the cache directory under the given
        // name, replacing any file of that name; PNG is lossless, so the quality value 100 does
        // not change the output.
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 136, 229));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    static JSONObject me() throws Exception {
        // Posts an empty JSON body to the user-info endpoint and returns its "user_info" object.
        return LoggedIn.api("/api/wzs/get-user-info", "{}").getJSONObject("user_info");
    }

    @Test
    public void job43_editNameAndAvatarFromMineHeader_emptyNameRefused() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        Views.clickRow(mineList(main), "张三");
        Activity edit = Host.follow(main, 5000);
        assertTrue(String.valueOf(edit), edit instanceof AboutMeInfoEditActivity);
        Host.idle(1500);
        edit.findViewById(R.id.nameLayout).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_name)).setText("");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(edit.getString(R.string.contact_modify_name_tip), toast());
        edit.findViewById(R.id.nameLayout).performClick();
        // The dialog is fetched once here because both its text field and its confirm button are
        // used.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText("张三丰");
        d.findViewById(R.id.btn_confirm).performClick();
        Host.idle(2000);
        assertEquals("张三丰", SpfUtil.getValue("name", ""));
        edit.findViewById(R.id.iconLayout).performClick();
        Activity img = Host.follow(edit, 3000);
        img.findViewById(R.id.menu).performClick();
        // Answers the picker that the menu click started with RESULT_OK and a cropPath pointing at
        // a freshly written PNG, so the avatar upload runs without a real crop screen.
        shadowOf(img).receiveResult(shadowOf(img).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("cropPath", png("crop.png")));
        Host.idle(3000);
        JSONObject u = me();
        // The user record is read first, and the name is reset before the asserts, so a failing
        // assert still leaves the backend name as "张三".
        LoggedIn.api("/api/wzs/edit", "{\"name\":\"张三\"}");
        assertEquals("张三丰", u.getString("name"));
        // The uploaded avatar URL must contain /avatar/<user id>/, and the same URL must be stored
        // locally under "avatar".
        assertTrue(u.getString("avatar"), u.getString("avatar").contains("/avatar/" + u.getString("id") + "/"));
        assertEquals(u.getString("avatar"), SpfUtil.getValue("avatar", ""));
    }

    @Test
    public void job45_turnOnDoNotDisturb() throws Exception {
        LoggedIn.as("zhangsan");
        Activity n = open(settings(), R.string.mine_new_msg_notice);
        n.findViewById(R.id.msg_notice_freed_switch).performClick();
        Host.idle(3000);
        // Reads the stored server setting and turns it back off before asserting, so the backend
        // is reset even if a check fails.
        int stored = LoggedIn.api("/api/wzs/get-message-notification-config", "{}").getJSONObject("config").getInt("msg_freed");
        LoggedIn.api("/api/wzs/set-message-notification-config", "{\"msg_freed\":0}");
        assertEquals(1, stored);
        // The switch is also expected to write 1 to the local "_msg_freed" value.
        assertEquals(1, SpfUtil.getValue("_msg_freed", 0));
    }

    @Test
    public void job46_aboutPrivacyPolicyAndHiddenDeveloperMode() throws Exception {
        LoggedIn.as("zhangsan");
        Activity s = settings();
        Activity about = open(s, R.string.mine_about);
        about.findViewById(R.id.tv_privacy_policy).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("url").contains(Constant.PRIVACY_POLICY));
        about.findViewById(R.id.tv_user_agreement).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("url").contains(Constant.USER_AGREEMENT));
        // Five taps on the icon, 100 ms apart in real time, must turn on developer mode and show
        // the enter_develop_mode toast.
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.icon).performClick();
            Thread.sleep(100);
        }
        assertEquals(about.getString(R.string.enter_develop_mode), toast());
        assertTrue((boolean) SpfUtil.getValue("is_develop_option_visible", false));
        Host.idle(500);
        // Reuses the settings screen from earlier, which must now list the develop_menu row.
        assertTrue(open(s, R.string.develop_menu) instanceof DevelopActivity);
    }

    @Test
    public void job47_recommendQrAndServicePages() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        RecyclerView rv = mineList(main);
        Views.clickRow(rv, main.getString(R.string.mine_share));
        Activity rec = Host.follow(main, 3000);
        assertTrue(String.valueOf(rec), rec instanceof RecommendActivity);
        // The QR image sits in an ImageView whose id comes from the androidx.media R class; its
        // drawable must be a BitmapDrawable.
        Bitmap qr = ((BitmapDrawable) ((ImageView) rec.findViewById(androidx.media.R.id.icon)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        // Fully transparent pixels become white; otherwise their zero RGB reads as black and the
        // quiet zone around the code would be lost.
        for (int i = 0; i < px.length; i++) if (Color.alpha(px[i]) == 0) px[i] = Color.WHITE;
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
        // PURE_BARCODE tells the reader the image holds only an unrotated code, and the decoded
        // text must equal the download jump URL.
        assertEquals(Constant.getV3AddressURL("/wzsdownload/jump.html"), new QRCodeReader().decode(bits, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());
        Views.clickRow(rv, main.getString(R.string.mine_customer_service));
        // The customer-service and project rows start a web page, and only the URL prefix of the
        // started intent is checked.
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").startsWith(Constant.getCustomerServiceURL()));
        Views.clickRow(rv, main.getString(R.string.mine_my_project));
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").startsWith("https://project.example/"));
    }

    @Test
    public void job48_feedbackWithImageIsStoredAndAnswered_noImageRefused() throws Exception {
        MainActivity main = LoggedIn.as("zhangsan");
        Views.clickRow(mineList(main), main.getString(R.string.mine_feedback));
        Activity msgs = Host.follow(main, 3000);
        Views.settle(2000);
        WebJobs.clickText(msgs.getWindow().getDecorView(), "意见反馈");
        Activity fb = Host.follow(msgs, 3000);
        assertTrue(String.valueOf(fb), fb instanceof FeedbackActivity);
        Host.idle(1000);
        fb.findViewById(R.id.item_module).performClick();
        // Tapping the module field opens a chooser dialog that is confirmed with its "确定" button.
        Views.clickInDialog("确定");
        ((EditText) fb.findViewById(R.id.edit_question)).setText("考勤页面打不开");
        fb.findViewById(R.id.btn_submit).performClick();
        // Submitting text without an image must be refused with this toast.
        assertEquals("请添加图片", toast());
        ((ViewGroup) ((ViewGroup) fb.findViewById(R.id.img_group)).getChildAt(0)).getChildAt(0).performClick();
        Bundle result = new Bundle();
        result.putStringArrayList("paths", new ArrayList<>(Arrays.asList(png("shot.png"))));
        // The picker's result is a Bundle under "result" holding a "paths" list with one PNG path.
        shadowOf(fb).receiveResult(shadowOf(fb).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", result));
        fb.findViewById(R.id.btn_submit).performClick();
        Host.idle(4000);
        assertEquals("提交成功", toast());
        assertTrue(fb.isFinishing());
        // The submitted text must show up in the message detail for app_code 20001, which is
        // fetched with query_count -1.
        assertTrue(LoggedIn.api("/api/wzs/get-message-detail", "{\"app_code\":\"20001\",\"query_count\":-1}").toString().contains("考勤页面打不开"));
    }

    /**
     * Unlike clickRow, this helper scans only the list's current children, so it finds just rows
     * that are laid out. It returns the right_img view of the first row whose text matches the
     * title.
     */
    static View switchOf(Activity dev, int titleRes) {
        ListView lv = dev.findViewById(R.id.listview);
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (Views.text(lv.getChildAt(i), dev.getString(titleRes)) != null) return lv.getChildAt(i).findViewById(R.id.right_img);
        }
        throw new AssertionError("no row " + dev.getString(titleRes));
    }

    @Test
    public void job50_developerMenuLogsToFileAndSwitchesProtocol() throws Exception {
        LoggedIn.as("zhangsan");
        // Setting the flag directly makes the develop_menu row appear without the five-tap
        // gesture.
        SpfUtil.setValue("is_develop_option_visible", true);
        Activity dev = open(settings(), R.string.develop_menu);
        switchOf(dev, R.string.develop_enable_log).performClick();
        assertTrue((boolean) SpfUtil.getValue("is_enable_log_to_file", false));
        LogUtil.i(MineJobsTest.class, "开发者日志测试");
        File log = new File(LogUtils.getLogFileName(dev));
        // Waits up to 20 × 100 ms for the log file to be created before reading it as UTF-8.
        for (int n = 0; n < 20 && !log.exists(); n++) Host.idle(100);
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8").contains("开发者日志测试"));
        String before = Constant.getProtocol();
        switchOf(dev, R.string.develop_change_protocol).performClick();
        String after = Constant.getProtocol();
        // Toggling a second time puts the protocol back, which the startsWith(before) check then
        // confirms.
        switchOf(dev, R.string.develop_change_protocol).performClick();
        assertTrue(!after.equals(before) && Constant.getV3AddressURL("/x").startsWith(before));
        switchOf(dev, R.string.develop_switch).performClick();
        // Turning off the developer switch must hide the menu again and close the screen.
        assertFalse((boolean) SpfUtil.getValue("is_develop_option_visible", true));
        assertTrue(dev.isFinishing());
    }

    @Test
    public void job44_clearCacheEmptiesCacheDir() throws Exception {
        LoggedIn.as("zhangsan");
        Context app = RuntimeEnvironment.getApplication();
        File f = new File(app.getCacheDir(), "x.tmp");
        f.createNewFile();
        Activity s = Host.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
        Host.idle(1000);
        clickRow(s, R.string.setting_clear_cache);
        // Clearing the cache asks for confirmation first, and the file made beforehand must be
        // gone afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Host.idle(2000);
        assertFalse(f.exists());
    }

    @Test
    public void job49_shakeOpensPanelAndSendsFeedback_emptyTextRefused() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before login, so the activity finds a sensor when it
        // registers its listener.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SoftBaseActivity main = LoggedIn.as("zhangsan");
        // An x value of 30 is far above gravity's 9.8 on z, which the panel is expected to treat
        // as a shake.
        SensorEvent e = SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{30f, 0f, 9.8f}).build();
        shadowOf(sm).sendSensorEventToListeners(e);
        Host.idle(2000);
        assertTrue(main.getShakeFeedBackPanel() != null && main.getShakeFeedBackPanel().isShow());
        Dialog d = ShadowDialog.getLatestDialog();
        // Submitting with empty text must be refused, and the panel stays open for the real entry.
        d.findViewById(R.id.submit).performClick();
        assertEquals(main.getString(R.string.please_input_feed_content), toast());
        ((EditText) d.findViewById(R.id.feedbackTxt)).setText("摇一摇反馈：页面卡住");
        d.findViewById(R.id.submit).performClick();
        Host.idle(3000);
        assertEquals(main.getString(R.string.commit_success), toast());
        assertFalse(main.getShakeFeedBackPanel().isShow());
    }
}
