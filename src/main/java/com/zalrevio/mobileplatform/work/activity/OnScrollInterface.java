/*
 * Callback contract for list scroll events: visible item range, whether a new message is visible,
 * and whether the bottom is reached.
 */
package com.zalrevio.mobileplatform.work.activity;

public interface OnScrollInterface {

    void onPositionVisible(int firstVisibleItem, int visibleItemCount, int totalItemCount);

    void onNewMsgVisible(boolean isFirstItem);

    void onBottomVisible(boolean isBottom);
}
