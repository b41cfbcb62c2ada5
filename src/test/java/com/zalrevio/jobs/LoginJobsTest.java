/*
 * Drives the app's login and account screens in the test host by clicking their views and
 * following the activity each click starts, then checks what the app stored. Helpers build on each
 * other: fill types into the account page, accountLogin also presses login, phonePage does the
 * same for the phone page, and enterCaptcha types the SMS code that BackendServer recorded. Each
 * test starts from reset, which wipes the "mysoft" MMKV store. Results are read from SpfUtil
 * values, AppProcessControlUtil's last-login flag and the newest dialog from ShadowDialog. Several
 * tests chain two logins, so their later steps depend on state left by the earlier ones.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mmkv.MMKV;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import android.widget.EditText;

import com.zalrevio.mobileplatform.activity.AccountLoginActivity;
import com.zalrevio.mobileplatform.activity.CaploginCaptchaActivity;
import com.zalrevio.mobileplatform.activity.CaploginPhoneActivity;
import com.zalrevio.mobileplatform.activity.EnterprisesCodeActivity;
import com.zalrevio.mobileplatform.activity.LoginV3Activity;
import com.zalrevio.mobileplatform.activity.ModifyPwActivity;
import com.zalrevio.mobileplatform.activity.ModifyPwWay;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.mine.activity.SwitchAccountActivity;
import com.zalrevio.mobileplatform.mine.activity.AccountProtectActivity;
import com.zalrevio.mobileplatform.mine.activity.DeviceManageActivity;
import com.zalrevio.mobileplatform.mine.entity.DeviceEntity;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrevio.mobileplatform.activity.SetPwActivity;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.mine.activity.SettingActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.ClearEdit;
import com.zalrevio.widget.PrivacyPolicyView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1-9: login and account. */
@RunWith(AppTestRunner.class)
public class LoginJobsTest {

    /**
     * Runs before every test. The MMKV store with id "mysoft" is cleared in multi-process mode, so
     * values written there by an earlier test are gone, and the privacy tip flag is set the same
     * way LoggedIn.as sets it.
     */
    @Before
    public void reset() {
        MMKV.mmkvWithID("mysoft", MMKV.MULTI_PROCESS_MODE).clearAll();
        LoginUtil.setTipPrivacyPolicy(true);
    }

