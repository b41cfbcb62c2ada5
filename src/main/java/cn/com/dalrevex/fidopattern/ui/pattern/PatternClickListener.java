/*
 * Click listener that PatternFragement attaches to its pattern_main view; its onClick is empty, so
 * taps there do nothing.
 */
package cn.com.dalrevex.fidopattern.ui.pattern;

import android.view.View;

final class PatternClickListener implements View.OnClickListener {
    PatternClickListener(PatternFragement fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {

    }

    private PatternFragement fragment;
}
