/*
 * Serves a fixed list of fragments to a FragmentPagerAdapter. getItem returns the fragment stored
 * at the requested position, and getCount returns the list size, so the pages follow list order.
 */
package com.zalrevio.mobileplatform.report.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalrevio.mobileplatform.fragment.BaseFragment;

import java.util.List;

/**
 * Pages of the report list: one fragment per page, in list order.
 */
public class ReportPageAdapter extends FragmentPagerAdapter {
    /**
     * This is the caller's list itself, not a copy. Later changes to it show up in getItem and
     * getCount.
     */
    private final List<BaseFragment> fragments;

    public ReportPageAdapter(List<BaseFragment> fragments, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0..size-1 throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
