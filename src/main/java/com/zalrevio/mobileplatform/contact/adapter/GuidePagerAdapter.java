/*
 * Pager adapter that shows a list of prebuilt views supplied by the caller, one page each; setList
 * must be called before the pager asks for the count.
 */
package com.zalrevio.mobileplatform.contact.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuidePagerAdapter extends PagerAdapter {
    private Context context;
    private List<View> list;

    public GuidePagerAdapter() {

    }

    public GuidePagerAdapter(Context context) {
        this.context = context;
    }

    public List<View> getList() {
        // Returns a new empty list when none is set, without storing it.
        return list == null ? new ArrayList<View>() : list;
    }

    public void setList(List<View> list) {
        this.list = list;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {

        // Each page is keyed by its own view, which is the object instantiateItem returns.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Removes the page at that position from the container; instantiateItem adds the same view
        // back when the page is needed again.
        container.removeView(list.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {


        container.addView(list.get(position));
        return list.get(position);
    }
}
