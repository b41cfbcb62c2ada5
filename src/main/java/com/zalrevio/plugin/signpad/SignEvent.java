package com.zalrevio.plugin.signpad;

import org.greenrobot.eventbus.EventBus;

/**
 * State of the signature screen, posted on the default EventBus: 1 opened, 2 saved (obj = file
 * path), 3 save failed (obj = message), 4 closed.
 */
public class SignEvent {
    public final int code;
    public final Object obj;

    public SignEvent(int code, Object obj) {
        this.code = code;
        this.obj = obj;
    }

    public static void post(int code) {
        post(code, null);
    }

    public static void post(int code, Object obj) {
        EventBus.getDefault().post(new SignEvent(code, obj));
    }
}
