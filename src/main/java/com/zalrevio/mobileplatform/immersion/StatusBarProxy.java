/*
 * Sets up a fragment's status bar from its lifecycle callbacks. onActivityCreated,
 * setUserVisibleHint and onConfigurationChanged each try setImmersionBar. That call reaches
 * initImmersionBar only once the activity exists, the fragment is user-visible and the owner
 * enables it. onHiddenChanged turns hide and show into a visibility hint. onDestroy drops both
 * references so later callbacks do nothing.
 */
package com.zalrevio.mobileplatform.immersion;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gyf.barlibrary.SimpleImmersionOwner;

/**
 * Applies a fragment's status bar once its activity exists and whenever the fragment becomes
 * visible to the user, as long as the fragment enables it.
 */
public class StatusBarProxy {
    private Fragment mFragment;
    private SimpleImmersionOwner mOwner;
    private boolean mIsActivityCreated;

    public StatusBarProxy(Fragment fragment) {
        // Rejected in the constructor so the cast below cannot fail later.
        if (!(fragment instanceof SimpleImmersionOwner)) {
            throw new IllegalArgumentException("Fragment must implement SimpleImmersionOwner");
        }
        mFragment = fragment;
        mOwner = (SimpleImmersionOwner) fragment;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        mIsActivityCreated = true;
        setImmersionBar();
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        setImmersionBar();
    }

    public void onHiddenChanged(boolean hidden) {
        if (mFragment != null) {
            // Hidden becomes not visible to the user, and shown becomes visible.
            mFragment.setUserVisibleHint(!hidden);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        setImmersionBar();
    }

    public void onDestroy() {
        mFragment = null;
        mOwner = null;
    }

    private void setImmersionBar() {
        // The flag stays false until onActivityCreated, so any visibility or configuration change
        // before it does nothing.
        if (mFragment != null && mIsActivityCreated && mFragment.getUserVisibleHint()
                && mOwner.immersionBarEnabled()) {
            mOwner.initImmersionBar();
        }
    }
}
