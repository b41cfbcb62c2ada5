package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.content.ComponentCallbacks2;
import android.view.ViewGroup;

import com.tencent.mmkv.MMKV;
import com.zalrevio.mobileplatform.activity.AccountLoginActivity;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.mine.AccountSecurityActivity;
import com.zalrevio.mobileplatform.mine.SetGesturePwActivity;
import com.zalrevio.mobileplatform.mine.activity.GesturePwLockActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 51-53 and 72: gesture password, unlock on return, FIDO authenticators and the MFido plugin. */
@RunWith(AppTestRunner.class)
public class LockJobsTest {

    @Before
    public void reset() {
        MMKV.mmkvWithID("mysoft", MMKV.MULTI_PROCESS_MODE).clearAll();
    }

    @After
    public void forget() throws Exception {
        LoggedIn.api("/api/wzs/set-pattern-lock", "{\"password\":\"\",\"enable\":false}");
        WebJobs.forgetLogin();
    }

    /** Draws the pattern (point digits 0-8, row by row) on the screen's nine-point view. */
    static void draw(Activity a, String pattern) {
        View v = a.findViewById(R.id.ninePointView);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < pattern.length(); i++) {
            int p = pattern.charAt(i) - '0';
            float x = v.getWidth() * (2 * (p % 3) + 1) / 6f, y = v.getHeight() * (2 * (p / 3) + 1) / 6f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        Views.settle(600);
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    /** Account security → gesture password screen (a logged-in user). */
    static Activity lockScreen(MainActivity main) {
        Activity sec = Host.launch(AccountSecurityActivity.class, new Intent(main, AccountSecurityActivity.class));
        ListView lv = sec.findViewById(R.id.listView_setting);
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (Views.text(lv.getChildAt(i), "手势密码") != null) lv.getChildAt(i).performClick();
        }
        Activity lock = Host.follow(sec, 5000);
        assertTrue(String.valueOf(lock), lock instanceof GesturePwLockActivity);
        Host.idle(1000);
        return lock;
    }

    static Activity setPattern(Activity from, String pattern) {
        Activity set = Host.follow(from, 5000);
        assertEquals("请绘制手势密码", title(set));
        draw(set, pattern);
        assertEquals("请再次绘制手势密码", title(set));
        draw(set, pattern);
        Host.idle(1500);
        return set;
    }

    static void clickRow(Activity lock, String text) {
        Views.clickRow((RecyclerView) lock.findViewById(R.id.recyclerView), text);
    }

    @Test
    public void job51_setChangeAndForgetGesture() throws Exception {
        Activity lock = lockScreen(WebJobs.loginToMain());
        RecyclerView rv = lock.findViewById(R.id.recyclerView);
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.right_img).performClick();
        Activity set = setPattern(lock, "0124");
        assertTrue(set.isFinishing());
        assertEquals("手势密码设置成功", Views.toast());
        assertEquals("0124", MysoftAesCrypt.decrypt(LockUtil.getGesturePwCypher()));
        assertEquals("0124", MysoftAesCrypt.decrypt(LoggedIn.api("/api/wzs/get-pattern-lock", "{}").getJSONObject("config").getString("password")));

        lock = Host.launch(GesturePwLockActivity.class, new Intent(lock, GesturePwLockActivity.class));
        Host.idle(1000);
        clickRow(lock, "修改手势密码");
        Activity change = Host.follow(lock, 5000);
        assertEquals("请绘制原手势密码", title(change));
        draw(change, "0124");
        assertEquals("请绘制新的手势密码", title(change));
        draw(change, "2468");
        draw(change, "2468");
        Host.idle(1500);
        assertTrue(change.isFinishing());
        assertEquals("2468", MysoftAesCrypt.decrypt(LockUtil.getGesturePwCypher()));

