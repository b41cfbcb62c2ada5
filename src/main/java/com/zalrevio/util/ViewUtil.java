package com.zalrevio.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;

import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.util.DensityUtils;

public class ViewUtil {

    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Enlarges the touch area by 10dp on every side.
     */
    public static void enlargeClickRect(View view) {
        enlargeClickRect(view, 10, 10, 10, 10);
    }

    /**
     * Enlarges the touch area of view by the given dp on each side through a TouchDelegate on its
     * parent, once the view is laid out. A parent has one delegate, so the last view set wins.
     */
    public static void enlargeClickRect(final View view, final int left, final int top, final int right, final int bottom) {
        if (view == null || !(view.getParent() instanceof View)) {
            return;
        }
        final View parent = (View) view.getParent();
        parent.post(() -> {
            Rect rect = new Rect();
            view.getHitRect(rect);
            rect.left -= DensityUtils.dip2px(left);
            rect.top -= DensityUtils.dip2px(top);
            rect.right += DensityUtils.dip2px(right);
            rect.bottom += DensityUtils.dip2px(bottom);
            parent.setTouchDelegate(new TouchDelegate(rect, view));
        });
    }

    /**
     * Puts the text on the system clipboard.
     */
    public static void setClipText(String text) {
        Context context = MySoftCommonDataManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
        }
    }
}
