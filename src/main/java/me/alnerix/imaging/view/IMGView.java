package me.alnerix.imaging.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container of the image being annotated and of its sticker views.
 */
public class IMGView extends FrameLayout {

    /**
     * Told when a touch gesture on a shape layer starts and when it ends.
     */
    public interface OnTouchDelegate {
        void onBegin();

        void onDone();
    }

    public IMGView(Context context) {
        super(context);
    }

    public IMGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
