package com.zalrevio.mobileplatform.activity;

import androidx.fragment.app.Fragment;

/**
 * Implemented by activities that are told when a fragment is attached or detached.
 */
public interface FragmentInstallable {

    /**
     * fragment 被安装到 activity 中。
     * @param fragment fragment
     */
    public void onInstallFragment(Fragment fragment);

    /**
     * fragment 从 activity 中卸载。
     */
    public void onUninstallFragment(Fragment fragment);
}
