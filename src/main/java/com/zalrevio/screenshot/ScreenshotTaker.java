/*
 * Captures what the app shows into one bitmap the size of the activity's decor view. It reads the
 * window root views from WindowManagerGlobal by reflection and keeps those of this activity. It
 * draws them in list order at their positions, darkening beneath any window that dims what is
 * behind it. Views passed in are hidden during the capture and restored afterwards. If reflection
 * fails or finds nothing, only the decor view is drawn.
 */
package com.zalrevio.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Screenshot of everything the app shows on screen: the activity window plus its dialogs and
 * popups, each root view drawn at its screen position over the activity's decor view.
 */
public class ScreenshotTaker {

    /**
     * @param ignoreViews views hidden while drawing (may be null)
     */
    public static Bitmap getScreenshotBitmap(Activity activity, View[] ignoreViews) {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a view not yet laid out still gets a 1x1
        // bitmap.
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        List<Integer> visibilities = new ArrayList<>();
        if (ignoreViews != null) {
            for (View view : ignoreViews) {
                visibilities.add(view.getVisibility());
                // INVISIBLE hides the view but keeps its space, so the drawn layout does not
                // shift.
                view.setVisibility(View.INVISIBLE);
            }
        }
        List<RootViewInfo> roots = getRootViews(activity);
        if (roots.isEmpty()) {
            decor.draw(canvas);
        }
        for (RootViewInfo info : roots) {
            if ((info.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // Darkens everything drawn so far, as beneath a dimming dialog: a dimAmount of 0.6
                // gives alpha 153.
                canvas.drawARGB((int) (255 * info.getLayoutParams().dimAmount), 0, 0, 0);
            }
            canvas.save();
            canvas.translate(info.getLeft(), info.getTop());
            info.getView().draw(canvas);
            canvas.restore();
        }
        if (ignoreViews != null) {
            for (int i = 0; i < ignoreViews.length; i++) {
                ignoreViews[i].setVisibility(visibilities.get(i));
            }
        }
        return bitmap;
    }

    /**
     * The visible root views of this activity's windows from WindowManagerGlobal, bottom first.
     */
    @SuppressWarnings("unchecked")
    private static List<RootViewInfo> getRootViews(Activity activity) {
        List<RootViewInfo> result = new ArrayList<>();
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Field paramsField = globalClass.getDeclaredField("mParams");
            paramsField.setAccessible(true);
            // The lists are copied so windows added or removed meanwhile do not disturb the loop;
            // mViews and mParams are read as parallel lists matched by index.
            List<View> views = new ArrayList<>((List<View>) viewsField.get(global));
            List<WindowManager.LayoutParams> params = new ArrayList<>((List<WindowManager.LayoutParams>) paramsField.get(global));
            for (int i = 0; i < views.size() && i < params.size(); i++) {
                View view = views.get(i);
                if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                        && view.getWindowToken() != null && belongsTo(activity, view)) {
                    result.add(new RootViewInfo(view, params.get(i)));
                }
            }
        } catch (Exception e) {
            // Any reflection failure yields an empty list, which makes the caller draw the decor
            // view alone.
            result.clear();
        }
        return result;
    }

    private static boolean belongsTo(Activity activity, View view) {
        View decor = activity.getWindow().getDecorView();
        // Windows sharing the decor view's application window token pass, so dialogs and popups of
        // this activity are kept and windows of other activities are not.
        return view == decor || view.getApplicationWindowToken() == decor.getApplicationWindowToken();
    }
}
