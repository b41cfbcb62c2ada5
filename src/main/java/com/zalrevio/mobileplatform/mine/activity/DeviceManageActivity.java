/*
 * Lists the user's login devices, renames a device when its row is tapped and deletes it when its
 * row is long-pressed. Requests go through SettingV3HttpService with mHandler, and handleMessage
 * reacts to the constants below by rebuilding or patching the list and showing a toast. Rows are
 * kept in deviceList as a SUMMARY row at index 0 followed by DEVICE rows copied from
 * MySoftDataManager's shared list. After a rename or delete, the shared list is written back from
 * deviceList without the summary row. The dialogs store the target entity and new name in fields
 * before sending, and the success branches read them back.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.activity.TwoBtnPromptDialog;
import com.zalrevio.mobileplatform.mine.adapter.DeviceManageAdapter;
import com.zalrevio.mobileplatform.mine.entity.DeviceEntity;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.MultiStateListView;

import java.util.ArrayList;

public class DeviceManageActivity extends SoftBaseActivity {
    /*   获取设备列表成功  */
    public static final int GET_DEVICE_LIST_SUCCESS = 273;
    /*   获取设备列表失败  */
    public static final int GET_DEVICE_LIST_FAIL = 272;
    /*   获取设备数据为空   */
    public static final int GET_DEVICE_LIST_NO_DATA = 274;
    //    修改设备名称成功
    public static final int UPDATE_DEVICE_NAME_SUCCESS = 276;
    //    修改设备名称失败
    public static final int UPDATE_DEVICE_NAME_FAIL = 275;
    //    删除设备成功
    public static final int DEL_DEVICE_SUCCESS = 280;
    //    删除设备失败
    public static final int DEL_DEVICE_FAIL = 279;
    /**
     * Rows given to the adapter. The list is either empty or holds a SUMMARY entry at index 0
     * followed by the devices. bindDeviceData builds it.
     */
    private ArrayList<DeviceEntity> deviceList;
    private MultiStateListView listView;
    private DeviceManageAdapter adapter;
    /**
     * The rename dialog. It is kept so an open one can be dismissed before a new one is built and
     * again in onDestroy.
     */
    private AlertDialog popupWindow;
    /**
     * Name sent with the latest rename request. It is applied to the row when
     * UPDATE_DEVICE_NAME_SUCCESS arrives.
     */
    private String newDeviceName = "";
    /**
     * Row chosen for deletion. refreshUIByDelDevice removes it from deviceList on
     * DEL_DEVICE_SUCCESS.
     */
    private DeviceEntity delDeviceEntity;
    /**
     * Row being renamed. It is the same object held in deviceList, so setting its name changes the
     * visible row directly.
     */
    private DeviceEntity updateNamedeviceEntity;

    @Override
    public void handleMessage(Message msg) {
        // The progress dialog is hidden for every message, whether or not this screen showed one
        // for that request.
        hideProgressDialog();
        switch (msg.what) {
            // Success, failure and empty results all rebuild from the shared list, so a failed
            // load still leaves the adapter in a definite EMPTY or NORMAL state.
            case GET_DEVICE_LIST_FAIL:
            case GET_DEVICE_LIST_SUCCESS:
            case GET_DEVICE_LIST_NO_DATA:
                bindDeviceData();
                break;
            case UPDATE_DEVICE_NAME_FAIL:
                ToastUtil.showToastDefault(getBaseContext(), R.string.device_modify_name_fail);
                break;
            case UPDATE_DEVICE_NAME_SUCCESS:
                ToastUtil.showToastDefault(getBaseContext(), R.string.device_modify_name_success);
                refreshUIByUpdateDeviceName(newDeviceName);
                break;
            case DEL_DEVICE_FAIL:
                ToastUtil.showToastDefault(getBaseContext(), R.string.device_delete_fail);
                break;
            case DEL_DEVICE_SUCCESS:
                ToastUtil.showToastDefault(getBaseContext(), R.string.device_delete_success);
                refreshUIByDelDevice();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_manage);

        initView();
        getDeviceList();
    }

    /**
     * A false return from getDeviceList only triggers the no-network toast. The list then stays in
     * its initial state until a message arrives.
     */
    private void getDeviceList() {
        if (!SettingV3HttpService.getDeviceList(this, mHandler)) {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    private void initView() {
        initHead();
        initDeviceListView();
    }

    private void initDeviceListView() {


        listView = findViewById(R.id.uplistView);
        // deviceList is still null at this point. bindDeviceData hands the real list over later
        // through setData.
        adapter = new DeviceManageAdapter(this, deviceList);
        // bindView fills each row and places its dividers, so it must be registered before rows
        // are drawn.
        adapter.setBinderViewListener(bindView);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against deviceList before use, because the click can
                // refer to a row that no longer matches the list.
                if (ListUtil.isNotOutOfBounds(deviceList, position)) {
                    DeviceEntity deviceEntity = deviceList.get(position);
                    // The summary row at index 0 has a different type, so tapping it does nothing.
                    if (null != deviceEntity && deviceEntity.getType() == DeviceManageAdapter.ItemType.DEVICE.value()) {//列表项点击事件 只对设备类型数据有效
                        showUpdateDeviceNamePop(deviceEntity);
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (ListUtil.isNotOutOfBounds(deviceList, position)) {
                    DeviceEntity deviceEntity = deviceList.get(position);
                    if (null != deviceEntity && deviceEntity.getType() == DeviceManageAdapter.ItemType.DEVICE.value()) {//列表项长按事件 只对设备类型数据有效
                        showDelDevicePop(deviceEntity);
                    }
                }
                // Returning true marks the long press as handled, so the item click listener does
                // not also open the rename dialog.
                return true;
            }
        });
    }

    /**
     * 修改设备名称弹框
     *
     * @param deviceEntity
     */
    private void showUpdateDeviceNamePop(DeviceEntity deviceEntity) {

        // Any exception thrown while building the dialog is caught below and ignored.
        try {
            final String deviceName = deviceEntity.getDeviceName();
            final String device_id = deviceEntity.getDeviceId();

            // Only one rename dialog is kept: an open one is closed before the new one replaces
            // the field.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // The dialog is shown first and its window then receives the custom layout, which
            // replaces the default AlertDialog content.
            popupWindow = new AlertDialog.Builder(this).create();
            popupWindow.show();
            Window window = popupWindow.getWindow();
            window.setContentView(R.layout.view_edit_name_pop_up_window);
            // AlertDialog windows can carry FLAG_ALT_FOCUSABLE_IM, which keeps the soft keyboard
            // from appearing. Clearing it lets the EditText receive input.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // A device with no name is shown, and later compared, as the device_unknown string.
            String temp = TextUtils.isEmpty(deviceName) ? getString(R.string.device_unknown) : deviceName;
            final EditText et_name = (EditText) popupWindow.findViewById(R.id.et_name);
            et_name.setText(temp);

            et_name.requestFocus(); //调起输入法
            et_name.setHint(R.string.device_modify_name);
//            设备名称输入框长度监听 设备名称限制30个字符
            et_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Input longer than 30 characters is cut back to the first 30, and the cursor
                    // is moved to the end. For a 31-character entry, the setText call triggers
                    // this method again with length 30, which passes without changes.
                    if (s.length() >= 31) {
                        et_name.setText(s.toString().substring(0, 30));
                        Selection.setSelection(et_name.getText(), et_name.getText().length());
                        ToastUtil.showToastDefault(getBaseContext(), R.string.device_modify_name_tip);
                    }
                    // An empty field only shows the length tip and changes nothing. The confirm
                    // button rejects the empty name separately.
                    if (s.length() == 0) {
                        ToastUtil.showToastDefault(getBaseContext(), R.string.device_modify_name_tip);
                    }
                }
            });
            // Both dividers and the title take the theme's primary colour so the dialog matches
            // the current theme.
            popupWindow.findViewById(R.id.divider_enterprise).setBackgroundColor(ThemeUtils.sPrimaryColor);
            popupWindow.findViewById(R.id.divider).setBackgroundColor(ThemeUtils.sPrimaryColor);
            TextView titleView = (TextView) popupWindow.findViewById(R.id.title);
            titleView.setText(R.string.device_modify_name);
            titleView.setTextColor(ThemeUtils.sPrimaryColor);

            TextView btn_cancel = (TextView) popupWindow.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            });
            TextView btn_confirm = (TextView) popupWindow.findViewById(R.id.btn_confirm);
            btn_confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A request is sent only when the field is non-empty, differs from the shown
                    // name ignoring case, and the device id is non-empty. For example, if "Phone"
                    // is shown and "phone" is typed, no request is sent and the dialog just
                    // closes.
                    if (et_name.getText().toString().length() > 0) {
                        if (!temp.equalsIgnoreCase(et_name.getText().toString()) && device_id.length() > 0) {
                            if (NewHttpUtil.getInstance().getNetStatus() != NetWorkUtil.NetType.noneNet) {
                                // The target entity and the new name are stored only when a
                                // network is available, because the success branch of
                                // handleMessage reads them.
                                updateNamedeviceEntity = deviceEntity;
                                newDeviceName = StringUtils.getNoneNullString(et_name.getText().toString());
                            }

                            // A false return means the request was not sent, so the no-network
                            // toast is shown. A true return shows the progress dialog, which
                            // handleMessage hides.
                            if (!SettingV3HttpService.modifyDevice(DeviceManageActivity.this,
                                    mHandler, et_name.getText().toString(), device_id)) {
                                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                            } else {
                                showProgressDialog();
                            }
                        }
                    } else {
                        ToastUtil.showToastDefault(getBaseContext(), R.string.device_modify_name_tip);
                    }

                    // The dialog is closed on every confirm path, including an empty name or an
                    // unchanged name.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            });

        } catch (Exception ex) {

        }
    }

    /**
     * 删除设备弹框
     *
     * @param deviceEntity
     */
    private void showDelDevicePop(DeviceEntity deviceEntity) {
        // The left button cancels and the right button confirms the delete. The prompt text comes
        // from device_delete_tip.
        final TwoBtnPromptDialog mBtnPromptDialog = new TwoBtnPromptDialog(this);
        mBtnPromptDialog.setPromptLeftBtnText(R.string.cancel);
        mBtnPromptDialog.setPromptRightBtnText(R.string.ok);
        mBtnPromptDialog.setPromptLeftBtnClick(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mBtnPromptDialog.closePromptDialog();
            }
        });
        mBtnPromptDialog.setPromptRightBtnClick(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The entity is stored only when a network is available, because
                // refreshUIByDelDevice removes exactly this object when DEL_DEVICE_SUCCESS
                // arrives.
                if (NewHttpUtil.getInstance().getNetStatus() != NetWorkUtil.NetType.noneNet) {
                    delDeviceEntity = deviceEntity;
                }
                // As with renaming, false means not sent and shows the no-network toast, while
                // true shows the progress dialog. The prompt closes either way.
                if (!SettingV3HttpService.delDevice(DeviceManageActivity.this,
                        mHandler, deviceEntity.getDeviceId())) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                } else {
                    showProgressDialog();
                }
                mBtnPromptDialog.closePromptDialog();
            }
        });

        mBtnPromptDialog.showPromptDialog(R.string.device_delete_tip, TwoBtnPromptDialog.ContentPosition.LEFT);
    }

    /**
     * 绑定设备列表数据
     */
    private void bindDeviceData() {
        // The same list object is reused and refilled, so the adapter and the click listeners keep
        // referring to it.
        if (null == deviceList) {
            deviceList = new ArrayList<DeviceEntity>();
        }

        deviceList.clear();
        // The summary row is added only when there is at least one device. With three devices the
        // list becomes four rows with the summary at index 0; with none it stays empty and the
        // EMPTY state is shown.
        if (!ListUtil.isEmpty(MySoftDataManager.getInstance().getDeviceList())) {
            deviceList.addAll(MySoftDataManager.getInstance().getDeviceList());
            DeviceEntity summaryDeviceEntity = new DeviceEntity();
            summaryDeviceEntity.setType(DeviceManageAdapter.ItemType.SUMMARY.value());

            deviceList.add(0, summaryDeviceEntity);
        }

        if (adapter != null) {
            adapter.setData(deviceList);
            if (ListUtil.isEmpty(deviceList)) {
                adapter.setState(MultiStateListView.State.EMPTY);
            } else {
                adapter.setState(MultiStateListView.State.NORMAL);
            }
        }
    }


    /**
     * 修改设备名称后刷新UI
     *
     * @param str
     */
    private void refreshUIByUpdateDeviceName(String str) {
        // Nothing happens unless a rename target was stored. The name is set on that shared row
        // object, and then the shared list is rebuilt from deviceList.
        if (updateNamedeviceEntity != null && adapter != null) {
            updateNamedeviceEntity.setDeviceName(StringUtils.getNoneNullString(str));
            adapter.notifyDataSetChanged();
            // The shared list is refilled from deviceList and its first element is dropped,
            // because index 0 of deviceList is the summary row. For rows [summary, A, B], the
            // shared list becomes [A, B].
            MySoftDataManager.getInstance().getDeviceList().clear();
            if (!ListUtil.isEmpty(deviceList)) {
                MySoftDataManager.getInstance().getDeviceList().addAll(deviceList);
            }
            if (!ListUtil.isEmpty(deviceList)) {
                MySoftDataManager.getInstance().getDeviceList().remove(0);
            }
        }

    }

    /**
     * 删除设备刷新UI
     */
    private void refreshUIByDelDevice() {
        // The stored entity is removed from deviceList and the shared list is refilled without the
        // summary row. For example, deleting A from [summary, A, B] leaves [summary, B] here and
        // [B] shared. Deleting the last device leaves only the summary row here and an empty
        // shared list.
        if (null != delDeviceEntity && !ListUtil.isEmpty(deviceList) && adapter != null) {
            deviceList.remove(delDeviceEntity);
            adapter.notifyDataSetChanged();
            MySoftDataManager.getInstance().getDeviceList().clear();
            MySoftDataManager.getInstance().getDeviceList().addAll(deviceList);
            if (!ListUtil.isEmpty(deviceList)) {
                MySoftDataManager.getInstance().getDeviceList().remove(0);
            }
        }
    }

    /**
     * 重置分割线位置
     *
     * @param deviceManageHolder
     * @param dataStr
     * @param position
     */
    private void resetDividingLine(DeviceManageAdapter.DeviceManageHolder deviceManageHolder, ArrayList<DeviceEntity> dataStr, int position) {

        // Sets the dividers of a device row from its position, where index 0 is the summary row
        // and devices start at 1. A size of 2 means one device, which gets full-width top and
        // bottom dividers.
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) deviceManageHolder.topDivider.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) deviceManageHolder.bottomDivider.getLayoutParams();

        if (dataStr.size() == 2) {//只有一个列表项
            deviceManageHolder.topDivider.setVisibility(View.VISIBLE);
            topParams.leftMargin = DensityUtils.dip2px(0);

            deviceManageHolder.bottomDivider.setVisibility(View.VISIBLE);
            bottomParams.leftMargin = DensityUtils.dip2px(0);
        } else {
            // With several devices, the first device gets a full-width top divider and no bottom
            // divider, middle rows get a top divider inset by 15dp, and the last row gets an inset
            // top divider and a full-width bottom divider. For size 4, positions 1, 2 and 3 get
            // those three styles in that order.
            if (position == 1) {
                deviceManageHolder.topDivider.setVisibility(View.VISIBLE);
                topParams.leftMargin = DensityUtils.dip2px(0);

                deviceManageHolder.bottomDivider.setVisibility(View.GONE);

            } else if (position == dataStr.size() - 1) {
                deviceManageHolder.topDivider.setVisibility(View.VISIBLE);
                topParams.leftMargin = DensityUtils.dip2px(15);

                deviceManageHolder.bottomDivider.setVisibility(View.VISIBLE);
                bottomParams.leftMargin = DensityUtils.dip2px(0);

            } else {
                deviceManageHolder.topDivider.setVisibility(View.VISIBLE);
                topParams.leftMargin = DensityUtils.dip2px(15);

                deviceManageHolder.bottomDivider.setVisibility(View.GONE);
            }
        }

        // Layout params are written back only for visible dividers. A GONE divider keeps its old
        // params, which are set again before it is next shown.
        if (deviceManageHolder.topDivider.getVisibility() == View.VISIBLE) {
            deviceManageHolder.topDivider.setLayoutParams(topParams);
        }

        if (deviceManageHolder.bottomDivider.getVisibility() == View.VISIBLE) {
            deviceManageHolder.bottomDivider.setLayoutParams(bottomParams);
        }
    }

    /**
     * 初始化头部视图
     */
    private void initHead() {
        setLeftLayoutVisibility(View.VISIBLE);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.device_manage);
    }

    /**
     * Registered on the adapter in initDeviceListView, this callback fills one row. Device rows
     * get their name, OS version and dividers, and the summary row gets the fixed tip text.
     */
    private DeviceManageAdapter.BinderViewListener bindView = new DeviceManageAdapter.BinderViewListener() {
        @Override
        public void onBinderView(DeviceManageAdapter.DeviceManageHolder deviceManageHolder,
                                 ArrayList<DeviceEntity> dataStr, int position) {
            // Rows are bound only after the adapter field is set and for a valid index into the
            // data the adapter passes in.
            if (null != deviceManageHolder && null != adapter && position > -1) {
                if (ListUtil.isNotOutOfBounds(dataStr, position)) {
                    DeviceEntity deviceEntity = dataStr.get(position);
                    if (deviceEntity.getType() == DeviceManageAdapter.ItemType.DEVICE.value()) {
                        deviceManageHolder.deviceNameView.setText(deviceEntity.getDeviceName());
                        deviceManageHolder.osVersionView.setText(deviceEntity.getOsVerison());
                        resetDividingLine(deviceManageHolder, dataStr, position);
                    } else if (deviceEntity.getType() == DeviceManageAdapter.ItemType.SUMMARY.value()) {
                        deviceManageHolder.summaryView.setText(R.string.device_login_device_manage_tip);
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // An open rename dialog is dismissed before the activity is destroyed so its window is not
        // left attached to a finished activity.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }

}
