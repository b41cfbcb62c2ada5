// Stand-in for ExoMedia 4.x TopViewHideShowAnimation: slides and fades a view in from / out to the top.
package com.devbrackets.android.exomedia.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class TopViewHideShowAnimation extends AnimationSet {

    public TopViewHideShowAnimation(View view, boolean toVisible, long duration) {
        this(view, toVisible, duration, -view.getHeight());
    }

    TopViewHideShowAnimation(final View view, final boolean toVisible, long duration, int offset) {
        super(false);
        addAnimation(new TranslateAnimation(0, 0, toVisible ? offset : 0, toVisible ? 0 : offset));
        addAnimation(new AlphaAnimation(toVisible ? 0 : 1, toVisible ? 1 : 0));
        setDuration(duration);
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(toVisible ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
