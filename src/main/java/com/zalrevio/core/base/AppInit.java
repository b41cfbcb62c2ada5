package com.zalrevio.core.base;

import android.app.Application;

/**
 * A module initialiser listed by class name in res/xml/app_init_items; MysoftMgr forwards the
 * application's attachBaseContext and onCreate to it.
 */
public interface AppInit {

    void attachBaseContext(Application app);

    void onCreate(Application app);
}
