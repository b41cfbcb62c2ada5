package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Resource lookup by name in the app's package, for code shared by apps with different R classes.
 * A missing resource gives id 0.
 */
public class ResFinder {

    public static int resId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layoutId(Context context, String name) {
        return resId(context, "layout", name);
    }

    public static int mipmapId(Context context, String name) {
        return resId(context, "mipmap", name);
    }

    /**
     * The boolean resource of that name; false when there is none.
     */
    public static boolean bool(Context context, String name) {
        int id = resId(context, "bool", name);
        return id != 0 && context.getResources().getBoolean(id);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(Activity activity, String idName) {
        return (T) activity.findViewById(resId(activity, "id", idName));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(Context context, View parent, String idName) {
        return (T) parent.findViewById(resId(context, "id", idName));
    }
}
