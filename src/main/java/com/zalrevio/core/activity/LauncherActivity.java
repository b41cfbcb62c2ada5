/*
 * Opens DaemonActivity with no transition animation and finishes itself, acting as a short-lived
 * entry point.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Posting runs the switch after onCreate returns, on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LauncherActivity.this, DaemonActivity.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }
}
