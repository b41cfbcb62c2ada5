/*
 * Shows a full-width dialog anchored to the bottom of the screen that lists share menu items.
 * Tapping an item closes the dialog and then runs that item's handler on the share content given
 * to the constructor. Each showPanel call builds a new dialog and replaces any dialog already
 * showing. Until showPanel has built the views once, setTitle, dismiss and show do nothing and
 * isShowing returns false; this state is tracked by isInitView.
 */
package com.zalrevio.mobileplatform.share.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.com.fidolibrary.R;

import com.zalrevio.mobileplatform.share.util.ShareMenuItem;
import com.zalrevio.mobileplatform.share.util.ShareUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.widget.MultiRowHorizontalList;

import java.util.ArrayList;

public class SharePanel implements ISharePanel {
    private Context context;
    private LayoutInflater inflater;

    private TextView title, cancel;
    private MultiRowHorizontalList share_menus;
    private AlertDialog mDialog;
    /**
     * Becomes true only after initViewAndShow has found every view, and is never set back to
     * false, so title is non-null whenever it is read.
     */
    private boolean isInitView = false;

    private ShareUtil.ShareContent shareContent;

    public SharePanel(Context context, ShareUtil.ShareContent content) {
        this.context = context;
        if (context != null) {
            inflater = LayoutInflater.from(context);
        }
        shareContent = content;
    }

    /**
     * The dialog is shown before its window is sized and given content, so the panel layout
     * replaces the AlertDialog's own content.
     */
    private void initViewAndShow(ArrayList<ShareMenuItem> items) {
        if (context == null)
            return;

        // Closes a dialog that is already visible so that repeated showPanel calls never stack two
        // panels.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new AlertDialog.Builder(context, R.style.MyDialogStyle)
                .create();
        mDialog.show();
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);
        window.setContentView(com.zalrevio.weizhushou.R.layout.view_share_panel);

        title = mDialog.findViewById(androidx.media.R.id.title);
        share_menus = mDialog.findViewById(com.zalrevio.weizhushou.R.id.share_menus);
        share_menus.setShareMenuItems(items);
        share_menus.setOnItemClickListener(new MultiRowHorizontalList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The panel closes before the handler runs. The emptiness check, bounds check and
                // null check skip any position or item that has no handler.
                dismiss();
                if (!ListUtil.isEmpty(share_menus.getShareMenuItems())
                        && ListUtil.isNotOutOfBounds(share_menus.getShareMenuItems(), position)
                        && share_menus.getShareMenuItems().get(position).mShareHandler != null) {
                    share_menus.getShareMenuItems().get(position).mShareHandler.doAction(shareContent);
                }
            }
        });

        cancel = mDialog.findViewById(com.dravanix.yunwuguan.R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // If any earlier step throws, the exception is caught in showPanel and this flag keeps its
        // previous value.
        isInitView = true;
    }

    private boolean isUiInitOK() {
        return isInitView;
    }

    @Override
    public void showPanel(ArrayList<ShareMenuItem> list) {
        // A null list becomes an empty one, so the panel still opens with no menu items.
        if (list == null) {
            list = new ArrayList<>();
        }

        try {
            initViewAndShow(list);
        } catch (Exception e) {
        }
    }

    @Override
    public void setTitle(String text) {
        if (isUiInitOK()) {
            title.setText(text);
        }
    }

    @Override
    public void setTitle(int id) {
        if (isUiInitOK()) {
            title.setText(id);
        }
    }

    @Override
    public void dismiss() {
        if (isUiInitOK()) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                // Dropping the reference means a later show() finds no dialog, and the panel has
                // to be rebuilt with showPanel.
                mDialog = null;
            }
        }
    }

    public void show() {
        if (isUiInitOK()) {
            // Only re-shows a dialog that still exists and is hidden.
            if (mDialog != null && !mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    @Override
    public boolean isShowing() {
        if (isUiInitOK()) {
            if (mDialog != null) {
                return mDialog.isShowing();
            }
        }
        return false;
    }
}
