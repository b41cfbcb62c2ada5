/*
 * Runs the launch screen. onCreateView records the launch scheme and finishes at once when the app
 * is already running with its main page shown. It starts third-party services once the privacy tip
 * has been given. It then either shows a cached launch ad with a countdown or schedules a plain
 * hop after half a second. The two handler messages, the skip button and an ad tap all end in
 * goNext, which clears pending messages, starts GuideActivity and finishes, so the hop happens
 * once.
 */
package com.zalrevio.mobileplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.ThirdPartyServicesUtil;
import com.zalrevio.mobileplatform.splash.LaunchConfig;
import com.zalrevio.mobileplatform.splash.YzsConfig;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.SchemeUtil;
import com.zalrevio.weizhushou.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * Launcher. Keeps the deep link of the launch intent for after login, shows the launch ad that
 * YzsLaunchConfigService cached (tapping it opens its page once the main page is up), then goes
 * on to GuideActivity.
 */
public class SplashActivity extends SoftBaseActivity {
    /**
     * Handler message codes; handleMessage uses them to tell the once-a-second countdown tick from
     * the plain delayed hop.
     */
    private static final int MSG_COUNT_DOWN = 0x5101;
    private static final int MSG_GO_NEXT = 0x5102;
    /**
     * Countdown start. With a tick every 1000 ms, the skip text shows 3, then 2, then 1, and the
     * third tick brings secondsLeft to 0 and calls goNext, about three seconds after the ad
     * appears.
     */
    private static final int AD_SECONDS = 3;
    /**
     * Milliseconds to wait before moving on when no ad is shown.
     */
    private static final long PLAIN_DELAY = 500;

    private TextView skipView;
    /**
     * Seconds currently shown on the skip button; only MSG_COUNT_DOWN ticks lower it.
     */
    private int secondsLeft = AD_SECONDS;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // Stored before the early finish below, so a deep link that arrives while the app runs is
        // still kept for the running task.
        AppProcessControlUtil.setScheme(SchemeUtil.parseScheme(this));
        Intent intent = getIntent();
        // Started again while the app runs: the running task comes back to front and handles the
        // kept deep link on resume.
        if (!isTaskRoot() && (intent.getData() != null || intent.hasCategory(Intent.CATEGORY_LAUNCHER))
                && MySoftCommonDataManager.getInstance().isMainPageShowed()) {
            finish();
            return;
        }
        // Third-party services start here only after the privacy policy tip has been shown;
        // otherwise this launch leaves them uninitialised.
        if (LoginUtil.haveTipPrivacyPolicy()) {
            ThirdPartyServicesUtil.initAll();
        }
        setContentView(R.layout.activity_mp_splash);
        goneHeadView();
        skipView = findViewById(R.id.splash_skip);
        // The plain delay covers each case where nothing is shown: a missing, unreadable or
        // default config, or an app ad outside its time window.
        if (!showLaunchAd(readLaunchConfig())) {
            mHandler.sendEmptyMessageDelayed(MSG_GO_NEXT, PLAIN_DELAY);
        }
    }

    /**
     * Returns the parsed cached config, or null when the file is missing, empty, or fails to read
     * or parse; errors are only printed.
     */
    private LaunchConfig readLaunchConfig() {
        try {
            byte[] bytes = FileUtil.readFileFromStorage(this, YzsLaunchConfigService.launchConfigPath());
            if (bytes != null && bytes.length > 0) {
                // The bytes are decoded as UTF-8 and must form one JSON object.
                return YzsLaunchConfigService.parseLaunchConfig(new JSONObject(new String(bytes, "utf-8")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the tenant ad, else the ad of the app within its active time; only a picture already
     * in the disk cache is shown. Returns false when there is nothing to show.
     */
    private boolean showLaunchAd(final LaunchConfig config) {
        if (config == null || config.from() == LaunchConfig.ConfigFrom.DEFAULT) {
            return false;
        }
        String picUrl;
        final String openUrl;
        if (config.from() == LaunchConfig.ConfigFrom.TENANT) {
            picUrl = config.getTenantConfig().getPic_url();
            openUrl = config.getTenantConfig().getOpen_url();
            String logoUrl = config.getTenantConfig().getTenant_logo_url();
            // The tenant logo shows only when its image is already in the disk cache; otherwise
            // the logo view keeps its layout visibility.
            if (FileUtil.isFileCachedInDisk(logoUrl)) {
                ImageView logo = findViewById(R.id.splash_logo);
                logo.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(logoUrl, logo);
            }
        } else {
            YzsConfig yzs = config.getYzsConfig();
            long now = System.currentTimeMillis();
            // A positive active_time or deadline sets a bound, and zero or less means no bound.
            // With active_time 1000 and deadline 5000 (ms), now = 999 or now = 5000 skips the ad,
            // while any now from 1000 to 4999 shows it.
            if ((yzs.getActive_time() > 0 && now < yzs.getActive_time()) || (yzs.getDeadline() > 0 && now >= yzs.getDeadline())) {
                return false;
            }
            picUrl = yzs.getPic_url();
            openUrl = yzs.getOpen_url();
        }
        ImageView ad = findViewById(R.id.splash_ad);
        ad.setVisibility(View.VISIBLE);
        // The app name view is hidden so the ad picture takes its place.
        findViewById(R.id.splash_name).setVisibility(View.GONE);
        ImageLoader.getInstance().displayImage(picUrl, ad);
        // A tap does nothing when the ad has no open URL; otherwise the config is handed over and
        // the countdown is cut short.
        ad.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(openUrl)) {
                // jumpBySplashLookDetail opens it after login, on the page the app reaches.
                AppProcessControlUtil.launchConfig = config;
                goNext();
            }
        });
        skipView.setVisibility(View.VISIBLE);
        skipView.setOnClickListener(v -> goNext());
        showSecondsLeft();
        // The first tick comes one second from now; handleMessage keeps rescheduling until
        // secondsLeft reaches zero.
        mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
        return true;
    }

    private void showSecondsLeft() {
        skipView.setText(getString(R.string.mp_splash_skip, secondsLeft));
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_COUNT_DOWN) {
            secondsLeft--;
            if (secondsLeft <= 0) {
                goNext();
            } else {
                showSecondsLeft();
                mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
            }
        } else if (msg.what == MSG_GO_NEXT) {
            goNext();
        }
    }

    private void goNext() {
        // Stops a second run when a skip tap, an ad tap or a pending message arrives after the
        // hop, so GuideActivity starts only once.
        if (isFinishing()) {
            return;
        }
        // Pending messages are removed so neither a tick nor the plain delay can fire after the
        // hop.
        mHandler.removeMessages(MSG_COUNT_DOWN);
        mHandler.removeMessages(MSG_GO_NEXT);
        startActivity(new Intent(this, GuideActivity.class));
        finish();
    }
}
