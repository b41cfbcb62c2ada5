// Stand-in for ImmersionBar's SimpleImmersionOwner (fragments that set up their own status bar).
package com.gyf.barlibrary;

public interface SimpleImmersionOwner {
    void initImmersionBar();

    boolean immersionBarEnabled();
}
