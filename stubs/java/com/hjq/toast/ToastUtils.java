// Stand-in for hjq ToastUtils: one shared Toast with a styled TextView, shown on the main thread (a new text replaces the old).
package com.hjq.toast;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Application application;
    private static Toast toast;
    private static TextView textView;

    public static void init(Application app, IToastStyle style) {
        application = app;
        textView = new TextView(app);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(style.getBackgroundColor());
        bg.setCornerRadius(style.getCornerRadius());
        textView.setBackground(bg);
        textView.setTextColor(style.getTextColor());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getTextSize());
        textView.setPadding(style.getPadding(), style.getPadding() / 2, style.getPadding(), style.getPadding() / 2);
        toast = new Toast(app);
        toast.setView(textView);
        toast.setGravity(style.getGravity(), 0, style.getYOffset());
        // Always short here, whereas the library shows a long toast for longer text.
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    public static Toast getToast() {
        return toast;
    }

    public static void show(int id) {
        try {
            show((CharSequence) application.getResources().getText(id));
        } catch (Resources.NotFoundException e) {
            show((CharSequence) String.valueOf(id));
        }
    }

    public static void show(Object object) {
        show((CharSequence) (object != null ? object.toString() : "null"));
    }

    public static void show(CharSequence text) {
        if (toast == null) throw new IllegalStateException("ToastUtils has not been initialized");
        if (text == null || text.length() == 0) return;
        handler.post(() -> {
            toast.cancel();
            textView.setText(text);
            toast.show();
        });
    }
}
