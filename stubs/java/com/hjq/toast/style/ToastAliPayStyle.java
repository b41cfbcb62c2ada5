// Stand-in for hjq Toast's ToastAliPayStyle: dark grey rounded box, white text, centred.
package com.hjq.toast.style;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

import com.hjq.toast.IToastStyle;

public class ToastAliPayStyle implements IToastStyle {
    private final Context context;

    public ToastAliPayStyle(Context context) {
        this.context = context;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public int getYOffset() {
        return 0;
    }

    @Override
    public int getBackgroundColor() {
        return 0xEA4A4A4A;
    }

    @Override
    public int getTextColor() {
        return 0xEEFFFFFF;
    }

    @Override
    public float getTextSize() {
        return 16;
    }

    @Override
    public int getCornerRadius() {
        return dp(10);
    }

    @Override
    public int getPadding() {
        return dp(16);
    }
}
