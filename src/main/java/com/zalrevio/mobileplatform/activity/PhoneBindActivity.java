/*
 * Shows the phone number bound to the current account and offers to change or remove it. The text
 * comes from the locally stored phone value. The change button opens CaploginPhoneActivity with
 * the bind captcha type, and the header's right icon toggles a popup with an unbind entry. When
 * the forced_protected flag is set, unbinding is refused with a notice; otherwise the screen asks
 * for confirmation and calls SettingV3HttpService.unBindPhone with mHandler. handleMessage acts on
 * the two result codes declared here: it updates stored state on success and shows an error prompt
 * on failure.
 */
package com.zalrevio.mobileplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.UserInfoUtil;
import com.zalrevio.mobileplatform.mine.RedDotUtil;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

/**
 * 手机绑定 的首页
 *
 * @ClassName:PhoneBindActivity
 */
public class PhoneBindActivity extends SoftBaseActivity {
    public static final int UNBIND_PHONE_SUCCESS = 369;
    public static final int UNBIND_PHONE_FAIL = 370;
    private TextView phone_bind_tip;
    private Button change_bind;
    private View popView;
    private PopupWindow dropMenu;


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case UNBIND_PHONE_SUCCESS:
                // Clears the locally stored protection flag and phone, then refreshes user info
                // and red-dot state. It then closes the screen rather than keep showing the
                // removed number.
                SpfUtil.setValue("protected", false);
                SpfUtil.setValue("phone", "");
                UserInfoUtil.updateUserInfo();
                RedDotUtil.getInstance().notifyUIChange();
                finish();
                break;
            case UNBIND_PHONE_FAIL:
                // A null response shows nothing; an empty message falls back to the generic
                // unbind-failure text.
                NewHttpUtil.BASE_RESPONSE response = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                if (response != null) {
                    if (!StringUtils.isNull(response.message)) {
                        showErrOnePrompt(response.message);
                    } else {
                        showErrOnePrompt(getString(R.string.phone_bind_unbind_fail));
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstantce) {
        setContentView(R.layout.activity_phone_bind);
        initView();
    }

    /**
     * 显示弹出框
     *
     * @param str
     */
    private void showErrOnePrompt(String str) {
        // A new dialog is created per call, since OneBtnPromptDialog cannot be shown again after
        // closing.
        final OneBtnPromptDialog mBtnPromptDialog = new OneBtnPromptDialog(this);
        mBtnPromptDialog.setPromptBtnText(R.string.ok);
        mBtnPromptDialog.setPromptBtnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnPromptDialog.closePromptDialog();
            }
        });
        mBtnPromptDialog.showPromptDialog(str);
    }

    private void initView() {
        initHeadView();

        phone_bind_tip = findViewById(R.id.phone_bind_tip);
        // Fills the tip with the stored phone, or an empty string when none is saved.
        phone_bind_tip.setText(getResources().getString(R.string.protect_phone_bind_tip, (String) SpfUtil.getValue("phone", "")));
        change_bind = findViewById(R.id.change_bind);
        ThemeUtils.getInstance().setButton(change_bind);

        change_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this screen's name as direction and Constant.CAPTCHA_BIND as type for the
                // opened activity to read.
                Intent intent = new Intent(PhoneBindActivity.this, CaploginPhoneActivity.class);
                intent.putExtra("direction", "PhoneBindActivity");
                intent.putExtra("type", Constant.CAPTCHA_BIND);
                startActivity(intent);
            }
        });
    }

    private void initHeadView() {
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.phone_bind_phone_bind);
        setRightTwoVisibility(View.VISIBLE);
        setRightTwoBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_menu));
        setRightTwoLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDropMenu();
            }
        });
    }

    private void toggleDropMenu() {
        // The popup view and window are built once and reused. The window is focusable, so it
        // takes key and touch input while open.
        if (null == popView)
            popView = LayoutInflater.from(this).inflate(R.layout.view_phone_bind_drop_menu, null);
        if (null == dropMenu)
            dropMenu = new PopupWindow(popView, DensityUtils.dip2px(230), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Background and outside touch are applied on each toggle, so a touch outside the popup
        // dismisses it.
        dropMenu.setBackgroundDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_contact_detail_drop_menu));
        dropMenu.setOutsideTouchable(true);

        // The unbind entry's text and listener are rebound each time the menu is about to open,
        // before the show below.
        if (!dropMenu.isShowing()) {
            TextView phone_bind_unbind = popView.findViewById(R.id.phone_bind_unbind);
            phone_bind_unbind.setText(R.string.phone_bind_unbind);
            phone_bind_unbind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu closes first, so the next prompt does not appear over it.
                    if (dropMenu != null && dropMenu.isShowing()) {
                        dropMenu.dismiss();
                    }
                    // When forced_protected is stored as true, unbinding is blocked and only a
                    // left-aligned notice is shown.
                    if ((boolean) SpfUtil.getValue("forced_protected", false)) {
                        final OneBtnPromptDialog mBtnPromptDialog = new OneBtnPromptDialog(PhoneBindActivity.this);
                        mBtnPromptDialog.setPromptBtnClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mBtnPromptDialog.closePromptDialog();
                            }
                        });
                        mBtnPromptDialog.showPromptDialog(R.string.forced_protect_tips, TwoBtnPromptDialog.ContentPosition.LEFT);
                    } else {
                        showTwoBtnUnBindPhonePrompt();
                    }
                }
            });
        }
        if (dropMenu.isShowing()) {
            dropMenu.dismiss();
        } else {
            // The x offset puts the popup's 230dp width flush with the screen's right edge.
            // Example: on a 1080px screen where 230dp is 690px, the popup starts 390px right of
            // the header's left edge. The small negative y lifts it by under 1dp.
            dropMenu.showAsDropDown(mHeadView, DensityUtils.screenWidth - DensityUtils.dip2px(230), DensityUtils.dip2px(-0.7f));
        }
    }

    /**
     * 显示弹出框
     */
    private void showTwoBtnUnBindPhonePrompt() {
        final TwoBtnPromptDialog mBtnPromptDialog = new TwoBtnPromptDialog(this);
        mBtnPromptDialog.setPromptLeftBtnText(R.string.cancel);
        mBtnPromptDialog.setPromptRightBtnText(R.string.ok);
        mBtnPromptDialog.setPromptLeftBtnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnPromptDialog.closePromptDialog();
            }
        });
        mBtnPromptDialog.setPromptRightBtnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the confirmation before the request. A false return from unBindPhone is
                // reported with the no-network toast.
                mBtnPromptDialog.closePromptDialog();
                if (!SettingV3HttpService.unBindPhone(PhoneBindActivity.this, mHandler)) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                }
            }
        });
        mBtnPromptDialog.showPromptDialog(R.string.phone_bind_unbind_prompt);
    }
}
