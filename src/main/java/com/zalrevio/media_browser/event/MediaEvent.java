/*
 * Wraps an int code and optional payload as an event on the default EventBus, and builds small
 * JSON error objects.
 */
package com.zalrevio.media_browser.event;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media browser event on the default EventBus: code says what happened, obj carries its data.
 */
public class MediaEvent {
    public final int code;
    public final Object obj;

    public MediaEvent(int code, Object obj) {
        this.code = code;
        this.obj = obj;
    }

    public static void post(int code) {
        // Sends the event with a null payload.
        post(code, null);
    }

    public static void post(int code, Object obj) {
        EventBus.getDefault().post(new MediaEvent(code, obj));
    }

    public static JSONObject errorJSON(int code, String message) {
        JSONObject json = new JSONObject();
        // Neither put can fail with these arguments, so the exception is ignored. A null message
        // leaves its key out.
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
