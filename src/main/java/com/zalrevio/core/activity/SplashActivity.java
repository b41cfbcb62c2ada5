/*
 * Shows a full-screen loading screen that appears and leaves with no animation, labelled as
 * loading or reloading from the intent flag. It finishes itself when a CoreEvent with code 100
 * arrives on the default EventBus. It registers in onCreate and unregisters in onDestroy, so it
 * only listens while it exists.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Splash over DaemonActivity while its page loads. It closes on any splash close event (code 100:
 * checkClose, timeoutClose) and its skip button posts userClose.
 */
public class SplashActivity extends Activity {

    private static final String EXTRA_RELOAD = "reload";

    public static void start(Activity activity, boolean reload) {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.putExtra(EXTRA_RELOAD, reload);
        activity.startActivity(intent);
        // Passing 0 for both animations makes the splash appear at once over the calling activity.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.own1_core_splash);
        TextView status = findViewById(R.id.own1_splash_status);
        status.setText(getIntent().getBooleanExtra(EXTRA_RELOAD, false)
                ? R.string.own1_core_splash_reloading : R.string.own1_core_splash_loading);
        findViewById(R.id.own1_splash_skip).setOnClickListener(v -> CoreEvent.post(100, "userClose"));
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        // Any other code is ignored; events arrive on the main thread, so finish can be called
        // directly.
        if (event.code == 100) {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops further events from reaching a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
