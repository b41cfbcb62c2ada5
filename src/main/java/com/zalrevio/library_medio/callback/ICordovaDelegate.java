package com.zalrevio.library_medio.callback;

import android.content.Intent;

/**
 * What the media helper needs from its host (a Cordova plugin): start activities for a result and
 * show or hide a loading indicator.
 */
public interface ICordovaDelegate {
    void startActivityForResultImpl(Intent intent, int requestCode);

    void showLoading();

    void hideLoading();
}