    /**
     * Opens the account login page with an explicit intent and fills enterprise code, account and
     * password. The privacy agreement is ticked through toggleAgreePrivacyPolicy(true), not by
     * clicking a child view as LoggedIn.as does. Login is not pressed, so a test can inspect a
     * half-filled form.
     */
    static Activity fill(String ent, String user, String pw) {
        Activity a = Host.launch(AccountLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity.class));
        ((ClearEdit) a.findViewById(R.id.ent_code_ce)).setText(ent);
        ((ClearEdit) a.findViewById(R.id.account_ce)).setText(user);
        ((ClearEdit) a.findViewById(R.id.et_pw_ce)).setText(pw);
        ((PrivacyPolicyView) a.findViewById(R.id.privacyPolicyView)).toggleAgreePrivacyPolicy(true);
        return a;
    }

    /**
     * Returns the login page itself, not the activity it leads to, so callers either follow it
     * with Host.follow or read the dialog it shows.
     */
    static Activity accountLogin(String ent, String user, String pw) {
        Activity a = fill(ent, user, pw);
        a.findViewById(R.id.button_login).performClick();
        return a;
    }

    @Test
    public void job1_accountLoginOpensMainAndStoresProfile() {
        // LoggedIn.as uses enterprise "demo" and password "123456"; the user id 90001 and tenant
        // code checked below are the values the app stored from the backend's reply for zhangsan.
        LoggedIn.as("zhangsan");
        assertEquals("90001", SpfUtil.getValue("wzs_user_id", ""));
        assertEquals("demo", SpfUtil.getValue("tenant_code", ""));
        assertTrue(AppProcessControlUtil.isLoginSuccessLast());
        assertEquals(LoginUtil.LOGIN_PAGE.ACCOUNT.value(), SpfUtil.getValue("last_login_page", ""));
    }

    @Test
    public void job1_wrongPasswordShowsServerMessage() {
        // The password "bad" is refused. The test idles 3000 ms so the reply arrives, then expects
        // a dialog showing the server's message. The success flag must stay false and the login
        // page must have started no activity.
        Activity a = accountLogin("demo", "zhangsan", "bad");
        Host.idle(3000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertEquals("账号或密码错误", ((TextView) d.findViewById(com.lxj.xpopup.R.id.content)).getText().toString());
        assertFalse(AppProcessControlUtil.isLoginSuccessLast());
        assertTrue(shadowOf(a).getNextStartedActivity() == null);
    }

    @Test
    public void job1_emptyFieldKeepsLoginDisabled() {
        // Only the password is empty. The button is read right after the text is set, with no
        // idle, so its enabled state has to follow the fields at once.
        Activity a = fill("demo", "zhangsan", "");
        assertFalse(a.findViewById(R.id.button_login).isEnabled());
    }

    @Test
    public void job7_logoutFromSettingsReturnsToAccountLogin() {
        LoggedIn.as("zhangsan");
        Activity s = Host.launch(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        ListView lv = s.findViewById(R.id.listView_mine);
        // The last row of the settings list is the one clicked. performItemClick passes a null
        // view and uses the position as the id, so only the position reaches the list's listener.
        int pos = lv.getAdapter().getCount() - 1;
        lv.performItemClick(null, pos, pos);
        Dialog d = ShadowDialog.getLatestDialog();
        // Confirming the logout dialog must lead, within 5000 ms, to the account login page with
        // the last account already filled in and the success flag cleared.
        d.findViewById(R.id.btn_confirm).performClick();
        Activity next = Host.follow(s, 5000);
        assertTrue(String.valueOf(next), next instanceof AccountLoginActivity);
        assertFalse(AppProcessControlUtil.isLoginSuccessLast());
        assertEquals("zhangsan", ((ClearEdit) next.findViewById(R.id.account_ce)).getText());
    }

    /**
     * The phone-page counterpart of fill. The password may be "" when the test goes on to SMS
     * login instead of pressing login.
     */
    static Activity phonePage(String phone, String pw) {
        Activity a = Host.launch(LoginV3Activity.class, new Intent(RuntimeEnvironment.getApplication(), LoginV3Activity.class));
        ((ClearEdit) a.findViewById(R.id.phone_number_ce)).setText(phone);
        ((ClearEdit) a.findViewById(R.id.et_pw_ce)).setText(pw);
        ((PrivacyPolicyView) a.findViewById(R.id.privacyPolicyView)).toggleAgreePrivacyPolicy(true);
        return a;
    }

    /**
     * The page must already be the captcha page. The 1500 ms idle comes before the code is read.
     * The phone must be given in the form the backend stores codes under, for example
     * "+8613800000004", while the page's own field takes the bare number. The return value is
     * whatever the page leads to within 10000 ms.
     */
    static Activity enterCaptcha(Activity captchaPage, String phone) {
        assertTrue(String.valueOf(captchaPage), captchaPage instanceof CaploginCaptchaActivity);
        Host.idle(1500);
        // typed digit by digit: the page submits by itself once the field is full
        for (char c : backend.BackendServer.start().lastSmsCode(phone).toCharArray()) ((EditText) captchaPage.findViewById(R.id.et_captcha)).append(String.valueOf(c));
        return Host.follow(captchaPage, 10000);
    }

    @Test
    public void job2_phoneLoginOpensMain_severalTenantsAskForEnterpriseCode() {
        // The same password is used for two numbers with different outcomes: 13800000001 must
        // reach MainActivity and record the phone page as the last login page, while 13800000005
        // must stop at the enterprise code page.
        Activity a = phonePage("13800000001", "123456");
        a.findViewById(R.id.button_login).performClick();
        Activity main = Host.follow(a, 15000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals(LoginUtil.LOGIN_PAGE.PHONE.value(), SpfUtil.getValue("last_login_page", ""));

        Activity b = phonePage("13800000005", "123456");
        b.findViewById(R.id.button_login).performClick();
        Activity ent = Host.follow(b, 10000);
        assertTrue(String.valueOf(ent), ent instanceof EnterprisesCodeActivity);
    }

    @Test
    public void job3_smsLoginThenSetPassword() {
        // The password stays empty because this path goes through the captcha-login button. The
        // number is typed bare, but the code is looked up with the +86 prefix.
        Activity a = phonePage("13800000004", "");
        a.findViewById(R.id.btn_goto_captcha_login).performClick();
        Activity phone = Host.follow(a, 5000);
        assertTrue(String.valueOf(phone), phone instanceof CaploginPhoneActivity);
        ((EditText) phone.findViewById(R.id.et_phone)).setText("13800000004");
        phone.findViewById(R.id.button_to_do).performClick();
        Activity setPw = enterCaptcha(Host.follow(phone, 10000), "+8613800000004");
        assertTrue(String.valueOf(setPw), setPw instanceof SetPwActivity);
        ((EditText) setPw.findViewById(R.id.et_pw)).setText("abc12345");
        ((EditText) setPw.findViewById(R.id.et_pw_confirm)).setText("abc12354");
        setPw.findViewById(R.id.button_next).performClick();
        assertEquals("两次输入的密码不一致", MineJobsTest.toast());
        ((EditText) setPw.findViewById(R.id.et_pw_confirm)).setText("abc12345");
        setPw.findViewById(R.id.button_next).performClick();
        assertTrue(Host.follow(setPw, 10000) instanceof MainActivity);

        // A fresh phone-page login with "abc12345" proves that the password set above took effect.
        Activity again = phonePage("13800000004", "abc12345");
        again.findViewById(R.id.button_login).performClick();
        assertTrue(Host.follow(again, 15000) instanceof MainActivity);
    }

    @Test
    public void job4_newDeviceNeedsSmsCheck_unboundPhoneMustBind() {
        // For lisi, a dialog must appear within 3000 ms, and its confirm must open the captcha
        // page for +8613800000002. Entering that code must finish the login.
        Activity a = accountLogin("demo", "lisi", "123456");
        Host.idle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Activity main = enterCaptcha(Host.follow(a, 5000), "+8613800000002");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertTrue(AppProcessControlUtil.isLoginSuccessLast());

        // wangwu must be sent to CaploginPhoneActivity instead of MainActivity, the page used for
        // binding a phone number.
        Activity b = accountLogin("demo", "wangwu", "123456");
        Activity bind = Host.follow(b, 15000);
        assertTrue(String.valueOf(bind), bind instanceof CaploginPhoneActivity);
    }

    /**
     * Only the RecyclerView's attached children are searched, so a tile scrolled out of view is
     * not found. The name must match exactly. The avatar view is returned as the part to click,
     * and a miss throws AssertionError naming the tile.
     */
    static View tile(Activity sa, String name) {
        RecyclerView rv = sa.findViewById(R.id.recyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (name.equals(((TextView) c.findViewById(R.id.nameView)).getText().toString())) {
                return c.findViewById(R.id.avatarView);
            }
        }
        throw new AssertionError("no tile " + name);
    }

    static Activity switchPage() {
        Activity sa = Host.launch(SwitchAccountActivity.class, new Intent(RuntimeEnvironment.getApplication(), SwitchAccountActivity.class));
        // Gives the page 1500 ms of idle time before any tile is read.
        Host.idle(1500);
        return sa;
    }

    /**
     * First tells the activity it went to the background, then resumes it through the
     * instrumentation. This order makes the resume count as a return to the front. The 3000 ms
     * idle lets whatever the return starts finish and show its dialog.
     */
    static void backToFront(SoftBaseActivity a) {
        a.onFrontToBack();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        Host.idle(3000);
    }

    @Test
    public void job5_returnAfterDeviceRemovedForcesLogout() throws Exception {
        SoftBaseActivity main = LoggedIn.as("zhangsan");
        // Removes this device on the backend as the logged-in user, using the same MD5 device id
        // the app sends. Returning to the front must then show the removal dialog, and confirming
        // it must end at the account login page.
        LoggedIn.api("/api/wzs/del-device", "{\"device_id\":\"" + com.zalrevio.common.util.DeviceUtil.getDeviceIdWithMD5() + "\"}");
        backToFront(main);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("当前设备已被移除，请重新登录", ((TextView) d.findViewById(com.lxj.xpopup.R.id.content)).getText().toString());
        d.findViewById(R.id.btn_confirm).performClick();
        Activity login = Host.follow(main, 5000);
        assertTrue(String.valueOf(login), login instanceof AccountLoginActivity);
        assertFalse(AppProcessControlUtil.isLoginSuccessLast());
    }

    @Test
    public void job5_returnShowsActivityPopupOnce_tapOpensPage() {
        SoftBaseActivity main = LoggedIn.as("zhangsan");
        String pic = backend.BackendServer.start().baseUrl() + "/images/activity.png";
        // The return check runs only after the popup image is in the disk cache. The loop waits at
        // most 50 rounds of 200 ms (10 s) and moves on without failing if the image never arrives.
        for (int n = 0; n < 50 && !com.zalrevio.util.FileUtil.isFileCachedInDisk(pic); n++) Host.idle(200);
        backToFront(main);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), d != null && d.isShowing() && d.findViewById(R.id.pic) != null);
        d.findViewById(R.id.pic).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertTrue(String.valueOf(web), web != null && String.valueOf(web.getExtras()).contains("/h5/activity/index.html"));
        // Tapping the picture must open the activity page and store the flag under "90001act-1".
        // The second return must then show no dialog that is both showing and holds a pic view.
        assertTrue((boolean) SpfUtil.getValue("90001act-1", false));
        backToFront(main);
        Dialog again = ShadowDialog.getLatestDialog();
        assertFalse(again.isShowing() && again.findViewById(R.id.pic) != null);
    }

    @Test
    public void job6_addSecondAccountThenSwitchBack() {
        LoggedIn.as("zhangsan");
        Activity sa = switchPage();
        // The tile labelled with the sa_switch_account string leads to the account login page,
        // used here to add a second account.
        tile(sa, sa.getString(R.string.sa_switch_account)).performClick();
        Activity add = Host.follow(sa, 10000);
        assertTrue(String.valueOf(add), add instanceof AccountLoginActivity);
        ((ClearEdit) add.findViewById(R.id.ent_code_ce)).setText("demo");
        ((ClearEdit) add.findViewById(R.id.account_ce)).setText("qianqi");
        ((ClearEdit) add.findViewById(R.id.et_pw_ce)).setText("123456");
        add.findViewById(R.id.button_login).performClick();
        assertTrue(Host.follow(add, 15000) instanceof MainActivity);
        // After qianqi logs in, the stored user id is 90005. Tapping the tile named 张三 must switch
        // back and restore 90001 without typing a password.
        assertEquals("90005", SpfUtil.getValue("wzs_user_id", ""));

        Activity sa2 = switchPage();
        tile(sa2, "张三").performClick();
        Activity main = Host.follow(sa2, 15000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("90001", SpfUtil.getValue("wzs_user_id", ""));
    }

    @Test
    public void job8_changeAccountPasswordLogsOut_wrongOldPasswordRefused() {
        assertTrue(Host.follow(accountLogin("demo", "zhaoliu", "123456"), 15000) instanceof MainActivity);
        // The page is told which flow to run through the "modifyPwWay" extra, holding the ordinal
        // of ModifyPwWay.ACCOUNT. The header's right layout is its submit button.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ModifyPwActivity.class).putExtra("modifyPwWay", ModifyPwWay.ACCOUNT.ordinal());
        SoftBaseActivity m = Host.launch(ModifyPwActivity.class, i);
        ((EditText) m.findViewById(R.id.originalPwEt)).setText("000000");
        ((EditText) m.findViewById(R.id.newPwEt)).setText("abc12345");
        ((EditText) m.findViewById(R.id.confirmPwEt)).setText("abc12345");
        m.getHeadView().getRightTwoLayout().performClick();
        Host.idle(3000);
        Dialog d = ShadowDialog.getLatestDialog();
        // The wrong old password "000000" must produce the pw_old_error_tip dialog. Dismissing it
        // leaves the page open for the retry.
        assertEquals(m.getString(R.string.pw_old_error_tip), ((TextView) d.findViewById(com.lxj.xpopup.R.id.content)).getText().toString());
        d.findViewById(R.id.btn_confirm).performClick();

        ((EditText) m.findViewById(R.id.originalPwEt)).setText("123456");
        m.getHeadView().getRightTwoLayout().performClick();
        Host.idle(3000);
        // With the right old password, the confirm dialog must lead to the account login page, and
        // only the new password "abc12345" must then log in.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Activity login = Host.follow(m, 5000);
        assertTrue(String.valueOf(login), login instanceof AccountLoginActivity);
        assertTrue(Host.follow(accountLogin("demo", "zhaoliu", "abc12345"), 15000) instanceof MainActivity);
    }

    @Test
    public void job9_loginProtectionOnAndOff_renameDevice() {
        LoggedIn.as("zhangsan");
        // stored as on while no phone was, so the switch shows off; a phone is bound before the tap
        SpfUtil.setValue("protected", true);
        SpfUtil.setValue("phone", "");
        Activity p = Host.launch(AccountProtectActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountProtectActivity.class));
        SpfUtil.setValue("phone", "13800000000");
        // The first tap must leave "protected" true after 2000 ms. The second tap turns protection
        // off only after its dialog is confirmed.
        p.findViewById(R.id.switchBtn).performClick();
        Host.idle(2000);
        assertTrue((boolean) SpfUtil.getValue("protected", false));
        p.findViewById(R.id.switchBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Host.idle(2000);
        assertFalse((boolean) SpfUtil.getValue("protected", true));

        Activity dm = Host.launch(DeviceManageActivity.class, new Intent(RuntimeEnvironment.getApplication(), DeviceManageActivity.class));
        Host.idle(2000);
        ListView lv = dm.findViewById(R.id.uplistView);
        // Picks the last adapter item that is a DeviceEntity with a type other than 0. If none
        // exists, pos stays -1 and the assertion fails before any click.
        int pos = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) instanceof DeviceEntity && ((DeviceEntity) lv.getAdapter().getItem(i)).getType() != 0) pos = i;
        }
        assertTrue(pos >= 0);
        // Clicking by position opens the rename dialog. The new name is typed into it and
        // confirmed.
        lv.performItemClick(null, pos, pos);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText("我的测试机");
        d.findViewById(R.id.btn_confirm).performClick();
        Host.idle(2000);
        // The device page is opened again so the names are read from a fresh list. found is ORed
        // over every item, so any one match is enough.
        Activity again = Host.launch(DeviceManageActivity.class, new Intent(RuntimeEnvironment.getApplication(), DeviceManageActivity.class));
        Host.idle(2000);
        ListView lv2 = again.findViewById(R.id.uplistView);
        boolean found = false;
        for (int i = 0; i < lv2.getAdapter().getCount(); i++) {
            Object o = lv2.getAdapter().getItem(i);
            found |= o instanceof DeviceEntity && "我的测试机".equals(((DeviceEntity) o).getDeviceName());
        }
        assertTrue(found);
    }
}
