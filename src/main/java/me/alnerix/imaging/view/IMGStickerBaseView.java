package me.alnerix.imaging.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layer placed over the image. Subclasses supply the content view, which fills the layer.
 */
public abstract class IMGStickerBaseView extends FrameLayout {

    private boolean isShowing;

    public IMGStickerBaseView(Context context) {
        super(context);
        addView(onCreateContentView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public abstract View onCreateContentView(Context context);

    /**
     * Makes the layer visible; true when it was not showing before.
     */
    public boolean show() {
        boolean changed = !isShowing || getVisibility() != VISIBLE;
        isShowing = true;
        setVisibility(VISIBLE);
        return changed;
    }
}
