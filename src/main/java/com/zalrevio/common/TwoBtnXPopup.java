/*
 * Centered popup that shows the own1_two_btn_popup layout. setViewCustom must be called before the
 * popup's onCreate runs. onCreate first gives the Custom the popupInfo and then the title, content
 * and two button views, so the caller fills in texts and handlers only after the views exist.
 */
package com.zalrevio.common;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.core.PopupInfo;
import com.zalrevio.weizhushou.R;

/**
 * Centered popup with a title, a content text and two buttons; the caller fills them in through
 * Custom once the views exist.
 */
public class TwoBtnXPopup extends CenterPopupView {

    public static abstract class Custom {
        public abstract void onView(TextView titleView, TextView contentView, Button leftBtn, Button rightBtn);

        /**
         * Optional hook that does nothing by default; it runs before onView.
         */
        public void onPopupInfo(PopupInfo popupInfo) {
        }
    }

    private Custom custom;

    public TwoBtnXPopup(Context context) {
        super(context);
    }

    public void setViewCustom(Custom custom) {
        this.custom = custom;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.own1_two_btn_popup;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Without a Custom, the views are left as the layout defines them.
        if (custom != null) {
            custom.onPopupInfo(popupInfo);
            custom.onView(findViewById(R.id.title), findViewById(R.id.content),
                    findViewById(R.id.btnLeft), findViewById(R.id.btnRight));
        }
    }
}
