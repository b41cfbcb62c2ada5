/*
 * Builds a bottom-anchored dialog in code, with a title and a seek bar between small and large
 * labels. The seek bar has one step per entry of LEVELS and starts at the step of the stored web
 * text zoom. Each change stores the new zoom percent in the app preferences and then tells the
 * listener. Every showPanel call creates a new dialog. The listener field is read at change time,
 * so it can be set before or after the panel is shown.
 */
package com.zalrevio.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.weizhushou.R;

/**
 * Bottom panel for choosing the web text size. Each step is a text zoom percent; the choice is
 * saved as the web text zoom and passed to the listener.
 */
public class ChangeFontPanel {

    public interface LevelChangeListener {
        void onLevelChange(int level);
    }

    /**
     * Zoom percent by seek bar step: step 0 is 85, step 1 is 100 and step 4 is 145.
     */
    private static final int[] LEVELS = {85, 100, 115, 130, 145};

    private final Activity activity;
    /**
     * May stay null; the preference is still written on each change.
     */
    private LevelChangeListener listener;

    public ChangeFontPanel(Activity activity) {
        this.activity = activity;
    }

    public void setLevelChangelistener(LevelChangeListener listener) {
        this.listener = listener;
    }

    public void showPanel() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int padding = DensityUtils.dip2px(16);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(activity);
        title.setText(R.string.own1_font_size_title);
        title.setTextColor(Color.parseColor("#333333"));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView small = new TextView(activity);
        small.setText(R.string.own1_font_size_small);
        TextView large = new TextView(activity);
        large.setText(R.string.own1_font_size_large);
        SeekBar seekBar = new SeekBar(activity);
        // The maximum is the last index, so progress always indexes LEVELS: five levels give
        // progress 0 to 4.
        seekBar.setMax(LEVELS.length - 1);
        // The starting progress is set before the change listener is attached below, so opening
        // the panel neither rewrites the preference nor calls the listener.
        seekBar.setProgress(indexOf(PrefsHelper.getPrefs(AppPrefs.class).getWebTextZoom()));
        row.addView(small);
        row.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(large);
        root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(56)));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Runs for any progress change, because fromUser is not checked. The preference is
                // written first, so a listener that reads it gets the new value.
                int level = LEVELS[progress];
                PrefsHelper.getPrefs(AppPrefs.class).setWebTextZoom(level);
                if (listener != null) {
                    listener.onLevelChange(level);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background, bottom gravity and full-width layout leave only
            // the white root visible along the bottom edge.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * The step of a stored zoom; an unset (0) or unknown zoom shows the standard 100.
     */
    private static int indexOf(int zoom) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i] == zoom) {
                return i;
            }
        }
        // Step 1 is the 100 percent level, so a stored 0 or 120 both start the seek bar there.
        return 1;
    }
}
