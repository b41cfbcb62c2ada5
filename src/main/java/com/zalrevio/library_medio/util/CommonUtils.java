package com.zalrevio.library_medio.util;

import android.content.Context;
import android.content.Intent;

import com.zalrevio.media_browser.util.MediaHelper;

public class CommonUtils {

    /**
     * An intent for the action, bound to the system app that handles it when there is one.
     */
    public static Intent generateSystemIntent(Context context, String action) {
        return MediaHelper.generateSystemIntent(context, action);
    }
}
