/*
 * Keeps the tab strip just below an AppBarLayout inside a CoordinatorLayout. The behaviour
 * declares that dependency, and whenever the app bar moves it shifts the strip by the app bar's
 * bottom edge.
 */
package com.zalrevio.mobileplatform.contact.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.weizhushou.R;

public class HorizontalScrollTabBehavior extends CoordinatorLayout.Behavior<HorizontalScrollTab> {

    public static final String TAG = "HorizontalScrollTabBehavior";

    private final float statusBarHeight;
    private float toolbarHeightInPixel;

    public HorizontalScrollTabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        statusBarHeight = DensityUtils.getStatusBarHeight(context);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, HorizontalScrollTab child, View dependency) {
        // Recomputed on every dependency query from innerHeadView's measured height, so it is 0
        // until that layout has been measured.
        toolbarHeightInPixel = 0;
        if (parent != null) {
            RelativeLayout layoutInnerHeader = (RelativeLayout) parent.findViewById(R.id.innerHeadView);
            toolbarHeightInPixel = layoutInnerHeader.getMeasuredHeight();
        }
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, HorizontalScrollTab child, View dependency) {
        if (dependency != null) {
            // The translation equals the app bar's bottom, so as the app bar collapses upward the
            // strip slides up with it.
            child.setTranslationY(dependency.getBottom());
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }

}
