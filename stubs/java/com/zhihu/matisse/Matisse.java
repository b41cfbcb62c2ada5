// Stand-in for Matisse: from(activity).choose(types)...forResult(code) opens ui.MatisseActivity, a MediaStore picker;
// its result intent holds the chosen Uris under EXTRA_RESULT_SELECTION and their paths under EXTRA_RESULT_SELECTION_PATH.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.ArrayList;
import java.util.Set;

public final class Matisse {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    static ImageEngine imageEngine;
    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(mimeTypes);
    }

    public static ImageEngine getImageEngine() {
        return imageEngine;
    }

    public final class SelectionCreator {
        private final Intent intent = new Intent(activity, MatisseActivity.class);

        SelectionCreator(Set<MimeType> mimeTypes) {
            ArrayList<String> types = new ArrayList<>();
            for (MimeType t : mimeTypes) types.add(t.toString());
            intent.putStringArrayListExtra(MatisseActivity.EXTRA_MIME_TYPES, types);
        }

        public SelectionCreator countable(boolean countable) {
            intent.putExtra(MatisseActivity.EXTRA_COUNTABLE, countable);
            return this;
        }

        /**
         * Unlike Matisse, which throws IllegalArgumentException for a span count or maxSelectable
         * below 1 or a thumbnail scale outside (0, 1], these setters store any value.
         */
        public SelectionCreator spanCount(int spanCount) {
            intent.putExtra(MatisseActivity.EXTRA_SPAN_COUNT, spanCount);
            return this;
        }

        public SelectionCreator maxSelectable(int maxSelectable) {
            intent.putExtra(MatisseActivity.EXTRA_MAX_SELECTABLE, maxSelectable);
            return this;
        }

        public SelectionCreator thumbnailScale(float scale) {
            intent.putExtra(MatisseActivity.EXTRA_THUMBNAIL_SCALE, scale);
            return this;
        }

        public SelectionCreator imageEngine(ImageEngine engine) {
            imageEngine = engine;
            return this;
        }

        public void forResult(int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
