/*
 * Builds the preview screen in code: a black FrameLayout holding a full-size ViewPager with a
 * translucent title bar stacked on top of it. Subclasses fill the pager through getViewPager and
 * set the "n/total" text on titleView. changeTopBottomLayout flips isUp and slides the bar up by
 * its own height, or back to 0. setUp only changes the flag and does not move the bar.
 */
package com.photoselector.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

/**
 * Full-screen black pager with a title bar (back, "n/total") that a tap on a page hides or shows.
 * "Up" means the bar is hidden.
 */
public class BasePhotoPreviewActivity extends AppCompatActivity {

    /**
     * How the preview is used: CHECK only views the items.
     */
    public enum ShowMode {
        /**
         * The value 0 is exposed through value(), for code that passes the mode as an int.
         */
        CHECK(0);

        private final int value;

        ShowMode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Who opened the preview: PLUGIN for app screens and web-app plugins.
     */
    public enum PreviewMode {
        PLUGIN(0);

        private final int value;

        PreviewMode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private ViewPager viewPager;
    private LinearLayout topLayout;
    protected TextView titleView;
    private boolean isUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The built-in action bar is hidden because this screen draws its own title bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        viewPager = new ViewPager(this);
        // A value of -1 is MATCH_PARENT, so the pager fills the screen.
        root.addView(viewPager, new FrameLayout.LayoutParams(-1, -1));
        topLayout = new LinearLayout(this);
        // Black with an alpha of 0x99, about 60% opaque, so the image stays visible behind the
        // bar.
        topLayout.setBackgroundColor(0x99000000);
        topLayout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(12);
        topLayout.setPadding(padding, padding, padding, padding);
        TextView back = new TextView(this);
        back.setText("返回");
        back.setTextColor(Color.WHITE);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The back label simply closes this activity.
        back.setOnClickListener(v -> finish());
        topLayout.addView(back);
        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setGravity(Gravity.CENTER);
        // Zero width with weight 1 gives the title all the width left after the back label, with
        // its text centred in that space.
        topLayout.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The values are MATCH_PARENT width and WRAP_CONTENT height, pinned to the top. Adding the
        // bar after the pager draws it above the pages.
        root.addView(topLayout, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        setContentView(root);
    }

    protected int dp(float value) {
        // On a density of 2.0, dp(12) returns 24 px; the fraction is cut off by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public boolean isUp() {
        return isUp;
    }

    public void setUp(boolean up) {
        isUp = up;
    }

    /**
     * Shows the bar when it is hidden and hides it when it is shown.
     */
    public void changeTopBottomLayout() {
        isUp = !isUp;
        // Uses the bar's current height, so a call made before layout moves it by 0. A bar 96 px
        // tall moves to -96, just off the top of the screen.
        topLayout.animate().translationY(isUp ? -topLayout.getHeight() : 0).setDuration(200).start();
    }
}
