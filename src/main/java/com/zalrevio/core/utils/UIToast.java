/*
 * Shows a short toast from any thread by posting it to a main-looper Handler. The one-argument
 * form uses the application returned by MysoftMgr, and a null context shows nothing.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalrevio.core.MysoftMgr;

/**
 * Short toasts from any thread.
 */
public class UIToast {

    public static void show(String text) {
        show(MysoftMgr.getApplication(), text);
    }

    public static void show(final Context context, final String text) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show());
    }
}
