/*
 * Shows one switch for account protection and lets the user turn protection on or off. The
 * switch's look comes from the stored "protected" flag and "phone" value. A tap does one of three
 * things: shows a dialog, sends the user to phone binding, or calls the inherited setProtectStatus
 * with mHandler. Results come back through handleMessage as SET_PROTECT_SUCCESS or
 * SET_PROTECT_FAIL, which redraws the switch from storage and may show a toast. switchBtnOpen is
 * the shared state: refreshSwitchBtnBackground sets it and the click listener reads it to decide
 * which way a tap goes.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zalrevio.common.http.Constant;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.activity.CaploginPhoneActivity;
import com.zalrevio.mobileplatform.activity.OneBtnPromptDialog;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.activity.TwoBtnPromptDialog;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

public class AccountProtectActivity extends SoftBaseActivity {

    private ImageView switchBtn;
    /**
     * Holds what the switch currently shows. Only refreshSwitchBtnBackground sets it, and
     * initSwitchView calls that before attaching the listener, so a tap never sees a stale
     * default.
     */
    private boolean switchBtnOpen = false;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_account_protect);
        initView();
    }

    private void initView() {
        initHeadView();
        switchBtn = (ImageView) findViewById(R.id.switchBtn);
        // switchBtn must be assigned first, because initSwitchView draws on it and attaches its
        // click listener.
        initSwitchView();
    }

    private void initHeadView(){
        setLeftLayoutVisibility(View.VISIBLE);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText( R.string.mine_account_protect);
    }

    private void initSwitchView() {
        refreshSwitchBtnBackground();

        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch shown on: turning it off is blocked when "forced_protected" is true;
                // otherwise the user must confirm in a two-button dialog.
                if(switchBtnOpen){
                    if((boolean)SpfUtil.getValue("forced_protected",false)){
                        final OneBtnPromptDialog mBtnPromptDialog = new OneBtnPromptDialog(AccountProtectActivity.this);
                        mBtnPromptDialog.setPromptBtnClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mBtnPromptDialog.closePromptDialog();
                            }
                        });
                        // This notice only closes; no status change is sent.
                        mBtnPromptDialog.showPromptDialog(R.string.forced_protect_tips, TwoBtnPromptDialog.ContentPosition.LEFT);
                    }else {
                        final TwoBtnPromptDialog mBtnPromptDialog = new TwoBtnPromptDialog(AccountProtectActivity.this);
                        mBtnPromptDialog.setPromptLeftBtnClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mBtnPromptDialog.closePromptDialog();
                            }
                        });
                        mBtnPromptDialog.setPromptRightBtnClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mBtnPromptDialog.closePromptDialog();
                                // The value sent is the negation of the stored flag read at
                                // confirm time, not of switchBtnOpen; with "protected" true this
                                // sends false.
                                boolean protect = (boolean) SpfUtil.getValue("protected", false);
                                AccountProtectActivity.this.setProtectStatus(AccountProtectActivity.this, mHandler, !protect, 1);
                            }
                        });
                        mBtnPromptDialog.showPromptDialog(R.string.protect_close_tip, TwoBtnPromptDialog.ContentPosition.LEFT);
                    }
                }else {
                    // Switch shown off: with no stored phone, the user goes to the phone capture
                    // screen with type CAPTCHA_BIND and this class's simple name as "direction".
                    // With a phone stored, protection is requested on directly.
                    String phone = (String) SpfUtil.getValue("phone","");
                    if (TextUtils.isEmpty(phone)){
                        Intent intent = new Intent(AccountProtectActivity.this, CaploginPhoneActivity.class);
                        intent.putExtra("direction",AccountProtectActivity.class.getSimpleName());
                        intent.putExtra("type", Constant.CAPTCHA_BIND);
                        AccountProtectActivity.this.startActivity(intent);
                    } else {
                        AccountProtectActivity.this.setProtectStatus(AccountProtectActivity.this,mHandler, true,1);
                    }
                }
            }
        });
    }

    /**
     * The switch counts as on only when "protected" is true and a phone is stored. For example,
     * protected true with no stored phone (null or empty) draws the off icon and leaves
     * switchBtnOpen false, so a tap leads to phone binding.
     */
    private void refreshSwitchBtnBackground() {
        boolean protect = (boolean) SpfUtil.getValue("protected",false);
        String phone = (String) SpfUtil.getValue("phone","");
        if(protect){
            if(TextUtils.isEmpty(phone)){
                switchBtn.setBackgroundResource(R.drawable.ic_svg_switch_off);
                switchBtnOpen = false;
            } else {
                switchBtn.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                switchBtnOpen = true;
            }
        }else{
            switchBtn.setBackgroundResource(R.drawable.ic_svg_switch_off);
            switchBtnOpen = false;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // arg1 gates the toasts: they appear only when it is 1, which is the last argument every
        // setProtectStatus call in this class passes.
        int errCode = msg.arg1;
        switch (msg.what){
            // protect status updated
            case SET_PROTECT_SUCCESS:
                // The redraw and the toast below both read the same stored "protected" flag, so
                // the opened/closed message follows storage rather than the old switch state.
                refreshSwitchBtnBackground();
                boolean protect = (boolean) SpfUtil.getValue("protected",false);
                if (errCode == 1) {
                    if(protect){
                        ToastUtil.showToastDefault(this.getBaseContext(), R.string.protect_opened);
                    }else {
                        ToastUtil.showToastDefault(this.getBaseContext(), R.string.protect_closed);
                    }
                }

                break;
            // protect status update failed
            case SET_PROTECT_FAIL:
                // On failure the switch is not redrawn.
                if(errCode == 1){
                    ToastUtil.showToastDefault(this.getBaseContext(), R.string.protect_modify_status_fail);
                }
                break;
        }
    }
}
