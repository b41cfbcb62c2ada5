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

import com.tencent.mmkv.MMKV;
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
}
