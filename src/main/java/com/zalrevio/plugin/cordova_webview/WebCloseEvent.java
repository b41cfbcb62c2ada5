package com.zalrevio.plugin.cordova_webview;

import org.greenrobot.eventbus.EventBus;

/**
 * Posted on the default EventBus when the Cordova web screen closes; obj carries optional data.
 */
public class WebCloseEvent {
    public final Object obj;

    public WebCloseEvent(Object obj) {
        this.obj = obj;
    }

    public static void post(Object obj) {
        EventBus.getDefault().post(new WebCloseEvent(obj));
    }
}
