/*
 * Wraps a list adapter so the list shows either the subclass's own rows (NORMAL) or a single
 * placeholder row for INIT, LOADING, EMPTY or ERROR. Subclasses supply their data through the
 * getMS methods, and the final BaseAdapter overrides route to those methods or to the placeholder
 * branch according to the current state. MultiStateListView hands over the four placeholder layout
 * ids when the adapter is attached, and it sets the row height on every measure. setState is the
 * only switch, and it notifies the listener and then refreshes the list.
 */
package com.zalrevio.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * 状态适配器
 */
public abstract class MultiStateAdapter extends BaseAdapter {
    /**
     * Starts in NORMAL, so a fresh adapter shows the subclass rows until setState picks a
     * placeholder state.
     */
    private MultiStateListView.State state = MultiStateListView.State.NORMAL;
    /**
     * getView inflates a placeholder layout only when its id is above 0, so the default -1, or the
     * 0 that MultiStateListView passes for an unset attribute, yields a blank View.
     */
    private int loadingViewResId = -1;
    private int emptyViewResId = -1;
    private int errorViewResId = -1;
    private int initViewResId = -1;
    /**
     * Set by MultiStateListView.onMeasure; it stays 0 until the list has been measured, so a
     * placeholder built before that is zero pixels tall.
     */
    private int height = 0;
    private onStateChangeListener stateChangeListener;

    public abstract int getMSCount();

    public abstract Object getMSItem(int position);

    public abstract View getMSView(int position, View convertView, ViewGroup parent);

    public void setStateChangeListener(onStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    public void setMultiStateResourceId(int initResId, int loadingResId, int emptyResId, int errorResId) {
        this.initViewResId = initResId;
        this.loadingViewResId = loadingResId;
        this.emptyViewResId = emptyResId;
        this.errorViewResId = errorResId;
    }

    public MultiStateListView.State getState() {
        return state;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    /**
     * A null state is ignored, with no callback and no refresh. Otherwise the listener hears of
     * the change before notifyDataSetChanged makes the list ask for getCount and getView again.
     */
    public void setState(MultiStateListView.State state) {
        if (null != state) {
            this.state = state;
            if (stateChangeListener != null) {
                stateChangeListener.onStateChange(state);
            }
        } else {
            return;
        }
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // Any state other than NORMAL shows exactly one row, the placeholder; for example, EMPTY
        // returns 1 even when getMSCount would return 0.
        if (getState() == MultiStateListView.State.NORMAL) {
            return getMSCount();
        } else {
            return 1;
        }
    }

    @Override
    public final Object getItem(int position) {
        if (getState() == MultiStateListView.State.NORMAL) {
            return getMSItem(position);
        } else {
            // The single placeholder row has no model object, so the position itself is returned,
            // boxed.
            return position;
        }
    }

    @Override
    public final int getViewTypeCount() {
        // Adds four placeholder types on top of the subclass's own view types; with the default
        // getMSViewTypeCount of 1, this returns 5.
        return getMSViewTypeCount() + 4;
    }

    @Override
    public final int getItemViewType(int position) {
        if (getState() == MultiStateListView.State.NORMAL) {
            return getMSItemViewType(position);
        } else if (getState() == MultiStateListView.State.INIT) {
            return -4;
        } else if (getState() == MultiStateListView.State.ERROR) {
            return -3;
        } else if (getState() == MultiStateListView.State.LOADING) {
            return -2;
        } else {
            return -1;
        }
    }

    /**
     * A subclass with several row layouts overrides this together with getMSItemViewType, so that
     * the two stay consistent.
     */
    public int getMSViewTypeCount() {
        return 1;
    }

    public int getMSItemViewType(int position) {
        return 1;
    }

    /**
     * 这里做了4种状态的判断，用户自定义的view layoutParams需要使用AbsListView.LayoutParams
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (getState() == MultiStateListView.State.NORMAL) {
            return getMSView(position, convertView, parent);
        } else if (getState() == MultiStateListView.State.EMPTY) {
            // Each placeholder is inflated fresh on every call rather than reusing convertView,
            // and the bind hook runs only when a layout was actually inflated.
            View emptyView;
            if (emptyViewResId > 0) {
                // The layout is inflated with a null parent, so its XML root layout params are
                // dropped. The AbsListView.LayoutParams set just below make the row span the
                // list's width and take the last measured list height.
                emptyView = LayoutInflater.from(parent.getContext()).inflate(emptyViewResId, null);
                bindEmptyView(emptyView);
            } else {
                emptyView = new View(parent.getContext());
            }
            emptyView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return emptyView;
        } else if (getState() == MultiStateListView.State.ERROR) {
            View errorView;
            if (errorViewResId > 0) {
                errorView = LayoutInflater.from(parent.getContext()).inflate(errorViewResId, null);
                bindErrorView(errorView);
            } else {
                errorView = new View(parent.getContext());
            }
            errorView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return errorView;
        } else if (getState() == MultiStateListView.State.LOADING) {
            View loadingView;
            if (loadingViewResId > 0) {
                loadingView = LayoutInflater.from(parent.getContext()).inflate(loadingViewResId, null);
                bindLoadingView(loadingView);
            } else {
                loadingView = new View(parent.getContext());
            }
            loadingView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return loadingView;
        } else if (getState() == MultiStateListView.State.INIT) {
            View initView;
            if (initViewResId > 0) {
                initView = LayoutInflater.from(parent.getContext()).inflate(initViewResId, null);
                bindInitView(initView);
            } else {
                initView = new View(parent.getContext());
            }
            initView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return initView;
        } else {
            return convertView;
        }
    }

    public void bindInitView(View initView) {

    }

    public void bindLoadingView(View loadingView) {

    }

    //自定义加载错误点击效果
    public void bindErrorView(View errorView) {

    }

    public void bindEmptyView(View emptyView) {

    }


    public interface onStateChangeListener {
        void onStateChange(MultiStateListView.State state);
    }
}
