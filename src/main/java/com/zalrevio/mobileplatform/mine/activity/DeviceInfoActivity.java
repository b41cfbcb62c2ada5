/*
 * Builds a plain-text report of device, OS, app and stored account values, shows it in a TextView,
 * and lets the user copy it to the clipboard. onCreateView inflates the layout and calls initView,
 * which sets the header, assembles the whole report once with a StringBuilder, and wires the copy
 * button. Each entry has the form 【label】:value followed by a blank line.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.forlong401.log.transaction.utils.Utils;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.DeviceUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.util.OSUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import org.apache.cordova.DeviceInfo.DeviceInfo;

public class DeviceInfoActivity extends SoftBaseActivity {

    private TextView deviceInfoTv;
    private Button copyBtn;

    /**
     * No code in this class posts to the handler, so every message is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_info);

        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        initHeadView();

        deviceInfoTv = (TextView) findViewById(R.id.tv_device_info);
        copyBtn = (Button) findViewById(R.id.button_copy);

        // Entries are built once when the screen is created, so values that change while it is
        // open are not shown.
        StringBuilder deviceInfoBuilder = new StringBuilder();

        deviceInfoBuilder.append("【device_name】:").append(Build.MODEL).append("\n\n");
        String version = Build.VERSION.RELEASE;
        deviceInfoBuilder.append("【os_version】:").append(version).append("\n\n");
        String romVersion = OSUtil.getRomVersion();
        deviceInfoBuilder.append("【rom_version】:").append(romVersion).append("\n\n");
        // This entry appears only when DeviceInfo.getPackageInfo returns non-null; otherwise it is
        // left out, so the report can be one entry shorter. For versionName "1.2" and versionCode
        // 5 the value reads "1.2(5)".
        PackageInfo pi = DeviceInfo.getPackageInfo("com.huawei.hwid");
        if (null != pi) {
            deviceInfoBuilder.append("【hms_version】:").append(pi.versionName).append("(").append(pi.versionCode).append(")").append("\n\n");
        }

        // Reading the telephony device id can throw, for example a SecurityException when the
        // phone-state permission is missing. Any exception is caught and its toString text becomes
        // the value, so the entry stays in the report.
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            deviceInfoBuilder.append("【real_device_id】:").append(deviceId).append("\n\n");
        } catch (Exception e) {
            deviceInfoBuilder.append("【real_device_id】:").append(e.toString()).append("\n\n");
        }

        deviceInfoBuilder.append("【device_id】:").append(DeviceUtil.getDeviceIdWithMD5()).append("\n\n");
        deviceInfoBuilder.append("【device_token】:").append(DeviceUtil.getPushRegistrationId(this)).append("\n\n");
        deviceInfoBuilder.append("【version_name】:").append(Utils.getVersionName(this)).append("\n\n");
        deviceInfoBuilder.append("【version_code】:").append(Utils.getVersionCode(this)).append("\n\n");
        // Each stored value defaults to an empty string, so a missing key gives a label with
        // nothing after it.
        deviceInfoBuilder.append("【wzs_user_id】:").append(SpfUtil.getValue("wzs_user_id", "")).append("\n\n");
        deviceInfoBuilder.append("【tenant_id】:").append(SpfUtil.getValue("tenant_id", "")).append("\n\n");
        deviceInfoBuilder.append("【tenant_code】:").append(SpfUtil.getValue("tenant_code", "")).append("\n\n");
        deviceInfoBuilder.append("【user_mode】:").append(Constants.userMode).append("\n\n");

        deviceInfoTv.setText(deviceInfoBuilder.toString());

        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied text is the displayed report trimmed, which drops the blank line
                // after the last entry.
                String deviceInfoStr = deviceInfoTv.getText().toString().trim();
                ViewUtil.setClipText(deviceInfoStr);
                ToastUtil.showToastDefault(DeviceInfoActivity.this.getBaseContext(), R.string.copy_success);
            }
        });
    }

    /**
     * Shows the left header area and puts the screen title in it.
     */
    private void initHeadView() {
        setLeftLayoutVisibility(View.VISIBLE);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.develop_device_info);
    }
}
