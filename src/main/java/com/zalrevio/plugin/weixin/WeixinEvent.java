/*
 * Carries the result of a WeChat call to subscribers of the default EventBus. The type constant
 * says which kind of call ended, code is passed through unchanged from the poster, and obj holds
 * any payload.
 */
package com.zalrevio.plugin.weixin;

import org.greenrobot.eventbus.EventBus;

/**
 * Result of a WeChat auth, share, pay or mini-program launch, posted on the default EventBus.
 */
public class WeixinEvent {
    public static final int TYPE_AUTH = 1;
    public static final int TYPE_SHARE = 2;
    public static final int TYPE_PAY = 3;
    public static final int TYPE_MINI_PROGRAM = 4;

    public final int type;
    public final int code;
    public final Object obj;

    public WeixinEvent(int type, int code, Object obj) {
        this.type = type;
        this.code = code;
        this.obj = obj;
    }

    public static void postAuth(int code, Object obj) {
        EventBus.getDefault().post(new WeixinEvent(TYPE_AUTH, code, obj));
    }

    public static void postShare(int code, Object obj) {
        EventBus.getDefault().post(new WeixinEvent(TYPE_SHARE, code, obj));
    }

    public static void postPay(int code, Object obj) {
        EventBus.getDefault().post(new WeixinEvent(TYPE_PAY, code, obj));
    }

    /**
     * Always posts code 0, with the mini program's extMsg as obj.
     */
    public static void postMiniProgram(Object extMsg) {
        EventBus.getDefault().post(new WeixinEvent(TYPE_MINI_PROGRAM, 0, extMsg));
    }
}
