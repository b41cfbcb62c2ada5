// Stands in for the customised EaseUI kit: user lookup through the app's provider, avatar and nick display.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;

public class EaseUserUtils {
    public interface UIInterface {
        void setUserAvatar(Context context, String username, ImageView imageView, int maxWidth);
    }

    private static UIInterface uiInterface;

    public static void setUiInterface(UIInterface ui) {
        uiInterface = ui;
    }

    public static EaseUser getUserInfo(String username) {
        EaseUI.EaseUserProfileProvider provider = EaseUI.getInstance().getUserProfileProvider();
        return provider == null ? null : provider.getUser(username);
    }

    public static void setUserAvatar(Context context, String username, ImageView imageView) {
        if (uiInterface != null) {
            uiInterface.setUserAvatar(context, username, imageView, imageView.getLayoutParams() == null ? 0 : imageView.getLayoutParams().width);
        } else {
            // Without a UIInterface, this stub ignores the user's avatar and paints a plain filled
            // circle, whereas stock EaseUI loads the profile's avatar or a default one.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor("#5EC9F6"));
            imageView.setImageDrawable(circle);
        }
    }

    public static void setUserNick(String username, TextView textView) {
        EaseUser user = getUserInfo(username);
        textView.setText(user != null && user.getNickname() != null && !user.getNickname().isEmpty() ? user.getNickname() : username);
    }
}
