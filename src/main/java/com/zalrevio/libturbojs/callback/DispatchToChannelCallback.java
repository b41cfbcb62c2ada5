package com.zalrevio.libturbojs.callback;

public interface DispatchToChannelCallback {
    /**
     * params is the whole JSON text with "state" and "value" fields.
     */
    void dispatchToChannel(String callbackId, String params, boolean keepCallback);
}
