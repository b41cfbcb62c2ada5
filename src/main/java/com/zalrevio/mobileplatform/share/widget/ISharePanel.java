/*
 * Contract for a share panel that lists menu items, can be dismissed, reports visibility and
 * accepts a title.
 */
package com.zalrevio.mobileplatform.share.widget;

import com.zalrevio.mobileplatform.share.util.ShareMenuItem;

import java.util.ArrayList;

public interface ISharePanel {
    void showPanel(ArrayList<ShareMenuItem> menuMap);

    void dismiss();

    boolean isShowing();

    void setTitle(String title);

    void setTitle(int stringResId);
}
