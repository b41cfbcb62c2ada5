/*
 * A base for this app's fragments that forwards lifecycle and visibility events to a
 * StatusBarProxy and sets up the status bar through ImmersionBar. When the host activity
 * implements FragmentInstallable, the fragment registers itself with it in onActivityCreated and
 * unregisters in onDestroy. onCreate builds mHandler, which passes every message on to the
 * abstract handleMessage. The header helpers and getStatusBarView act on mHeadView, which this
 * class never assigns, so they do nothing until a subclass sets it.
 */
package com.zalrevio.mobileplatform.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gyf.barlibrary.ImmersionBar;
import com.gyf.barlibrary.SimpleImmersionOwner;
import com.zalrevio.mobileplatform.activity.ActivityCallback;
import com.zalrevio.mobileplatform.activity.FragmentActivityCallback;
import com.zalrevio.mobileplatform.activity.FragmentInstallable;
import com.zalrevio.mobileplatform.immersion.BarUtil;
import com.zalrevio.mobileplatform.immersion.ImpStatusBar;
import com.zalrevio.mobileplatform.immersion.StatusBarProxy;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.SoftHeadView;

/**
 * 基础fragment，封装一些持有状态
 */
public abstract class BaseFragment extends Fragment implements BackPressedAvailable, FragmentActivityCallback, ImpStatusBar, SimpleImmersionOwner {

    /**
     * Read from the runtime class, so each subclass gets its own name; a DemoFragment instance
     * holds "DemoFragment".
     */
    public String TAG = getClass().getSimpleName();

    private final boolean DEBUG_LIFECYCLE = false;

    /**
     * Stays null until onCreate runs initHandler, so getHandler returns null before then.
     */
    protected Handler mHandler = null;


    /**
     * Subclasses assign this; while it is null, every header helper returns without effect and
     * getStatusBarView returns null.
     */
    protected SoftHeadView mHeadView;

    /**
     * Gets the activity-created, hidden-changed, configuration, visible-hint and destroy events
     * from the overrides below.
     */
    private StatusBarProxy statusBarProxy = new StatusBarProxy(this);

    /**
     * 装载fragment对象的Activity对象类
     */
    private ActivityCallback activityCallback = ActivityCallback.EMPTY_INSTANCE;

    /**
     * Holds the dialog opened by showProgressDialog; hideProgressDialog sets it back to null.
     */
    private AlertDialog progressDialog;

