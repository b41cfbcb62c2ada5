/*
 * Wraps a PopupWindow around an inflated layout through a builder chain. apply() creates the
 * window from the options set so far, so it must come after setContentView and before either show
 * call. The popup shows at a window location or at an offset from an anchor, computed from the
 * content's measured size. With dimming on and an Activity context, a colour drawable goes on the
 * root view's overlay before showing. The dismiss listener installed by apply() removes it.
 */
package com.zalrevio.widget.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.widget.PopupWindow;

/**
 * PopupWindow built from a layout: setContentView, options, setOnViewListener, apply(), then
 * showAtAnchorView or showAtLocation. With background dim on, the host window is covered by the
 * dim colour while the popup shows.
 */
public class EasyPopup {

    public interface OnViewListener {
        void initViews(View view, EasyPopup popup);
    }

    // showAtAnchorView yGravity / xGravity
    public static final int CENTER = 0;
    public static final int ABOVE = 1;
    public static final int BELOW = 2;
    public static final int ALIGN_TOP = 3;
    public static final int ALIGN_BOTTOM = 4;
    /**
     * Horizontal constants reuse the vertical numbers, so LEFT equals ABOVE. The argument's
     * position alone decides which meaning applies.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ALIGN_LEFT = 3;
    public static final int ALIGN_RIGHT = 4;

    private PopupWindow popupWindow;
    private Context context;
    private View contentView;
    private boolean focusAndOutsideEnable = true;
    private boolean backgroundDimEnable = false;
    /**
     * The alpha byte 0xB3 (179 of 255) makes the default black about 70% opaque.
     */
    private int dimColor = Color.parseColor("#B3000000");
    private OnViewListener onViewListener;
    private PopupWindow.OnDismissListener onDismissListener;
    private ViewGroup dimParent;
    private ColorDrawable dimDrawable;

    public static EasyPopup create() {
        return new EasyPopup();
    }

    public EasyPopup setContentView(Context context, int layoutId) {
        this.context = context;
        // The layout is inflated without a parent, so the layout_ attributes on its root are not
        // applied.
        this.contentView = LayoutInflater.from(context).inflate(layoutId, null);
        return this;
    }

    public EasyPopup setFocusAndOutsideEnable(boolean enable) {
        this.focusAndOutsideEnable = enable;
        return this;
    }

    public EasyPopup setBackgroundDimEnable(boolean enable) {
        this.backgroundDimEnable = enable;
        return this;
    }

    public EasyPopup setDimColor(int color) {
        this.dimColor = color;
        return this;
    }

    public EasyPopup setOnViewListener(OnViewListener listener) {
        this.onViewListener = listener;
        return this;
    }

    public EasyPopup setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    /**
     * Focus and outside-touch options are fixed here. The dismiss listener and dim settings are
     * read later, at dismiss and show time, so changes to them still take effect after this call.
     */
    public EasyPopup apply() {
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(focusAndOutsideEnable);
        popupWindow.setOutsideTouchable(focusAndOutsideEnable);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(() -> {
            clearDim();
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        });
        if (onViewListener != null) {
            // initViews runs after the window exists, so the listener can keep the popup and call
            // dismiss on it.
            onViewListener.initViews(contentView, this);
        }
        return this;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        applyDim();
        // Needs apply() first, since popupWindow is created there.
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Places the popup relative to anchor, e.g. (anchor, BELOW, CENTER) centres it under anchor.
     */
    public void showAtAnchorView(View anchor, int yGravity, int xGravity) {
        // Measured without limits because the content is not laid out yet. The sizes drive the
        // offsets below.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        int x = 0;
        int y = 0;
        switch (yGravity) {
            case ABOVE:
                // showAsDropDown offsets count from the anchor's bottom-left corner. With a 100px
                // anchor and a 200px popup, ABOVE gives -300.
                y = -anchor.getHeight() - height;
                break;
            case ALIGN_TOP:
                y = -anchor.getHeight();
                break;
            case ALIGN_BOTTOM:
                y = -height;
                break;
            case CENTER:
                // With the same sizes, -50 - 100 = -150 puts the popup's middle on the anchor's
                // middle.
                y = -anchor.getHeight() / 2 - height / 2;
                break;
            // Any other value leaves y at 0, directly under the anchor.
            default: // BELOW
                break;
        }
        switch (xGravity) {
            case LEFT:
                x = -width;
                break;
            case RIGHT:
                x = anchor.getWidth();
                break;
            case ALIGN_RIGHT:
                x = anchor.getWidth() - width;
                break;
            case CENTER:
                x = (anchor.getWidth() - width) / 2;
                break;
            // Any other value keeps the left edges aligned.
            default: // ALIGN_LEFT
                break;
        }
        applyDim();
        popupWindow.showAsDropDown(anchor, x, y, Gravity.NO_GRAVITY);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void applyDim() {
        // Any context that is not an Activity gets no dim and no error.
        if (!backgroundDimEnable || !(context instanceof Activity)) {
            return;
        }
        // Removes the dim left by an earlier show, so repeated shows do not stack drawables.
        clearDim();
        dimParent = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
        dimDrawable = new ColorDrawable(dimColor);
        // The bounds are fixed at the root view's size when shown and do not follow later resizes.
        dimDrawable.setBounds(0, 0, dimParent.getWidth(), dimParent.getHeight());
        ViewGroupOverlay overlay = dimParent.getOverlay();
        overlay.add(dimDrawable);
    }

    private void clearDim() {
        if (dimParent != null && dimDrawable != null) {
            dimParent.getOverlay().remove(dimDrawable);
        }
        dimParent = null;
        dimDrawable = null;
    }
}
