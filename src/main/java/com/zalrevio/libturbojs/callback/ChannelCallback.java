/*
 * Lets app code handle actions that arrive over the channel and answer them. onExecute gets the
 * action, its JSON arguments and a Callback. The Callback's success or error wraps the value as
 * JSON {"state": true/false, "value": value} and passes it, with the callback id and the keep
 * flag, to the service's dispatchToChannel.
 */
package com.zalrevio.libturbojs.callback;

import com.zalrevio.libturbojs.ITurboService;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ChannelCallback {
    public static class Callback {
        private final ITurboService turboService;
        private final String callbackId;
        private boolean keepCallback = false;

        public Callback(ITurboService turboService, String callbackId) {
            this.turboService = turboService;
            this.callbackId = callbackId;
        }

        /**
         * Returns this so calls can be chained, e.g. callback.keep(true).success(progress) to
         * signal that more answers will follow.
         */
        public Callback keep(boolean keep) {
            keepCallback = keep;
            return this;
        }

        public void dispatch(boolean state, Object value) {
            try {
                JSONObject json = new JSONObject();
                json.put("state", state);
                json.put("value", value);
                turboService.dispatchToChannel(callbackId, json.toString(), keepCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void success(Object value) {
            dispatch(true, value);
        }

        public void error(Object value) {
            dispatch(false, value);
        }
    }

    public abstract void onExecute(String action, JSONArray data, Callback callback);
}
