package com.viewpagerindicator;

/**
 * What TabPageIndicator reads from the pager's adapter for each tab: its title string resource
 * and its type, which picks the tab icon (see TabItemView.setPageIndicatorType).
 */
public interface IconPagerAdapter {
    int getType(int position);

    int getTitleId(int position);

    int getCount();
}
