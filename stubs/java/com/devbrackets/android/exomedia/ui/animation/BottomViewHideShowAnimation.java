// Stand-in for ExoMedia 4.x BottomViewHideShowAnimation: slides and fades a view in from / out to the bottom.
package com.devbrackets.android.exomedia.ui.animation;

import android.view.View;

public class BottomViewHideShowAnimation extends TopViewHideShowAnimation {
    public BottomViewHideShowAnimation(View view, boolean toVisible, long duration) {
        super(view, toVisible, duration, view.getHeight());
    }
}
