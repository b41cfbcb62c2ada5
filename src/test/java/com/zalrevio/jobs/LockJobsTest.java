/*
 * Drives the gesture-password lock, the unlock-on-return check and the FIDO fingerprint and
 * pattern authenticators, both from the settings screens and through the MFido web plugin. Tests
 * set state on the backend through LoggedIn.api and in Robolectric shadows (keyguard, fingerprint
 * hardware, alarms), then act on screens with synthetic touches and clicks. reset empties the
 * mysoft MMKV store before each test. forget turns the pattern lock off on the backend, calls
 * WebJobs.forgetLogin and removes any AndroidKeyStore provider after each test, so state does not
 * carry over. DeviceKeyStore supplies an AndroidKeyStore provider on the JVM, which the pattern
 * tests register before starting FIDO; its key map is static and shared by every instance.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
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

import android.security.keystore.KeyGenParameterSpec;

import com.tencent.mmkv.MMKV;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.fido.entity.UserVerify;
import com.zalrevio.mobileplatform.fido.util.FidoSettingUtil;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.mine.AccountSecurityActivity;
import com.zalrevio.mobileplatform.mine.SetGesturePwActivity;
import com.zalrevio.mobileplatform.mine.activity.GesturePwLockActivity;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.MFido.FidoStatus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Jobs 51-53 and 72: gesture password, unlock on return, FIDO authenticators and the MFido plugin. */
@RunWith(AppTestRunner.class)
public class LockJobsTest {

    @Before
    public void reset() {
        // Clears the multi-process MMKV store named mysoft, so local values written by one test
        // are not read by the next.
        MMKV.mmkvWithID("mysoft", MMKV.MULTI_PROCESS_MODE).clearAll();
    }

    @After
    public void forget() throws Exception {
        // Turns the account's pattern lock off on the backend with an empty password.
        LoggedIn.api("/api/wzs/set-pattern-lock", "{\"password\":\"\",\"enable\":false}");
        WebJobs.forgetLogin();
        // Removes the provider if patternDevicePage or patternAuth added it; DeviceKeyStore.KEYS
        // is static and is not cleared here.
        Security.removeProvider("AndroidKeyStore");
    }

    /** Draws the pattern (point digits 0-8, row by row) on the screen's nine-point view. */
    static void draw(Activity a, String pattern) {
        View v = a.findViewById(R.id.ninePointView);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < pattern.length(); i++) {
            // The points are numbered row by row, so point p sits in column p % 3 and row p / 3.
            int p = pattern.charAt(i) - '0';
            // Touches the centre of that point's ninth of the view: column c maps to (2c+1)/6 of
            // the width. Example: point 5 is column 2, row 1, so x is 5/6 of the width and y is
            // 3/6 of the height.
            float x = v.getWidth() * (2 * (p % 3) + 1) / 6f, y = v.getHeight() * (2 * (p / 3) + 1) / 6f;
            // The first point goes down and every later point is a move, all stamped with the same
            // time. If the view has not been laid out, every coordinate is zero.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        // Renders the view into a throwaway bitmap after the gesture; createBitmap throws on a
        // zero width or height, so draw needs a laid-out view.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        Views.settle(600);
    }