    /**
     * A dialog that is still showing is dismissed first, so the old one is not left on screen once
     * its reference is replaced. Needs getActivity() to be non-null, so call it only while
     * attached.
     */
    protected void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new AlertDialog.Builder(getActivity()).create();
        progressDialog.show();
        // The window content is replaced after show(), because AlertDialog installs its own layout
        // when first shown and would overwrite a view set earlier.
        progressDialog.getWindow().setContentView(R.layout.uploading_progress_pop_up_window);
    }

    protected void hideProgressDialog() {
        // The reference is cleared only when the dialog is showing; a dialog that is not showing
        // keeps its reference until the next showProgressDialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public boolean immersionBarEnabled() {
        // Enabled or not by BarUtil, keyed on the subclass's simple name, so each fragment type is
        // configured by name.
        return BarUtil.INSTANCE.fragmentEnableBar(this.getClass().getSimpleName());
    }

    @Override
    public View getStatusBarView() {
        // Only a header that exists and is VISIBLE gives its status-bar view; a GONE or INVISIBLE
        // header gives null, and initImmersionBar then binds no placeholder view.
        if (mHeadView != null && mHeadView.getVisibility() == View.VISIBLE) {
            return mHeadView.getStatusBarView();
        }
        return null;
    }

    @Override
    public void initImmersionBar() {
        View statusView = getStatusBarView();
        // The placeholder view is registered only when there is one; color and font are set in
        // every case.
        if (statusView != null) {
            ImmersionBar.with(this)
                    .statusBarView(statusView);
        }

        // getStatusBarColor returns a color resource id, which is the form statusBarColor takes;
        // by default that is the transparent color.
        int bgColor = getStatusBarColor();
        ImmersionBar.with(this)
                .statusBarColor(bgColor)
                .statusBarDarkFont(true, 0.2f)
                .init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before any view exists, so subclasses can send messages from onCreateView
        // onward.
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The proxy is told first, then a host that implements FragmentInstallable is handed this
        // fragment; onDestroy undoes the handoff.
        statusBarProxy.onActivityCreated(savedInstanceState);

        final FragmentActivity targetActivity = getActivity();
        if (null != targetActivity && targetActivity instanceof FragmentInstallable) {
            FragmentInstallable containerActivity = (FragmentInstallable) targetActivity;
            containerActivity.onInstallFragment(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        statusBarProxy.onHiddenChanged(hidden);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        statusBarProxy.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Fragment退出时，清除自己在Activity中的引用
        statusBarProxy.onDestroy();
        // getActivity() still returns the host here, because onDetach comes after onDestroy, so
        // the unregister call reaches the same activity that onActivityCreated used.
        final FragmentActivity targetActivity = getActivity();
        if (null != targetActivity && targetActivity instanceof FragmentInstallable) {
            FragmentInstallable containerActivity = (FragmentInstallable) targetActivity;
            containerActivity.onUninstallFragment(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called for every message sent through mHandler, on the main thread, since the handler is
     * built in onCreate with the looper of that thread.
     */
    public abstract void handleMessage(Message msg);

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                BaseFragment.this.handleMessage(msg);
            }
        };
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void setActivityCallback(ActivityCallback callback) {
        // A null callback is replaced by EMPTY_INSTANCE, so getActivityCallback never needs a null
        // check.
        activityCallback = callback == null ? ActivityCallback.EMPTY_INSTANCE : callback;
    }

    @Override
    public ActivityCallback getActivityCallback() {
        return activityCallback;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false by default, so the back press is left to the host.
        return false;
    }

    /**
     * 当前Fragment被选择
     */
    public void onFragmentSelected() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getUserVisibleHint reflects the value just set, so it picks onVisible or onInvisible.
        // ViewPager adapters can call this before the view is created, so overrides of the hooks
        // should not assume views exist.
        statusBarProxy.setUserVisibleHint(isVisibleToUser);

        if (getUserVisibleHint()) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }

    /**
     * 设置头部的左边布局是否可见
     *
     * @param visibility 可见性
     */
    protected void setLeftLayoutVisibility(int visibility) {
        if (mHeadView == null) {
            return;
        }
        mHeadView.setLeftLayoutVisibility(visibility);
    }

    /**
     * 设置头部的右边的两个View是否可见
     *
     * @param visibility 可见性
     */
    protected void setRightTwoVisibility(int visibility) {
        if (mHeadView == null) {
            return;
        }
        mHeadView.setRightTwoVisibility(visibility);
    }

    /**
     * 设置头部的右边的两个View背景
     *
     * @param background 背景
     */
    protected void setRightTwoLayoutBackground(Drawable background) {
        if (mHeadView == null) {
            return;
        }
        mHeadView.setRightTwoLayoutBackground(background);
    }

    /**
     * 设置头部的右边的两个View的ImageView图片
     *
     * @param resId 背景的res
     */
    protected void setRightTwoBackground(int resId) {
        if (mHeadView == null) {
            return;
        }
        mHeadView.setRightTwoDrawable(resId);
    }

    /**
     * 设置头部的右边的两个View的ImageView图片
     *
     * @param drawable 背景
     */
    protected void setRightTwoBackground(Drawable drawable) {
        if (mHeadView == null) {
            return;
        }
        mHeadView.setRightTwoDrawable(drawable);
    }


    /**
     * 设置头部的右边的两个View的点击事件
     *
     * @param l 点击监听
     */
    protected void setRightTwoLayoutClickListener(View.OnClickListener l) {
        if (mHeadView == null) {
            return;
        }
        mHeadView.setRightTwoLayoutClickListener(l);
    }

    /**
     * 设置头部的颜色
     *
     * @param color 颜色
     */
    protected void setHeadViewColor(int color) {
        if (mHeadView == null) {
            return;
        }
        mHeadView.setHeadViewColor(color);
    }

    protected void setTitleColor(int color) {
        if (mHeadView == null) {
            return;
        }
        mHeadView.setTitleColor(color);
    }

    protected void goneHeadView() {
        if (mHeadView == null) {
            return;
        }
        // With the header GONE, getStatusBarView returns null and a later initImmersionBar binds
        // no status-bar placeholder.
        mHeadView.setVisibility(View.GONE);
    }

    protected void visibleHeadView() {
        if (mHeadView == null) {
            return;
        }
        mHeadView.setVisibility(View.VISIBLE);
    }

    /**
     * 设置状态栏颜色
     */
    @Override
    public int getStatusBarColor() {
        // Subclasses return a color resource id here, not an ARGB value, since initImmersionBar
        // passes it to ImmersionBar as a resource.
        return R.color.transparent;
    }

}
