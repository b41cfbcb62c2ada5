package com.zalrevio.common.util;

import android.app.Activity;

import java.util.Stack;

/**
 * Stack of the app's open activities (pushed in onCreate, popped in onDestroy of SoftBaseActivity).
 */
public class MyActivityManager {

    private static final MyActivityManager instance = new MyActivityManager();

    private final Stack<Activity> activities = new Stack<>();

    public static MyActivityManager getActivityManager() {
        return instance;
    }

    public Stack<Activity> getActivities() {
        return activities;
    }

    public void pushActivity(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.push(activity);
        }
    }

    /**
     * Removes the activity from the stack; it does not finish it.
     */
    public void popActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
        }
    }

    /**
     * The most recently pushed activity still on the stack, or null.
     */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.lastElement();
    }

    public void finishAllActivitys() {
        while (!activities.isEmpty()) {
            Activity activity = activities.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
