package com.zalrevio.jobs;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.testhost.Host;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Finds the views of a class under a root (test helper). */
final class Views {
    private Views() {
    }

    static <T extends View> List<T> all(View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        collect(root, cls, out);
        return out;
    }

    /** The visible text view showing exactly this text, or null. */
    static TextView text(View root, String s) {
        for (TextView t : all(root, TextView.class)) if (t.isShown() && s.contentEquals(t.getText())) return t;
        return null;
    }

    /** Clicks the row of a recycler view that shows this text, waiting for it to appear. */
    static void clickRow(RecyclerView rv, String s) {
        clickRow(rv, s, 0);
    }

    /** As clickRow, clicking the row's child with the given id (0: the row itself). */
    static void clickRow(RecyclerView rv, String s, int childId) {
        for (int n = 0; n < 50; n++) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (text(rv.getChildAt(i), s) != null) {
                    (childId == 0 ? rv.getChildAt(i) : rv.getChildAt(i).findViewById(childId)).performClick();
                    return;
                }
            }
            settle(200);
        }
        StringBuilder seen = new StringBuilder();
        for (TextView t : all(rv, TextView.class)) seen.append(t.getText()).append('|');
        throw new AssertionError("no row " + s + " in " + seen + " toast " + toast());
    }

    /** Clicks the visible view showing exactly this text (inside root). */
    static void click(View root, String s) {
        TextView t = text(root, s);
        if (t == null) throw new AssertionError("no view " + s);
        t.performClick();
    }

    /** Lets background work post back for the given real time, advancing the main looper's clock by at least as much so frames (layout) and delayed posts run on a loaded machine too. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        for (long moved = 0; moved < millis || System.currentTimeMillis() < end; moved += 100) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Host.idle(50);
        }
    }

    /** Holds a press-to-talk view for half a second, then lets go. */
    static void holdAndRelease(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.idle(500);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Waits for a shown dialog with a view showing this text and clicks it. */
    static void clickInDialog(String s) {
        for (int n = 0; n < 50; n++) {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                TextView t = d.isShowing() ? text(d.getWindow().getDecorView(), s) : null;
                if (t != null) {
                    t.performClick();
                    return;
                }
            }
            settle(200);
        }
        throw new AssertionError("no dialog with " + s + ", toast " + toast());
    }

    /** Text of the app's shared toast. */
    static String toast() {
        Host.idle();
        return String.valueOf(((TextView) com.hjq.toast.ToastUtils.getToast().getView()).getText());
    }

    private static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
    }
}
