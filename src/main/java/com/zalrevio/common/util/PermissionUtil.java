/*
 * Shows a two-button dialog telling the user that a permission is disabled, with the tip text
 * passed as a string resource. The Custom callbacks fill in the title, content and buttons and set
 * the dismiss rules, and then XPopup shows the dialog. The cancel button only closes it, and the
 * settings button opens this app's system details page. When cancelable is false, either button
 * also ends the process, and touching outside or pressing back cannot dismiss the dialog.
 */
package com.zalrevio.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.PopupInfo;
import com.zalrevio.common.R;
import com.zalrevio.common.TwoBtnXPopup;

public class PermissionUtil {

    /**
     * 权限被禁用提示
     *
     * @param context
     * @param tipResId
     * @param cancelable
     */
    public static void showPermissionTip(final Context context, final int tipResId, final boolean cancelable) {

        // Declared final so the button listeners below can dismiss this same popup.
        final TwoBtnXPopup twoBtnXPopup = new TwoBtnXPopup(context);

        twoBtnXPopup.setViewCustom(new TwoBtnXPopup.Custom() {

            @Override
            public void onView(TextView titleView, TextView contentView, Button leftBtn, Button rightBtn) {
                if (titleView != null) {
                    titleView.setText(context.getString(R.string.p_permission_grant));
                }

                if (contentView != null) {
                    contentView.setText(context.getString(tipResId));
                }

                if (leftBtn != null) {
                    leftBtn.setText(context.getString(R.string.p_cancel));
                    leftBtn.setOnClickListener(view -> {
                        twoBtnXPopup.dismiss();
                        if (!cancelable) {
                            // With cancelable false, declining ends the process at once, so the
                            // user cannot return to the app without granting the permission.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    });
                }

                if (rightBtn != null) {
                    rightBtn.setText(context.getString(R.string.p_to_setting));
                    rightBtn.setOnClickListener(view -> {
                        twoBtnXPopup.dismiss();

                        Intent mIntent = new Intent();
                        mIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // NEW_TASK is needed because context may not be an Activity.
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        mIntent.setData(uri);
                        context.startActivity(mIntent);

                        if (!cancelable) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }

                    });
                }
            }

            @Override
            public void onPopupInfo(PopupInfo popupInfo) {
                if (popupInfo != null) {
                    // Touch-outside and back-press dismissal follow the same flag, so a
                    // non-cancelable dialog can be closed only by its buttons.
                    popupInfo.isDismissOnTouchOutside = cancelable;
                    popupInfo.isDismissOnBackPressed = cancelable;
                }
            }
        });

        new XPopup.Builder(context)
                .asCustom(twoBtnXPopup)
                .show();

    }
}
