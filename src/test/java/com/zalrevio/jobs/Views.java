package com.zalrevio.jobs;

import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.testhost.Host;

import java.util.ArrayList;
import java.util.List;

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
        for (int n = 0; n < 50; n++) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (text(rv.getChildAt(i), s) != null) {
                    rv.getChildAt(i).performClick();
                    return;
                }
            }
            Host.idle(200);
        }
        throw new AssertionError("no row " + s);
    }

    private static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
    }
}
