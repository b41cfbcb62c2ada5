/*
 * Holds a view together with its window layout params and the view's screen position at
 * construction time.
 */
package com.zalrevio.screenshot;

import android.view.View;
import android.view.WindowManager;

public class RootViewInfo {
    public View view;
    public WindowManager.LayoutParams params;
    public int left;
    public int top;

    /**
     * The position is read once here via getLocationOnScreen, so left and top do not follow later
     * moves of the view.
     */
    public RootViewInfo(View view, WindowManager.LayoutParams params) {
        int[] arr = new int[2];
        view.getLocationOnScreen(arr);
        left = arr[0];
        top = arr[1];
        this.params = params;
        this.view = view;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return params;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public View getView() {
        return view;
    }
}
