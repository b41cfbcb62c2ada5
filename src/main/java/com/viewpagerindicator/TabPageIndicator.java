/*
 * Keeps a row of tab views in step with a ViewPager. setViewPager moves the page-change listener
 * from the old pager to the new one and rebuilds the tabs; notifyDataSetChanged creates one
 * weighted tab per adapter item. Both a page change and a rebuild end in setCurrentItem, which
 * recolours every tab. The tabs list holds the child views in the same order, so entry i belongs
 * to page i.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.mobileplatform.theme.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of equal-width tabs bound to a ViewPager whose adapter is an IconPagerAdapter: a tap on a tab
 * shows its page, and the tab of the current page is drawn selected.
 */
public class TabPageIndicator extends LinearLayout {

    /**
     * Grey text for unselected tabs; the selected tab takes the theme's primary colour instead.
     */
    private static final int UNSELECTED_TEXT_COLOR = 0xFF999999;

    private final List<TabItemView> tabs = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * Kept in a field so that this same instance can later be removed from a pager that is being
     * replaced.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setCurrentItem(position);
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        // Setting the same pager again does nothing, so it neither rebuilds the tabs nor adds a
        // second listener.
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        // The pager must not be null, because it is dereferenced here.
        pager.addOnPageChangeListener(pageChangeListener);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        removeAllViews();
        tabs.clear();
        // setViewPager must have run first; with no pager set, this line throws.
        PagerAdapter adapter = viewPager.getAdapter();
        if (!(adapter instanceof IconPagerAdapter)) {
            return;
        }
        IconPagerAdapter iconAdapter = (IconPagerAdapter) adapter;
        for (int i = 0; i < iconAdapter.getCount(); i++) {
            final int position = i;
            TabItemView tab = new TabItemView(getContext());
            tab.setPageIndicatorText(iconAdapter.getTitleId(i));
            tab.setPageIndicatorType(iconAdapter.getType(i));
            // Passing false switches to the page without the scroll animation.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position, false));
            // A width of 0 with weight 1 gives every tab an equal share of the row; for example,
            // four tabs each take a quarter.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            tabs.add(tab);
        }
        // Marks the pager's current page once all tabs exist, so a rebuild keeps the selection.
        setCurrentItem(viewPager.getCurrentItem());
    }

    private void setCurrentItem(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            // A position outside 0..size-1 leaves every tab unselected.
            boolean selected = i == position;
            tabs.get(i).setSelected(selected);
            tabs.get(i).setTabTextColor(selected ? ThemeUtils.sPrimaryColor : UNSELECTED_TEXT_COLOR);
        }
    }

    /**
     * @return the tab at the position, or null when there is none
     */
    public TabItemView getTab(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }
}
