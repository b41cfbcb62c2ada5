package com.zalrevio.bindview.finder;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Looks up resources and views by name in an Activity or a View source.
 */
public class Finder {

    public Context getContext(Object source) {
        return source instanceof View ? ((View) source).getContext() : (Context) source;
    }

    public int resourceId(Object source, String name, String type) {
        Context context = getContext(source);
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The view with id name; throws when the id or the view is missing.
     */
    public View findView(Object source, String idName) {
        int id = resourceId(source, idName, "id");
        View view = source instanceof View ? ((View) source).findViewById(id) : ((Activity) source).findViewById(id);
        if (view == null) {
            throw new IllegalStateException("View '" + idName + "' not found in " + source.getClass().getName());
        }
        return view;
    }
}
