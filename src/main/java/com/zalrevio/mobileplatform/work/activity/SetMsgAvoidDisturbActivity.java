/*
 * Lets the user toggle do-not-disturb for one app's messages. The app identity and starting mode
 * come from the launching intent. The screen then shows the app icon, name and a switch, and
 * fetches the current setting from the server. A tap flips the mode locally at once, disables the
 * switch and sends a set request. Replies reach handleMessage through mHandler, which re-enables
 * the switch and starts polling on success, or flips the mode back on failure; a fetched setting
 * is applied only while no set request is pending.
 */
package com.zalrevio.mobileplatform.work.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.enums.AvoidDisturbMode;
import com.zalrevio.mobileplatform.service.PollingUtils;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.work.http.MsgV3HttpService;
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

public class SetMsgAvoidDisturbActivity extends SoftBaseActivity {


    /**
     * Values of Message.what that handleMessage dispatches on for the set and get config requests
     * sent with mHandler, so each must stay distinct.
     */
    public static final int SET_APP_CONFIG_SUCCESS = 257;
    public static final int SET_APP_CONFIG_FAIL = 258;
    public static final int GET_APP_CONFIG_SUCCESS = 259;
    public static final int GET_APP_CONFIG_FAIL = 260;

    private RoundedImageView appIcon;
    private TextView appName;
    private ImageView switchBtn;

    private String tenantId = "";
    private String appNameStr = "";
    private String appCodeStr = "";
    private String appLogoUrlStr = "";
    /**
     * Used when there is no intent or no extra; changeAvoidDisturbValue treats it like any non-ON
     * value, so the first tap turns it ON.
     */
    private int avoidDisturb = AvoidDisturbMode.EXCEPTION.value();

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set_msg_avoid_disturb);
        // initData must run before initView, which renders the fields it fills, and getAppConfig
        // runs last because its reply updates switchBtn.
        initData();
        initView();
        getAppConfig();

    }

    private void getAppConfig() {
        // A false return shows the no-network toast, and the switch keeps the intent-supplied
        // mode.
        if (!MsgV3HttpService.getAppConfig(this, mHandler, tenantId, appCodeStr)) {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            tenantId = StringUtils.getNoneNullString(intent.getStringExtra("tenantId"));
            appNameStr = StringUtils.getNoneNullString(intent.getStringExtra("appName"));
            appCodeStr = StringUtils.getNoneNullString(intent.getStringExtra("appCode"));
            appLogoUrlStr = StringUtils.getNoneNullString(intent.getStringExtra("appLogoUrl"));
            avoidDisturb = intent.getIntExtra("avoidDisturb", AvoidDisturbMode.EXCEPTION.value());
        }
    }

    private void initView() {
        initHeadView();
        setDividerVisibility(View.VISIBLE);
        appIcon = (RoundedImageView) findViewById(R.id.appIcon);
        appName = (TextView) findViewById(R.id.appName);
        switchBtn = (ImageView) findViewById(R.id.switchBtn);
        DisplayImageView(R.drawable.img_placeholder_6, R.drawable.img_placeholder_6, appIcon, appLogoUrlStr, false);
        appName.setText(appNameStr);
        refreshSwitchBtn();
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAvoidDisturb();
            }
        });
    }

    private void setAvoidDisturb() {
        // The network is checked before anything changes, so an offline tap leaves the mode and
        // switch as they were.
        if (NewHttpUtil.getInstance().getNetStatus() != NetWorkUtil.NetType.noneNet) {
            changeAvoidDisturbValue();
            refreshSwitchBtn();
            // This must follow refreshSwitchBtn, which re-enables the switch; the disabled state
            // marks a pending set request and blocks further taps until a reply arrives.
            switchBtn.setEnabled(false);
            MsgV3HttpService.setAppConfig(this, mHandler, tenantId, appCodeStr, avoidDisturb);
        } else {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    /**
     * Any value other than ON becomes ON, so ON gives OFF, OFF gives ON and EXCEPTION gives ON.
     * Two calls restore ON or OFF but turn EXCEPTION into OFF.
     */
    private void changeAvoidDisturbValue() {
        if (avoidDisturb == AvoidDisturbMode.ON.value()) {
            avoidDisturb = AvoidDisturbMode.OFF.value();
        } else {
            avoidDisturb = AvoidDisturbMode.ON.value();
        }
    }

    private void refreshSwitchBtn() {
        // The switch is re-enabled on every redraw, which ends the pending state set in
        // setAvoidDisturb.
        switchBtn.setEnabled(true);
        if (avoidDisturb == AvoidDisturbMode.ON.value()) {
            switchBtn.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
        } else {
            switchBtn.setBackground(ContextCompat.getDrawable(SetMsgAvoidDisturbActivity.this, R.drawable.ic_svg_switch_off));
        }
    }

    private void initHeadView() {
        setLeftEnableClick(true);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.set);
        setRightTwoVisibility(View.GONE);
    }


    private void DisplayImageView(int resIdFailed, int resIdLoading,
                                  ImageView image, String Url, boolean isCircle) {

        MyAppUtil.displayImageView(resIdFailed, resIdLoading, image, Url, 0, isCircle);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case SET_APP_CONFIG_SUCCESS:
                switchBtn.setEnabled(true);
                ToastUtil.showToastDefault(getBaseContext(), R.string.set_success);
                // Polling restarts only after the server confirms the new mode.
                PollingUtils.startPollingService(SetMsgAvoidDisturbActivity.this);
                break;
            case SET_APP_CONFIG_FAIL:
                // 失败toast提示
                toastErrorStr(msg, getString(R.string.set_fail));
                // 然后切换回原来的免打扰状态
                changeAvoidDisturbValue();
                // The redraw also re-enables the switch; a session that started at EXCEPTION ends
                // here as OFF rather than its original value.
                refreshSwitchBtn();
                break;
            case GET_APP_CONFIG_SUCCESS:
                // The server value replaces the one passed in the intent, unless a set request is
                // pending (the switch is disabled then).
                if (switchBtn.isEnabled() && msg != null && msg.obj != null && msg.obj instanceof MsgV3HttpService.AppConfig) {
                    MsgV3HttpService.AppConfig config = (MsgV3HttpService.AppConfig)msg.obj;
                    avoidDisturb = config.is_avoid_disturbing;
                    refreshSwitchBtn();
                }
                break;
            // A failed fetch leaves the intent-supplied mode on screen.
            case GET_APP_CONFIG_FAIL:
            default:
                break;
        }

    }

    /**
     * Shows the server's message when msg.obj is a BASE_RESPONSE whose message StringUtils.isNull
     * does not flag; otherwise it shows defaultTips.
     */
    private void toastErrorStr(Message msg, String defaultTips) {
        if (msg != null && msg.obj != null && msg.obj instanceof NewHttpUtil.BASE_RESPONSE) {
            NewHttpUtil.BASE_RESPONSE base_response = (NewHttpUtil.BASE_RESPONSE) msg.obj;
            if (!StringUtils.isNull(base_response.message)) {
                ToastUtil.showToastDefault(getBaseContext(), base_response.message);
            } else {
                ToastUtil.showToastDefault(getBaseContext(), defaultTips);
            }
        } else {
            ToastUtil.showToastDefault(getBaseContext(), defaultTips);
        }
    }
}
