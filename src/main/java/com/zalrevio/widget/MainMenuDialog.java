/*
 * Shows a dimmed popup menu at an anchor view with scan, discussion and quick-entry items, each of
 * which dismisses the popup before acting. Scan asks for the camera permission at tap time, then
 * opens ScanActivity and records an analytics event, or shows a permission tip. Discussion drives
 * the CHHelper contact chooser through release, init and jump, using the chParam built in the
 * constructor and the chListener field. The listener then either opens the picked discussion's
 * conversation or, on finish, starts creating a discussion.
 */
package com.zalrevio.widget;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalrevio.app.zxing.ScanActivity;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.analysis.AnalysisUtil;
import com.zalrevio.mobileplatform.contact.entity.CHListener;
import com.zalrevio.mobileplatform.contact.entity.CHParam;
import com.zalrevio.mobileplatform.contact.entity.CH_TYPE;
import com.zalrevio.mobileplatform.contact.entity.ItemType;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.contact.entity.TypeContact;
import com.zalrevio.mobileplatform.im.activity.DiscussTypeActivity;
import com.zalrevio.mobileplatform.im.entity.DiscussGroupInfo;
import com.zalrevio.mobileplatform.im.util.ImHelper;
import com.zalrevio.mobileplatform.quick.activity.QuickEntryActivity;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.popwindow.EasyPopup;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.apache.cordova.MContact.CHHelper;

public class MainMenuDialog {
    private FragmentActivity fragmentActivity;
    private CHParam chParam;

    public MainMenuDialog(FragmentActivity activity) {
        this.fragmentActivity = activity;
        // Built once per MainMenuDialog with the APP_CREATE_DISCUSS type, and passed again to
        // CHHelper.init on every discussion tap.
        chParam = CHHelper.createCHParam(CH_TYPE.APP_CREATE_DISCUSS);
    }

    public void showDialog(View anchor) {
        EasyPopup easyPop = EasyPopup.create()
                .setContentView(fragmentActivity, R.layout.view_main_more_menu)
                //是否允许点击PopupWindow之外的地方消失
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimColor(Color.parseColor("#26000000"))
                .setOnViewListener((view, popup) -> {
                    TextView discussionView = view.findViewById(R.id.menu_discussion);
                    discussionView.setCompoundDrawables(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_send_msg, 18, 15), null, null, null);
                    // Only the entry's visibility depends on this check; its click listener below
                    // is still attached, but a GONE view cannot be tapped.
                    if (!ImHelper.checkApiAvailable()) {
                        discussionView.setVisibility(View.GONE);
                    }
                    TextView scanView = view.findViewById(R.id.menu_scan);
                    scanView.setCompoundDrawables(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_scanning, 18, 18), null, null, null);
                    scanView.setOnClickListener(v1 -> {
                        popup.dismiss();
                        RxPermissions rxPermissions = new RxPermissions(fragmentActivity);
                        // The result arrives asynchronously after the popup is gone. When granted,
                        // the scanner starts and the count event is logged. When denied, the tip
                        // is shown only for a SoftBaseActivity host; other hosts get no feedback.
                        rxPermissions.request(Manifest.permission.CAMERA).subscribe(granted -> {
                            if (granted) {
                                fragmentActivity.startActivity(
                                        new Intent(fragmentActivity, ScanActivity.class));
                                AnalysisUtil.eventTriggered("20000_04_02", AnalysisUtil.EventType.EVENT_TYPE_COUNT);
                            } else {
                                if (fragmentActivity instanceof SoftBaseActivity) {
                                    PermissionUtil.showPermissionTip(fragmentActivity, R.string.p_camera, true);
                                }
                            }
                        });
                    });
                    discussionView.setOnClickListener(v1 -> {
                        popup.dismiss();
                        // Release, then init, then jump: this rebinds the chooser to this
                        // activity, param and listener before it opens, so each tap starts from a
                        // fresh init.
                        CHHelper.releaseSource();
                        CHHelper.init(fragmentActivity, chParam, chListener);
                        CHHelper.jumpToChoose();
                    });
                    TextView oftenView = view.findViewById(R.id.menu_often);
                    oftenView.setCompoundDrawables(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_favorites_uncheck, 18, 16), null, null, null);
                    oftenView.setOnClickListener(v1 -> {
                        popup.dismiss();
                        fragmentActivity.startActivity(new Intent(fragmentActivity, QuickEntryActivity.class));
                    });
                })
                .apply();
        easyPop.showAtAnchorView(anchor, 2, 0);
    }

    /**
     * Only onSelect and onFinish do work. onSelect handles a selection itself only for a
     * discussion contact; onCancel is empty.
     */
    private CHListener chListener = new CHListener() {
        @Override
        public boolean onSelect(TypeContact contact) {
            if (contact instanceof SubContact) {
                SubContact typeContact = (SubContact) contact;
                // Only a SubContact whose contact type equals ItemType.DISCUSS.value() is handled
                // here and returns true. Every other contact falls through to return false.
                if (typeContact.getContactType() == ItemType.DISCUSS.value()) {
                    CHHelper.goBack();
                    // The conversation is started from CHHelper.getBackActivity(), read after
                    // goBack(). The chooser source is released only after that call.
                    ImHelper.startConversationActivity(CHHelper.getBackActivity(), typeContact.getImUserId(), typeContact.getName(), 2);
                    CHHelper.releaseSource();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFinish() {
            // If ImHelper.enableDiscussionType() is true, the user first picks a discussion type
            // in DiscussTypeActivity. Otherwise a discussion is created at once from an empty
            // DiscussGroupInfo.
            if (ImHelper.enableDiscussionType()) {
                fragmentActivity.startActivity(new Intent(fragmentActivity, DiscussTypeActivity.class));
            } else {
                DiscussGroupInfo groupInfo = new DiscussGroupInfo();
                // Needs the host activity to be a SoftBaseActivity; any other FragmentActivity
                // makes this cast throw ClassCastException.
                ImHelper.createDiscuss((SoftBaseActivity) fragmentActivity, groupInfo);
            }
        }
    };
}