        clickRow(lock, "忘记手势密码");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText("123456");
        d.findViewById(R.id.btn_confirm).performClick();
        Host.idle(1500);
        Activity reset = Host.follow(lock, 5000);
        draw(reset, "3456");
        draw(reset, "3456");
        Host.idle(1500);
        assertTrue(reset.isFinishing());
        assertEquals("3456", MysoftAesCrypt.decrypt(LoggedIn.api("/api/wzs/get-pattern-lock", "{}").getJSONObject("config").getString("password")));
    }

    /** Logs in through the account page; returns the MainActivity it opens. */
    static Activity login(String ent, String user, String pw) {
        com.zalrevio.mobileplatform.activity.LoginUtil.setTipPrivacyPolicy(true);
        Activity login = Host.launch(AccountLoginActivity.class, new Intent());
        if (!com.zalrevio.widget.PrivacyPolicyView.isAgreePrivacyPolicy()) {
            ((ViewGroup) login.findViewById(R.id.privacyPolicyView)).getChildAt(0).performClick();
        }
        ((EditText) login.findViewById(R.id.ent_code)).setText(ent);
        ((EditText) login.findViewById(R.id.account)).setText(user);
        ((EditText) login.findViewById(R.id.et_pw)).setText(pw);
        login.findViewById(R.id.button_login).performClick();
        Activity main = Host.follow(login, 15000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return main;
    }

    @Test
    public void job51_forcedGestureIsAskedAfterLogin() throws Exception {
        Activity main = login("demo2", "qianqi", "654321");
        Views.settle(1500);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(LoggedIn.texts(d.getWindow().getDecorView()), LoggedIn.texts(d.getWindow().getDecorView()).contains("您的企业要求开启手势密码"));
        d.findViewById(R.id.btn_confirm).performClick();
        Activity set = setPattern(main, "1357");
        assertTrue(set.isFinishing());
        assertTrue(LockUtil.getGesturePwOpenState());
        assertEquals("1357", MysoftAesCrypt.decrypt(LoggedIn.api("/api/wzs/get-pattern-lock", "{}").getJSONObject("config").getString("password")));
    }

    @Test
    public void job52_unlockOnReturnAfterTheInterval() throws Exception {
        WebJobs.loginToMain();
        LoggedIn.api("/api/wzs/set-pattern-lock", "{\"password\":\"0124\",\"enable\":true}");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(WebJobs.loginToMain(), MainActivity.class)).setup();
        Host.idle(1000);
        Intent coldStart = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(5, coldStart.getIntExtra("draw_gesture_pw", 0));
        while (shadowOf(c.get()).getNextStartedActivity() != null) ;
        c.pause();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        c.stop();
        c.restart().start().resume();
        Host.idle();
        assertEquals(null, shadowOf(c.get()).getNextStartedActivity());

        c.pause().stop();
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        LockUtil.setLockIntervalStart(System.currentTimeMillis() - 31000);
        c.restart().start().resume();
        Activity unlock = Host.follow(c.get(), 5000);
        assertTrue(String.valueOf(unlock), unlock instanceof SetGesturePwActivity);
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.forget_gesture).getVisibility());
        draw(unlock, "0125");
        assertEquals("密码错误，还可以再输入4次", ((TextView) unlock.findViewById(R.id.tip)).getText().toString());
        draw(unlock, "0124");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }

    @Test
    public void gestureRules_mismatchedRedrawAndWrongLoginPassword() throws Exception {
        Activity lock = lockScreen(WebJobs.loginToMain());
        ((RecyclerView) lock.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.right_img).performClick();
        Activity set = Host.follow(lock, 5000);
        draw(set, "01");
        assertEquals("请绘制手势密码", title(set));
        draw(set, "0124");
        draw(set, "0125");
        assertEquals("与上次绘制不一致，请重新设置", ((TextView) set.findViewById(R.id.tip)).getText().toString());
        assertEquals("", LockUtil.getGesturePwCypher());
        draw(set, "0124");
        draw(set, "0124");
        Host.idle(1500);

        lock = Host.launch(GesturePwLockActivity.class, new Intent(lock, GesturePwLockActivity.class));
        Host.idle(1000);
        clickRow(lock, "忘记手势密码");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText("654321");
        d.findViewById(R.id.btn_confirm).performClick();
        Host.idle(1500);
        assertEquals(null, shadowOf(lock).getNextStartedActivity());
        assertTrue(LoggedIn.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("密码错误，请重新输入"));
    }

    @Test
    public void unlockRule_fifthWrongPatternLogsOut() throws Exception {
        WebJobs.loginToMain();
        LoggedIn.api("/api/wzs/set-pattern-lock", "{\"password\":\"0124\",\"enable\":true}");
        Activity main = WebJobs.loginToMain();
        Activity unlock = Host.launch(SetGesturePwActivity.class, new Intent(main, SetGesturePwActivity.class).putExtra("draw_gesture_pw", 5));
        for (int i = 0; i < 5; i++) draw(unlock, "8765");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(LoggedIn.texts(d.getWindow().getDecorView()).contains("手势密码错误次数过多"));
        d.findViewById(R.id.btn_confirm).performClick();
        Host.idle(1500);
        assertFalse(com.zalrevio.mobileplatform.AppProcessControlUtil.isLoginSuccessLast());
    }
}
