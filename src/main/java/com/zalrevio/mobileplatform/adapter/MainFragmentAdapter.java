/*
 * Supplies a ViewPager with one fragment for each entry of the tab list it is given, along with
 * the page titles and the per-page type and title id that the IconPagerAdapter indicator asks for.
 * The list is kept by reference, so getCount and each lookup read whatever the list holds at call
 * time.
 */
package com.zalrevio.mobileplatform.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.fragment.BaseFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class MainFragmentAdapter extends FragmentPagerAdapter implements
        IconPagerAdapter {

    private Context mContext;
    private List<MainActivity.Tab<? extends BaseFragment>> mTabList;

    public MainFragmentAdapter(FragmentManager fm, Context context,
                               List<MainActivity.Tab<? extends BaseFragment>> tabList) {
        super(fm);
        mContext = context;
        mTabList = tabList;
    }

    @Override
    public Fragment getItem(int position) {
        // Creates the fragment by reflection from the tab's class with no arguments, then stores
        // it back on that tab through setInstance. The cast holds because every tab is bounded to
        // BaseFragment.
        Fragment fragment = Fragment.instantiate(mContext, mTabList.get(position)
                .getClassName().getName(), null);
        mTabList.get(position).setInstance((BaseFragment) fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(mTabList.get(position).getTitleId());
    }

    @Override
    public int getType(int position) {
        return mTabList.get(position).getType();
    }

    @Override
    public int getTitleId(int position) {
        return mTabList.get(position).getTitleId();
    }

    @Override
    public int getCount() {
        return mTabList.size();
    }
}
