// Stand-in for ImmersionBar 2.x (com.gyf.barlibrary): one instance per activity/fragment; init() draws the content
// under a coloured status bar (dark icons where supported, else the colour darkened) and sizes the status bar view.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class ImmersionBar {
    private static final Map<String, ImmersionBar> bars = new HashMap<>();
    private final Activity activity;
    private View statusBarView;
    private int statusBarColor = Color.TRANSPARENT;
    private boolean darkFont;
    private float darkAlpha;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return get(activity, activity.toString());
    }

    public static ImmersionBar with(Fragment fragment) {
        return get(fragment.requireActivity(), fragment.requireActivity().toString() + fragment);
    }

    private static synchronized ImmersionBar get(Activity activity, String key) {
        ImmersionBar bar = bars.get(key);
        if (bar == null) bars.put(key, bar = new ImmersionBar(activity));
        return bar;
    }

    public static boolean isSupportStatusBarDarkFont() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public ImmersionBar statusBarView(View view) {
        statusBarView = view;
        return this;
    }

    /** @param colorRes a colour resource id */
    public ImmersionBar statusBarColor(int colorRes) {
        statusBarColor = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean isDarkFont, float statusAlpha) {
        darkFont = isDarkFont;
        darkAlpha = statusAlpha;
        return this;
    }

    /**
     * Only the status bar is set up; unlike the library's init, the navigation bar is left alone.
     */
    public void init() {
        Window window = activity.getWindow();
        int color = statusBarColor;
        if (darkFont && !isSupportStatusBarDarkFont()) {
            color = blend(color, Color.BLACK, darkAlpha);
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (darkFont && isSupportStatusBarDarkFont()) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(color);
        if (statusBarView != null) {
            ViewGroup.LayoutParams lp = statusBarView.getLayoutParams();
            if (lp != null) {
                lp.height = statusBarHeight();
                statusBarView.setLayoutParams(lp);
            }
            statusBarView.setBackgroundColor(color);
        }
    }

    public void destroy() {
        synchronized (ImmersionBar.class) {
            bars.values().removeIf(b -> b.activity == activity);
        }
    }

    private int statusBarHeight() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    private static int blend(int from, int to, float ratio) {
        float inverse = 1 - ratio;
        return Color.argb((int) (Color.alpha(from) * inverse + Color.alpha(to) * ratio),
                (int) (Color.red(from) * inverse + Color.red(to) * ratio),
                (int) (Color.green(from) * inverse + Color.green(to) * ratio),
                (int) (Color.blue(from) * inverse + Color.blue(to) * ratio));
    }
}
