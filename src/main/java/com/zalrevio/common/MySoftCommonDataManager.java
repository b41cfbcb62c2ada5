package com.zalrevio.common;

import android.content.Context;

import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.util.SpfUtil;

/**
 * Process-wide data the common layer needs: the application context, the access token of the
 * logged-in user and whether the main page has been shown in this process.
 */
public class MySoftCommonDataManager {

    private static volatile MySoftCommonDataManager instance;

    private Context context;
    private boolean mainPageShowed = false;

    public static MySoftCommonDataManager getInstance() {
        if (instance == null) {
            synchronized (MySoftCommonDataManager.class) {
                if (instance == null) {
                    instance = new MySoftCommonDataManager();
                }
            }
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A fresh token for the user and tenant stored at login; "" when nobody is logged in.
     */
    public String getAccessToken() {
        return MysoftAesCrypt.generateAccessToken((String) SpfUtil.getValue("wzs_user_id", ""),
                (String) SpfUtil.getValue("tenant_id", ""));
    }

    public boolean isMainPageShowed() {
        return mainPageShowed;
    }

    public void setMainPageShowed(boolean mainPageShowed) {
        this.mainPageShowed = mainPageShowed;
    }
}
