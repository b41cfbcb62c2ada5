/*
 * Backs script timers with a main-thread Handler: four global functions schedule or cancel
 * one-shot and repeating callbacks by a timer id the script chooses. Each firing calls the script
 * function callback through the service with a one-element array holding the id. runnableMap
 * tracks live timers so that the clear functions and onDestroy can find and stop them.
 */
package com.zalrevio.libturbojs.service.module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.v8.V8;
import com.zalrevio.libturbojs.service.TurboService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

public class TimerModule extends BaseModule {
    /**
     * Timers fire on the main looper, not the executor thread, and reach the runtime only through
     * service.executeMethod.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each script timer id to its posted runnable; an entry's presence is what keeps an
     * interval alive.
     */
    private final Map<String, Runnable> runnableMap = new LinkedHashMap<>();

    public TimerModule(TurboService service, String runtimeId) {
        super(service, runtimeId);
    }

    @Override
    public void onCreate(Context context, V8 runtime) {
        runtime.registerJavaMethod((receiver, parameters) -> {
            // The delay is in milliseconds as postDelayed takes it, and a negative value is
            // treated as zero.
            setTimeout(parameters.getString(0), parameters.getInteger(1));
        }, "__native__setTimeout");
        runtime.registerJavaMethod((receiver, parameters) -> {
            clearTimeout(parameters.getString(0));
        }, "__native__clearTimeout");
        runtime.registerJavaMethod((receiver, parameters) -> {
            setInterval(parameters.getString(0), parameters.getInteger(1));
        }, "__native__setInterval");
        runtime.registerJavaMethod((receiver, parameters) -> {
            clearInterval(parameters.getString(0));
        }, "__native__clearInterval");
    }

    @Override
    public void onDestroy(Context context, V8 runtime) {
        runnableMap.clear();
        // A null token removes every pending runnable on this Handler, and only this module posts
        // to it.
        handler.removeCallbacksAndMessages(null);
    }

    private void setTimeout(String timerId, int delayed) {
        Runnable runnable = () -> {
            service.executeMethod(runtimeId, "callback", new JSONArray().put(timerId));
            // The entry is removed after the callback, so a fired timeout no longer counts as
            // live.
            runnableMap.remove(timerId);
        };
        handler.postDelayed(runnable, delayed);
        runnableMap.put(timerId, runnable);
    }

    private void clearTimeout(String timerId) {
        Runnable runnable = runnableMap.remove(timerId);
        if (null != runnable) {
            handler.removeCallbacks(runnable);
        }
    }

    private void setInterval(String timerId, int delayed) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick checks the map first, so clearInterval or onDestroy stops the chain
                // even if a tick was already queued; otherwise it reposts itself with the same
                // delay.
                if (runnableMap.containsKey(timerId)) {
                    service.executeMethod(runtimeId, "callback", new JSONArray().put(timerId));
                    handler.postDelayed(this, delayed);
                }
            }
        };
        handler.postDelayed(runnable, delayed);
        runnableMap.put(timerId, runnable);
    }

    private void clearInterval(String timerId) {
        // Identical to clearTimeout, since both timer kinds share runnableMap, so either clear
        // function stops either kind.
        Runnable runnable = runnableMap.remove(timerId);
        if (null != runnable) {
            handler.removeCallbacks(runnable);
        }
    }
}
