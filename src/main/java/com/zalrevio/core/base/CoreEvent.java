package com.zalrevio.core.base;

import org.greenrobot.eventbus.EventBus;

/**
 * Event of the core Cordova shell, posted on the default EventBus: a code and its arguments
 * (100 splash close, 110 new sdk args, 1200 permission, 1300 tracking).
 */
public class CoreEvent {

    public final int code;
    public final Object[] args;

    public CoreEvent(int code, Object... args) {
        this.code = code;
        this.args = args == null ? new Object[0] : args;
    }

    public static void post(int code, Object... args) {
        EventBus.getDefault().post(new CoreEvent(code, args));
    }

    /**
     * The first argument as text; "" when there is none.
     */
    public String firstArg() {
        return args.length == 0 || args[0] == null ? "" : String.valueOf(args[0]);
    }
}
