package com.zalrevio.mobileplatform.base;

import androidx.viewpager.widget.ViewPager;

/**
 * OnPageChangeListener with empty bodies, so a subclass overrides only the callback it needs.
 */
public class SimplePageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
