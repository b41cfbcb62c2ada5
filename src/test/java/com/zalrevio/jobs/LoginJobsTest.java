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
import com.zalrevio.mobileplatform.activity.AccountLoginActivity;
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

    @Before
    public void reset() {
        MMKV.mmkvWithID("mysoft", MMKV.MULTI_PROCESS_MODE).clearAll();
        LoginUtil.setTipPrivacyPolicy(true);
    }

    static Activity fill(String ent, String user, String pw) {
        Activity a = Host.launch(AccountLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity.class));
        ((ClearEdit) a.findViewById(R.id.ent_code_ce)).setText(ent);
        ((ClearEdit) a.findViewById(R.id.account_ce)).setText(user);
        ((ClearEdit) a.findViewById(R.id.et_pw_ce)).setText(pw);
        ((PrivacyPolicyView) a.findViewById(R.id.privacyPolicyView)).toggleAgreePrivacyPolicy(true);
        return a;
    }

    static Activity accountLogin(String ent, String user, String pw) {
        Activity a = fill(ent, user, pw);
        a.findViewById(R.id.button_login).performClick();
        return a;
    }

    /** Logs zhangsan in from the account page and returns MainActivity. */
    public static Activity loginZhangsan() {
        return Host.follow(accountLogin("demo", "zhangsan", "123456"), 15000);
    }

    @Test
    public void job1_accountLoginOpensMainAndStoresProfile() {
        Activity main = loginZhangsan();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("90001", SpfUtil.getValue("wzs_user_id", ""));
        assertEquals("demo", SpfUtil.getValue("tenant_code", ""));
        assertTrue(AppProcessControlUtil.isLoginSuccessLast());
        assertEquals(LoginUtil.LOGIN_PAGE.ACCOUNT.value(), SpfUtil.getValue("last_login_page", ""));
    }

    @Test
    public void job1_wrongPasswordShowsServerMessage() {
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
        Activity a = fill("demo", "zhangsan", "");
        assertFalse(a.findViewById(R.id.button_login).isEnabled());
    }

    @Test
    public void job7_logoutFromSettingsReturnsToAccountLogin() {
        loginZhangsan();
        Activity s = Host.launch(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        ListView lv = s.findViewById(R.id.listView_mine);
        int pos = lv.getAdapter().getCount() - 1;
        lv.performItemClick(null, pos, pos);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_confirm).performClick();
        Activity next = Host.follow(s, 5000);
        assertTrue(String.valueOf(next), next instanceof AccountLoginActivity);
        assertFalse(AppProcessControlUtil.isLoginSuccessLast());
        assertEquals("zhangsan", ((ClearEdit) next.findViewById(R.id.account_ce)).getText());
    }
}
