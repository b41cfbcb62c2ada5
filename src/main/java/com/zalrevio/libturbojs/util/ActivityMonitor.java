/*
 * Turns activity lifecycle callbacks into four app-level events for subclasses: enter when the
 * first tracked activity is created, exit when the last is destroyed, foreground when a tracked
 * activity resumes, and background once no tracked activity has stayed resumed for a second. Only
 * activities created while the monitor is registered go into the list, and only they are counted
 * on resume and pause. A delayed checker on the main looper debounces each drop to zero, so
 * switching between two activities does not report background.
 */
package com.zalrevio.libturbojs.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Activities created while this monitor is registered; resume and pause of any other activity
     * are ignored.
     */
    private final ArrayList<Activity> activities = new ArrayList<>();
    private boolean active = false;
    /**
     * Resumed minus paused tracked activities; zero means none is in front.
     */
    private int runningActivities = 0;
    /**
     * The pending background check, kept so that a later resume can withdraw it.
     */
    private InactivityChecker lastChecker;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activities.isEmpty()) {
            onEnterApp();
        }
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activities.contains(activity)) {
            runningActivities += 1;
            checkActivity();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activities.contains(activity)) {
            runningActivities -= 1;
            checkActivity();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        if (activities.isEmpty()) {
            onExitApp();
        }
    }

    private void cancelLastChecker() {
        if (lastChecker != null) {
            mainHandler.removeCallbacks(lastChecker);
            lastChecker.cancel();
            lastChecker = null;
        }
    }

    /**
     * Example: A pauses (count 1 to 0) and B resumes (0 to 1) within the second; the checker
     * posted at the drop is cancelled on the rise, so neither onBackground nor a second
     * onForeground fires.
     */
    private void checkActivity() {
        if (runningActivities == 0) {
            if (active) {
                cancelLastChecker();
                mainHandler.postDelayed((lastChecker = new InactivityChecker()), 1000);
            }
        } else if (runningActivities > 0) {
            if (!active) {
                active = true;
                onForeground();
            }
            cancelLastChecker();
        }
    }

    public abstract void onEnterApp();

    public abstract void onForeground();

    public abstract void onBackground();

    public abstract void onExitApp();

    private class InactivityChecker implements Runnable {
        /**
         * Checked in run, so a withdrawn checker has no effect even if it still runs.
         */
        private boolean isCanceled;

        void cancel() {
            this.isCanceled = true;
        }

        @Override
        public void run() {
            if (!isCanceled) {
                // The state is read again at run time rather than trusted from when the checker
                // was posted.
                if (runningActivities == 0 && active) {
                    active = false;
                    onBackground();
                }
            }
        }
    }
}
