// Stand-in for hjq Toast's IToastStyle: how the shared toast looks.
package com.hjq.toast;

public interface IToastStyle {
    int getGravity();

    int getYOffset();

    int getBackgroundColor();

    int getTextColor();

    float getTextSize();

    int getCornerRadius();

    int getPadding();
}