    /**
     * Reads the screen's title; tests compare it with the prompt that marks each drawing step.
     */
    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    /** Account security → gesture password screen (a logged-in user). */
    static Activity lockScreen(MainActivity main) {
        Activity sec = Host.launch(AccountSecurityActivity.class, new Intent(main, AccountSecurityActivity.class));
        ListView lv = sec.findViewById(R.id.listView_setting);
        // Clicks every visible settings row containing the label; rows out of view are not
        // children and are not searched.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (Views.text(lv.getChildAt(i), "手势密码") != null) lv.getChildAt(i).performClick();
        }
        Activity lock = Host.follow(sec, 5000);
        assertTrue(String.valueOf(lock), lock instanceof GesturePwLockActivity);
        Host.idle(1000);
        return lock;
    }

    static Activity setPattern(Activity from, String pattern) {
        // Follows the screen started from from, draws the pattern at the first-draw prompt and
        // again at the confirm prompt; two equal drawings complete the setting.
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
        Activity lock = lockScreen(LoggedIn.as("zhangsan"));
        RecyclerView rv = lock.findViewById(R.id.recyclerView);
        // The switch image on adapter row 1 starts setting a gesture password; the row must be
        // bound, or findViewHolderForAdapterPosition returns null.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.right_img).performClick();
        Activity set = setPattern(lock, "0124");
        assertTrue(set.isFinishing());
        assertEquals("手势密码设置成功", Views.toast());
        // The pattern is stored encrypted both locally and on the backend, and decrypting either
        // must give back the drawn digits.
        assertEquals("0124", MysoftAesCrypt.decrypt(LockUtil.getGesturePwCypher()));
        assertEquals("0124", MysoftAesCrypt.decrypt(LoggedIn.api("/api/wzs/get-pattern-lock", "{}").getJSONObject("config").getString("password")));

        // Relaunches the lock screen so its rows reflect that a password is now set.
        lock = Host.launch(GesturePwLockActivity.class, new Intent(lock, GesturePwLockActivity.class));
        Host.idle(1000);
        clickRow(lock, "修改手势密码");
        Activity change = Host.follow(lock, 5000);
        // Changing asks for the old pattern first, then the new one twice.
        assertEquals("请绘制原手势密码", title(change));
        draw(change, "0124");
        assertEquals("请绘制新的手势密码", title(change));
        draw(change, "2468");
        draw(change, "2468");
        Host.idle(1500);
        assertTrue(change.isFinishing());
        assertEquals("2468", MysoftAesCrypt.decrypt(LockUtil.getGesturePwCypher()));

        // Forgetting asks for the login password in a dialog; the right one leads to a reset
        // screen where a new pattern is drawn twice, and the backend must then hold it.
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

    @Test
    public void job51_forcedGestureIsAskedAfterLogin() throws Exception {
        // Logs in with a second account; the test expects a dialog demanding a gesture password
        // right after login.
        Activity main = LoggedIn.as("demo2", "qianqi", "654321");
        Views.settle(1500);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(LoggedIn.texts(d.getWindow().getDecorView()), LoggedIn.texts(d.getWindow().getDecorView()).contains("您的企业要求开启手势密码"));
        d.findViewById(R.id.btn_confirm).performClick();
        Activity set = setPattern(main, "1357");
        assertTrue(set.isFinishing());
        // Setting the pattern from that dialog also switches the local open state on.
        assertTrue(LockUtil.getGesturePwOpenState());
        assertEquals("1357", MysoftAesCrypt.decrypt(LoggedIn.api("/api/wzs/get-pattern-lock", "{}").getJSONObject("config").getString("password")));
    }

    @Test
    public void job52_unlockOnReturnAfterTheInterval() throws Exception {
        LoggedIn.as("zhangsan");
        // Enables the pattern on the backend before this MainActivity is built, so its cold start
        // sees the lock.
        LoggedIn.api("/api/wzs/set-pattern-lock", "{\"password\":\"0124\",\"enable\":true}");
        // Builds a MainActivity under a controller, so the test can drive pause, stop and restart
        // itself.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(LoggedIn.as("zhangsan"), MainActivity.class)).setup();
        Host.idle(1000);
        Intent coldStart = shadowOf(c.get()).getNextStartedActivity();
        // On cold start the unlock screen is requested with draw_gesture_pw set to 5.
        assertEquals(5, coldStart.getIntExtra("draw_gesture_pw", 0));
        while (shadowOf(c.get()).getNextStartedActivity() != null) ;
        c.pause();
        // Screen off while paused, then a quick return: no unlock screen may be started.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        c.stop();
        c.restart().start().resume();
        Host.idle();
        assertEquals(null, shadowOf(c.get()).getNextStartedActivity());

        c.pause().stop();
        // Hides the UI, then moves the lock-interval start 31 seconds into the past, so the next
        // resume must start the unlock screen.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        LockUtil.setLockIntervalStart(System.currentTimeMillis() - 31000);
        c.restart().start().resume();
        Activity unlock = Host.follow(c.get(), 5000);
        assertTrue(String.valueOf(unlock), unlock instanceof SetGesturePwActivity);
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.forget_gesture).getVisibility());
        draw(unlock, "0125");
        // A wrong pattern uses up one try, and the tip reports four left.
        assertEquals("密码错误，还可以再输入4次", ((TextView) unlock.findViewById(R.id.tip)).getText().toString());
        draw(unlock, "0124");
        assertTrue(unlock.isFinishing());
        // The right pattern finishes the unlock screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }

    @Test
    public void gestureRules_mismatchedRedrawAndWrongLoginPassword() throws Exception {
        Activity lock = lockScreen(LoggedIn.as("zhangsan"));
        ((RecyclerView) lock.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.right_img).performClick();
        Activity set = Host.follow(lock, 5000);
        // A two-point pattern is rejected: the title stays at the first-draw prompt.
        draw(set, "01");
        assertEquals("请绘制手势密码", title(set));
        draw(set, "0124");
        // The second drawing differs from the first, so the mismatch tip shows and nothing is
        // stored: the local cypher stays empty.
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
        LoggedIn.as("zhangsan");
        LoggedIn.api("/api/wzs/set-pattern-lock", "{\"password\":\"0124\",\"enable\":true}");
        Activity main = LoggedIn.as("zhangsan");
        // Opens the unlock screen directly with the same extra the cold start uses.
        Activity unlock = Host.launch(SetGesturePwActivity.class, new Intent(main, SetGesturePwActivity.class).putExtra("draw_gesture_pw", 5));
        // Five wrong patterns in a row end in a dialog; confirming it must leave the last login
        // marked as unsuccessful.
        for (int i = 0; i < 5; i++) draw(unlock, "8765");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(LoggedIn.texts(d.getWindow().getDecorView()).contains("手势密码错误次数过多"));
        d.findViewById(R.id.btn_confirm).performClick();
        Host.idle(1500);
        assertFalse(com.zalrevio.mobileplatform.AppProcessControlUtil.isLoginSuccessLast());
    }

    /** A device with a secure lock screen, fingerprint hardware and one enrolled finger. */
    static ShadowFingerprintManager fingerprintDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets each condition the fingerprint path checks: the permission, the feature flag, a
        // secure keyguard and device, detected hardware and one enrolled fingerprint.
        // fidoRules_noScreenLockAndNotOpenedCancel later clears the keyguard flags to reach the
        // no-lock-screen branch.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        return fm;
    }

    /** Opens the fingerprint screen the FIDO client starts and lays an enrolled finger on the sensor. */
    static void touchSensor(ShadowFingerprintManager fm) throws Exception {
        touchSensor(fm, false);
    }

    /** paused: the fingerprint screen is paused and resumed before the touch, as when another window covers it for a moment. */
    static void touchSensor(ShadowFingerprintManager fm, boolean paused) throws Exception {
        Intent i = null;
        // Polls up to 100 times, 100 ms apart, for the activity the FIDO flow starts; if none
        // comes, i stays null and the next line throws.
        for (int n = 0; n < 100 && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null; n++) Host.idle(100);
        // Robolectric only records started intents, so the test builds the activity named in the
        // intent and runs it through setup itself.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
        Host.idle(500);
        if (paused) c.pause().resume();
        // authenticationSucceeds throws IllegalStateException until the screen has asked for a
        // fingerprint, so it is retried 100 ms apart; after 52 failed tries the exception is
        // rethrown.
        for (int n = 0; ; n++) {
            try {
                fm.authenticationSucceeds();
                break;
            } catch (IllegalStateException e) {
                if (n > 50) throw e;
                Host.idle(100);
            }
        }
        Host.idle(1500);
    }

    @Test
    public void job53_openFingerprintAuthenticatorInSettings() throws Exception {
        ShadowFingerprintManager fm = fingerprintDevice();
        MainActivity main = LoggedIn.as("zhangsan");
        Activity sec = Host.launch(AccountSecurityActivity.class, new Intent(main, AccountSecurityActivity.class));
        ListView lv = sec.findViewById(R.id.listView_setting);
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Opening biometrics first asks for the login password in a dialog.
            if (Views.text(lv.getChildAt(i), "生物识别") != null) lv.getChildAt(i).performClick();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText("123456");
        d.findViewById(R.id.btn_confirm).performClick();
        Activity fido = Host.follow(sec, 5000);
        Views.settle(1500);
        RecyclerView rv = fido.findViewById(R.id.recyclerView);
        // The expected strings show each row's texts joined by |, as label|state|.
        assertTrue(LoggedIn.texts(rv), LoggedIn.texts(rv).contains("指纹密码|去开启|"));
        Views.clickRow(rv, "指纹密码");
        touchSensor(fm, true);
        Views.settle(1500);
        assertTrue(LoggedIn.texts(rv), LoggedIn.texts(rv).contains("指纹密码|已开启 (默认方式)|"));
        // After the touch, the fingerprint becomes the local default user-verification method.
        assertEquals(UserVerify.FINGERPRINT.value(), FidoSettingUtil.getLocalUserVerify());

        Views.clickRow(rv, "指纹密码");
        // Clicking the row again opens a popup, whose button01 turns the authenticator off and
        // sets the local method back to NONE.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.button01).performClick();
        Views.settle(2000);
        assertTrue(LoggedIn.texts(rv), LoggedIn.texts(rv).contains("指纹密码|去开启|"));
        assertEquals(UserVerify.NONE.value(), FidoSettingUtil.getLocalUserVerify());
        // Asks the backend FIDO endpoint for an auth request with fingerprint verification for
        // this device; once turned off, the result must carry statusCode 1500.
        JSONObject auth = new JSONObject(LoggedIn.api("/api/wzs/fido", "{\"api\":\"authReq\",\"request\":{\"userverification\":"
                + UserVerify.FINGERPRINT.value() + ",\"deviceID\":\"" + DeviceUtil.getDeviceIdWithMD5() + "\"}}").getJSONObject("response").getString("result"));
        assertEquals(1500, auth.getInt("statusCode"));
    }

    @Test
    public void job72_mfidoStatusThenAuthOpensFidoFirst() throws Exception {
        ShadowFingerprintManager fm = fingerprintDevice();
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        // The plugin reports FIDO as OPEN on this device.
        assertEquals(FidoStatus.OPEN.value(), new JSONObject(WebJobs.call(web, "MFido", "checkFidoStatus").msg()).getInt("code"));
        WebJobs.Reply r = WebJobs.call(web, "MFido", "fidoAuth");
        // After confirming the prompt, two sensor touches are needed: FIDO is opened first, then
        // the requested authentication runs.
        Views.clickInDialog("确认打开");
        touchSensor(fm);
        touchSensor(fm);
        // The reply is read only after both touches; it must carry code 0, the success message and
        // a non-empty resBase64.
        JSONObject ok = new JSONObject(r.msg());
        assertEquals(ok.toString(), 0, ok.getInt("code"));
        assertEquals("认证成功", ok.getString("message"));
        assertFalse(ok.getString("resBase64").isEmpty());
    }

    @Test
    public void fidoRules_noScreenLockAndNotOpenedCancel() throws Exception {
        ShadowFingerprintManager fm = fingerprintDevice();
        WebAppActivity web = WebJobs.webPage("/h5/notice/index.html");
        WebJobs.Reply r = WebJobs.call(web, "MFido", "fidoAuth");
        // Cancelling the prompt to open FIDO answers the call with code 1500.
        Views.clickInDialog("取消");
        JSONObject cancelled = new JSONObject(r.msg());
        assertEquals(1500, cancelled.getInt("code"));

        // With no secure lock screen, the call answers with the no-lock-screen message instead of
        // starting FIDO.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        r = WebJobs.call(web, "MFido", "fidoAuth");
        Views.clickInDialog("确定");
        assertEquals("设备未设置锁屏密码", new JSONObject(r.msg()).getString("message"));
    }

    /** The device key store (provider "AndroidKeyStore"), which the JVM host lacks: AES keys made by alias and kept. */
    public static final class DeviceKeyStore extends Provider {
        /**
         * Keys by alias, shared by the generator and the store, and across all instances and
         * tests. ConcurrentHashMap rejects null, so engineGenerateKey needs the spec-taking
         * engineInit to have set alias first.
         */
        static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

        public DeviceKeyStore() {
            // Registers under the provider name AndroidKeyStore, mapping the key store and the AES
            // generator to class names. The JCA creates them by reflection, so they must be public
            // with no-argument constructors.
            super("AndroidKeyStore", "1.0", "device key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", AesKeys.class.getName());
        }

        public static final class AesKeys extends KeyGeneratorSpi {
            private String alias;

            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                // Only a KeyGenParameterSpec is accepted (any other type throws
                // ClassCastException); its alias is where the next generated key is kept.
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }

            @Override
            protected void engineInit(int keysize, SecureRandom random) {
            }

            @Override
            protected SecretKey engineGenerateKey() {
                // Makes a random 128-bit AES key and stores it under the alias, replacing any
                // earlier key with that alias.
                byte[] k = new byte[16];
                new SecureRandom().nextBytes(k);
                SecretKey key = new SecretKeySpec(k, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                // The password is ignored; returns null for an unknown alias.
                return KEYS.get(alias);
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                // No certificates are kept, so every certificate lookup gives null and no entry
                // counts as a certificate entry.
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                // Stores the key under the alias; the password and the chain are ignored.
                KEYS.put(alias, key);
            }

            /**
             * Encoded-key entries and certificate entries are not stored.
             */
            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
            }

            @Override
            public void engineDeleteEntry(String alias) {
                KEYS.remove(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                // Enumerates the map's current aliases.
                return Collections.enumeration(KEYS.keySet());
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public int engineSize() {
                return KEYS.size();
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                // Every stored alias holds a key, so containing the alias means it is a key entry.
                return KEYS.containsKey(alias);
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            /**
             * Nothing persists: store and load do nothing, and keys live only in KEYS for the life
             * of the process.
             */
            @Override
            public void engineStore(OutputStream stream, char[] password) {
            }

            @Override
            public void engineLoad(InputStream stream, char[] password) {
            }
        }
    }

    /** Swipes the pattern (cells 0-8, row by row) over a swipe-lock view. */
    static void swipe(View v, String pattern) {
        // The cells form a centred square grid sized by the shorter side: sq is a third of it, and
        // left and top centre it. Example: a 900×1200 view gives sq = 300, left = 0 and top = 150,
        // so cell 4 (column 1, row 1) is touched at (450, 600).
        float sq = Math.min(v.getWidth(), v.getHeight()) / 3f, left = (v.getWidth() - 3 * sq) / 2, top = (v.getHeight() - 3 * sq) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < pattern.length(); i++) {
            int p = pattern.charAt(i) - '0';
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, left + sq * (p % 3 + 0.5f), top + sq * (p / 3 + 0.5f), 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        Views.settle(1000);
    }

    static View swipeView(Activity a, String name) {
        // Resolves the view id from its resource name at run time, for ids not referenced through
        // R.
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    /** A device without fingerprint hardware: MFido.fidoAuth opens FIDO with the pattern authenticator, then authenticates. */
    static WebJobs.Reply patternAuth(WebAppActivity web) throws Exception {
        // Adds the key-store provider only when absent; forget removes it after each test.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
        WebJobs.Reply r = WebJobs.call(web, "MFido", "fidoAuth");
        // Confirms opening FIDO, sets the pattern on swipelock and again on swipelock_confirm,
        // then after settling draws it once more to authenticate.
        Views.clickInDialog("确认打开");
        Views.settle(2000);
        swipe(swipeView(web, "swipelock"), "03678");
        swipe(swipeView(web, "swipelock_confirm"), "03678");
        Views.settle(3000);
        swipe(swipeView(web, "swipelock"), "03678");
        // Returns the pending reply; callers read msg() themselves.
        return r;
    }

    static WebAppActivity patternDevicePage() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
        // Sets up the fingerprint device, then marks its hardware as missing, so FIDO uses the
        // pattern authenticator while the screen lock stays secure.
        fingerprintDevice().setIsHardwareDetected(false);
        return WebJobs.webPage("/h5/notice/index.html");
    }

    @Test
    public void job53_patternAuthenticatorThroughMFido() throws Exception {
        JSONObject ok = new JSONObject(patternAuth(patternDevicePage()).msg());
        assertEquals(ok.toString(), 0, ok.getInt("code"));
        // Using the pattern leaves gesture as the local default verification method.
        assertEquals(UserVerify.GESTURE.value(), FidoSettingUtil.getLocalUserVerify());
    }

    @Test
    public void fidoRules_fiveWrongPatternsLockUntilTheAlarm() throws Exception {
        WebAppActivity web = patternDevicePage();
        // First opens FIDO with the pattern 03678 and waits for that reply.
        patternAuth(web).msg();
        WebJobs.Reply r = WebJobs.call(web, "MFido", "fidoAuth");
        Views.settle(2000);
        // A wrong pattern leaves four tries, shown in the pattern_hint view.
        swipe(swipeView(web, "swipelock"), "2587");
        assertEquals("手势密码错误，还可以尝试4次", ((TextView) swipeView(web, "pattern_hint")).getText().toString());
        // Four more wrong patterns, five in all, lock the pattern: after the dialog the call
        // answers code 16 and a lock time above zero is stored.
        for (int i = 0; i < 4; i++) swipe(swipeView(web, "swipelock"), "2587");
        Views.clickInDialog("确定");
        assertEquals(16, new JSONObject(r.msg()).getInt("code"));
        assertTrue((long) com.zalrevio.common.util.SpfUtil.getValue(FidoSettingUtil.getFidoGestureLockTimeCacheKey(), -1L) > 0);

        // Fires the scheduled alarm's PendingIntent at once instead of waiting for it; this must
        // reset the stored lock time so the right pattern authenticates again with code 0.
        shadowOf(web.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        Views.settle(500);
        // The default 0 here differs from the expected -1, so the assertion passes only if -1 was
        // actually written, not if the key is missing.
        assertEquals(-1L, com.zalrevio.common.util.SpfUtil.getValue(FidoSettingUtil.getFidoGestureLockTimeCacheKey(), 0L));
        r = WebJobs.call(web, "MFido", "fidoAuth");
        Views.settle(2000);
        swipe(swipeView(web, "swipelock"), "03678");
        assertEquals(0, new JSONObject(r.msg()).getInt("code"));
    }
}
