/*
 * Lets an implementer provide a status bar colour and the view used as its bar.
 */
package com.zalrevio.mobileplatform.immersion;

import android.view.View;

/**
 * 状态栏的动态变化接口，定制自己的状态栏样式可实现此接口
 */
public interface ImpStatusBar {
    int getStatusBarColor();

    View getStatusBarView();
}
