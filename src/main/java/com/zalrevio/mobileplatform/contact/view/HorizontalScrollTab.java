/*
 * A horizontally scrollable strip of bold text tabs, one per organisation, that also detects when
 * a scroll comes to rest. addTabs rebuilds the tabs inside one LinearLayout child and records each
 * one in myTabViews, so callers can fetch tabs by index and attach click listeners. Dragging
 * reports TOUCH_SCROLL. Lifting the finger starts scrollRunnable, which polls the scroll offset
 * through the caller's Handler until the offset stops changing. No polling happens until
 * setHandler is called.
 */
package com.zalrevio.mobileplatform.contact.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.mobileplatform.contact.entity.PersonInfoInTenant;

import java.util.ArrayList;

/**
 * 左右拖动,定位的Tab标签
 */
public class HorizontalScrollTab extends HorizontalScrollView {

    private LinearLayout tabContent;
    private ArrayList<View> myTabViews;
    private Context context;
    private ArrayList<PersonInfoInTenant> personInfoInTenants;
    /**
     * The last offset seen by scrollRunnable. It starts at a large negative value, so the first
     * poll normally sees a change and reports FLING.
     */
    private int currentX = -9999999;
    public enum ScrollType {
        IDLE, TOUCH_SCROLL, FLING
    }

    private ScrollType scrollType = ScrollType.IDLE;
    private ScrollViewListener scrollViewListener;
    public interface ScrollViewListener {
        void onScrollChanged(ScrollType scrollType);
    }
    /**
     * The delay between polls, in milliseconds, as postDelayed takes it.
     */
    private int scrollDealy = 50;
    private Handler mHandler;
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Two polls one delay apart at the same offset mean the scroll has stopped: report
            // IDLE and stop polling. Otherwise report FLING, record the offset and poll again, so
            // a fling sends one FLING callback per poll.
            if (getScrollX() == currentX) {
                LogUtil.i(getClass(), "停止滚动");
                scrollType = ScrollType.IDLE;
                if (scrollViewListener != null) {
                    scrollViewListener.onScrollChanged(scrollType);
                }
                if (mHandler != null) {
                    mHandler.removeCallbacks(this);
                }
            } else {
                LogUtil.i(getClass(), "Fling。。。。。");
                scrollType = ScrollType.FLING;
                if (scrollViewListener != null){
                    scrollViewListener.onScrollChanged(scrollType);
                }
                currentX = getScrollX();
                if (mHandler != null) {
                    mHandler.postDelayed(this, scrollDealy);
                }
            }
        }
    };

    public HorizontalScrollTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    public HorizontalScrollTab(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        myTabViews = new ArrayList<>();
        myTabViews.clear();

        tabContent = new LinearLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        tabContent.setLayoutParams(params);
        // super.addView makes this LinearLayout the scroll view's single child; every tab goes
        // inside it.
        super.addView(tabContent);
        if (personInfoInTenants != null) {
            addTabs(personInfoInTenants);
        }

    }

    public void addTabs(ArrayList<PersonInfoInTenant> personInfoInTenants) {
        // Clears the old tabs first, so a second call replaces the tabs instead of appending. Each
        // organisation's id becomes the tab's tag and its name the tab's text.
        myTabViews.clear();
        tabContent.removeAllViews();
        this.personInfoInTenants = personInfoInTenants;
        if (personInfoInTenants != null) {
            for (int i = 0; i < personInfoInTenants.size(); i++) {
                addTab(personInfoInTenants.get(i).getOrgId(), personInfoInTenants.get(i).getOrgName(), i);
            }
        }
    }

    public void removeAllTabs() {
        if (myTabViews != null && tabContent != null) {
            myTabViews.clear();
            tabContent.removeAllViews();
            tabContent.postInvalidate();
        }
    }

    public void addTab(String tabTag, String tabTitle, int index) {
        TextView textView = new TextView(context);
        // The tag carries the organisation id, so a shared click listener can tell tabs apart.
        textView.setTag(tabTag);
        textView.setText(tabTitle);
        //粗体字
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setTextSize(16);
        //设置textview左右间距
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Sizes are given in dp and converted to pixels; 10 dp on each side separates neighbouring
        // tabs.
        params.leftMargin = DensityUtils.dip2px(10);
        params.rightMargin = DensityUtils.dip2px(10);
        //左右及顶部内边距
        textView.setPadding(DensityUtils.dip2px(6), DensityUtils.dip2px(21), DensityUtils.dip2px(6), 0);
        textView.setLayoutParams(params);
        if (tabContent != null && myTabViews != null) {
            tabContent.addView(textView);
            myTabViews.add(textView);
        }
    }

    public void setOnTabItemClickListener(int index, OnClickListener listener) {
        View view = getView(index);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public TextView getView(int viewIndex) {
        // A negative or out-of-range index gives null instead of throwing.
        if (myTabViews != null && viewIndex > -1 && (viewIndex < myTabViews.size())) {
            if (myTabViews.size() > 0) {
                return (TextView) myTabViews.get(viewIndex);
            }
        }
        return null;
    }

    public ArrayList<View> getViews() {
        if (myTabViews == null) {
            return new ArrayList<>();
        }
        // Returns the live list, so a caller's changes alter the tab bookkeeping.
        return myTabViews;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (mHandler != null) {
                    // Polling starts as soon as the finger lifts, so it catches any fling that
                    // follows.
                    mHandler.post(scrollRunnable);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scrollType = ScrollType.TOUCH_SCROLL;
                if (scrollViewListener != null){
                    scrollViewListener.onScrollChanged(scrollType);
                }
                if (mHandler != null) {
                    // Cancels a poll left from an earlier gesture, so it cannot report IDLE while
                    // the finger is still dragging.
                    mHandler.removeCallbacks(scrollRunnable);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setHandler(Handler handler){
        mHandler = handler;
    }
    public void setOnScrollStateChangedListener(ScrollViewListener listener){
        this.scrollViewListener = listener;
    }
}
