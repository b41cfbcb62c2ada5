package com.zalrevio.libturbojs.callback;

public interface DispatchToChannelCallback {
    /**
     * state is the whole JSON text with "state" and "value" fields, not a flag.
     */
    void dispatchToChannel(String callbackId, String state, boolean keepCallback);
}
