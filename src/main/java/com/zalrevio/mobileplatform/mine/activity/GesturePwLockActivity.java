/*
 * Security-lock settings screen for the gesture password. initData builds a row list for
 * GesturePwLockAdapter: a header and the lock switch, plus change and forget rows only while a
 * gesture password is stored and enabled. ibinderViewListener fills each row and attaches its
 * click action. On create the server lock state is requested, and a GET_PATTERN_SUCCESS reply
 * rebuilds the list, as does every onResume. Rows open SetGesturePwActivity with a
 * "draw_gesture_pw" mode of 1 (switch), 3 (change) or 4 (after the login password is verified from
 * the forget row). Password-check results arrive as messages and are counted in inputPwError.
 */
package com.zalrevio.mobileplatform.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.OneBtnPromptDialog;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.activity.TwoBtnPromptDialog;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.mine.SetGesturePwActivity;
import com.zalrevio.mobileplatform.mine.adapter.GesturePwLockAdapter;
import com.zalrevio.mobileplatform.mine.entity.GesturePwLockItem;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.PwVerifyUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;

public class GesturePwLockActivity extends SoftBaseActivity{

    private GesturePwLockAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Kept so that an open password dialog can be dismissed before a new one is shown and when the
     * activity is destroyed.
     */
    private AlertDialog editPwPopupWindow;

    /**
     * 密码锁
     */
    public static final int SET_PATTERN_SUCCESS = 49;
    public static final int SET_PATTERN_FAIL = 50;

    /**
     * 获取密码锁
     */
    public static final int GET_PATTERN_SUCCESS = 51;
    public static final int GET_PATTERN_FAIL = 52;
    /**
     * Number of consecutive failed login-password checks, used only when the last login page was
     * not the account page. It is reset on success and in onStop.
     */
    private int inputPwError = 0;
    /**
     * Read once in initView and compared case-insensitively with the account login page value.
     */
    private String last_login_page = "";

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_security_pw_lock);
        initView();
        // The server request is asynchronous. Until it answers, the list shows whatever onResume
        // built from local state.
        getPatternLock();
    }

    @Override
    public void onDestroy() {
        if (editPwPopupWindow != null) {
            if (editPwPopupWindow.isShowing()) {
                editPwPopupWindow.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreateView, so the adapter already exists. Rebuilding here also shows
        // changes made in SetGesturePwActivity when the user comes back.
        initData();
    }

    /**
     * Rebuilds the whole row list from scratch on every call. When the lock is not fully on, the
     * stored cipher and the open flag are both wiped: for example, a stored cipher with the flag
     * false ends up with neither, so the switch shows off.
     */
    private void initData() {
        ArrayList<GesturePwLockItem> data = new ArrayList<>();
        data.add(new GesturePwLockItem(GesturePwLockAdapter.ItemType.HEADER.value(), null, false, null));
        data.add(new GesturePwLockItem(GesturePwLockAdapter.ItemType.SINGLE.value(), R.string.security_lock_pw, false, SetGesturePwActivity.class));
        if (isGesturePwOpen()) {// 开启了手势密码
            data.add(new GesturePwLockItem(GesturePwLockAdapter.ItemType.DIVIDER.value(), null, false, null));
            data.add(new GesturePwLockItem(GesturePwLockAdapter.ItemType.TOP.value(), R.string.security_change_lock_pw, false, SetGesturePwActivity.class));
            data.add(new GesturePwLockItem(GesturePwLockAdapter.ItemType.BOTTOM.value(), R.string.security_forget_lock_pw, false, null));
        } else {// 未开启手势密码，把手势密码数据删除
            LockUtil.clearGesturePw();
            LockUtil.saveGesturePwOpenState(false);
        }
        // Guards against being called before initView has created the adapter.
        if (adapter != null){
            adapter.setData(data);
        }
    }
    /**
     * The lock counts as on only when a cipher is stored and the open flag is true.
     */
    private boolean isGesturePwOpen(){
        return !TextUtils.isEmpty(LockUtil.getGesturePwCypher()) && LockUtil.getGesturePwOpenState();
    }

    private GesturePwLockAdapter.IbinderViewListener ibinderViewListener = new GesturePwLockAdapter.IbinderViewListener() {
        @Override
        public void onBinderView(GesturePwLockAdapter.GesturePwLockHolder holder, ArrayList<GesturePwLockItem> data, int position) {
            // Stale positions, a null holder, a missing item view or a null item are ignored
            // without binding.
            if (!ListUtil.isNotOutOfBounds(data, position) || holder == null || holder.itemView == null) {
                return;
            }
            final GesturePwLockItem item = data.get(position);
            if (item == null ){
                return;
            }
            final int type = item.type ;
            // Change and forget rows never show the right-hand image.
            if (type == GesturePwLockAdapter.ItemType.TOP.value() ||type == GesturePwLockAdapter.ItemType.BOTTOM.value()){
                ViewUtil.setBackground(holder.right_img, null);
                holder.right_img.setVisibility(View.GONE);
            }
            if (type == GesturePwLockAdapter.ItemType.SINGLE.value()){
                holder.left_label.setText(item.strRscId);
                holder.expandImage.setVisibility(View.GONE);
                holder.right_label.setVisibility(View.GONE);
                holder.right_img.setVisibility(View.VISIBLE);
                ViewUtil.enlargeClickRect(holder.right_img);

                //右侧图片靠父布局右边对齐
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.right_img.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                removeRule(params, RelativeLayout.LEFT_OF);
                holder.right_img.setLayoutParams(params);
                LogUtil.i(getClass(),"rightMargin="+params.rightMargin);
            }else if (type == GesturePwLockAdapter.ItemType.SUMMARY.value()){
                holder.summary.setText(item.strRscId);
            }else if (type == GesturePwLockAdapter.ItemType.TOP.value()){
                holder.left_label.setText(item.strRscId);
            }else if (type == GesturePwLockAdapter.ItemType.BOTTOM.value()){
                holder.left_label.setText(item.strRscId);
            }
            // The switch icon reflects the lock state at bind time, so it changes only when the
            // list is rebuilt.
            if (item.strRscId == R.string.security_lock_pw){
                if(!isGesturePwOpen()){
                    holder.right_img.setBackgroundResource(R.drawable.ic_svg_switch_off);
                }else {
                    holder.right_img.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
                }
            }
            if (type == GesturePwLockAdapter.ItemType.SINGLE.value()){
                ViewUtil.setBackground(holder.itemView, null);
                holder.itemView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.White));
                // On the switch row only the switch image is clickable, not the whole row. A row
                // without a target activity shows the under-development toast.
                holder.right_img.setOnClickListener(view -> {
                    if (item.targetActivity != null) {
                        // When the forced_gesture preference is true and the lock is fully on, the
                        // switch shows a tip instead of opening the setup screen.
                        if(item.strRscId == R.string.security_lock_pw && (boolean)SpfUtil.getValue("forced_gesture", false) && LockUtil.getGesturePwOpenState() && !TextUtils.isEmpty(LockUtil.getGesturePwCypher())){
                            showTipInForcedGesture();
                        }else {
                            Intent intent = new Intent(GesturePwLockActivity.this,
                                    item.targetActivity);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            if (item.strRscId == R.string.security_lock_pw){
                                intent.putExtra("draw_gesture_pw", 1);
                            }
                            startActivity(intent);
                        }
                    } else {
                        ToastUtil.showToastDefault(getBaseContext(), R.string.develop_tips);
                    }
                });
            }else if (type == GesturePwLockAdapter.ItemType.TOP.value()){
                // The whole change row is clickable and opens the setup screen in mode 3.
                holder.itemView.setOnClickListener(view -> {
                    if (item.targetActivity != null) {
                        Intent intent = new Intent(GesturePwLockActivity.this,
                                item.targetActivity);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("draw_gesture_pw", 3);
                        startActivity(intent);
                    }
                });
            }else if (type == GesturePwLockAdapter.ItemType.BOTTOM.value()){
                // The forget row asks for the login password first. The result comes back as
                // VERIFY_PASSWORD_* messages.
                holder.itemView.setOnClickListener(view -> showPwPopWindow());
            }

        }
    };

    private void initView() {
        Object loginPage = SpfUtil.getValue("last_login_page", LoginUtil.LOGIN_PAGE.ACCOUNT.value());
        last_login_page = (String) loginPage;
        initHeadView();
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Created with no data. initData fills the adapter later.
        adapter = new GesturePwLockAdapter(this,null);
        adapter.setIbinderViewListener(ibinderViewListener);
        recyclerView.setAdapter(adapter);

    }

    private void initHeadView(){
        setLeftLayoutVisibility(View.VISIBLE);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.mine_security_pw);
    }

    /**
     * One-button dialog whose only button just closes it.
     */
    private void showTipInForcedGesture() {
        final OneBtnPromptDialog dialog = new OneBtnPromptDialog(GesturePwLockActivity.this);
        dialog.setPromptBtnClick(v -> {
            dialog.closePromptDialog();
        });
        dialog.showPromptDialog(R.string.forced_gesture_tips, TwoBtnPromptDialog.ContentPosition.LEFT);
    }

    private void removeRule(RelativeLayout.LayoutParams params, int verb) {
        params.removeRule(verb);
    }

    /**
     * Closes any previous password dialog before showing a new one, so at most one is open. The
     * dialog posts its verification result to mHandler.
     */
    private void showPwPopWindow() {
        if (editPwPopupWindow != null){
            if (editPwPopupWindow.isShowing()){
                editPwPopupWindow.dismiss();
            }
        }
        String titleStr = getString(R.string.gesture_please_input_login_pw);
        String buttonStr;
        // Falls back to phone login when no login type is stored.
        int loginType = (int) SpfUtil.getValue("login_type", Constant.LOGIN_TYPE_PHONE);
        if (loginType == Constant.LOGIN_TYPE_ACCOUNT) {
            // 账号登录下不显示忘记登录密码
            buttonStr = "";
        } else {
            buttonStr = getString(R.string.security_forget_pw);
        }

        editPwPopupWindow = PwVerifyUtil.showPwVerifyDialog(
                this, mHandler, titleStr, buttonStr, null);
    }

    private void getPatternLock(){
        // getPatternLock returns false when it cannot send the request, which is reported as no
        // network. The reply arrives as GET_PATTERN_SUCCESS or GET_PATTERN_FAIL.
        if (!SettingV3HttpService.getPatternLock(this, mHandler)){
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // The progress dialog is hidden first for every message, whichever case follows.
        hideProgressDialog();
        switch (msg.what){
            case SET_PATTERN_SUCCESS:
                // After a successful save the state is fetched again, so the list matches the
                // server.
                getPatternLock();
                break;
            case SET_PATTERN_FAIL:
                // A null response or an empty message falls back to the local failure text. The
                // GET_PATTERN_FAIL case below does the same.
                NewHttpUtil.BASE_RESPONSE baseResponse = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                if (baseResponse == null || StringUtils.isNull(baseResponse.message)) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.gesture_fail_set);
                } else {
                    ToastUtil.showToastDefault(getBaseContext(), baseResponse.message);
                }
                break;
            case GET_PATTERN_SUCCESS:
                initData();
                break;
            case GET_PATTERN_FAIL:
                NewHttpUtil.BASE_RESPONSE baseResponse2 = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                if (baseResponse2 == null || StringUtils.isNull(baseResponse2.message)) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.gesture_get_set_fail);
                } else {
                    ToastUtil.showToastDefault(getBaseContext(), baseResponse2.message);
                }
                break;
            case LoginUtil.VERIFY_PASSWORD_SUCCESS: // 登录密码验证成功
                // A correct password resets the failure count before the reset flow starts.
                inputPwError = 0;
                goToResetGesturePw();
                break;
            case LoginUtil.VERIFY_PASSWORD_FAIL: // 登录密码验证失败

                final OneBtnPromptDialog dialog = new OneBtnPromptDialog(GesturePwLockActivity.this);
                // Closing the error dialog reopens the password dialog, so the user can keep
                // retrying.
                dialog.setPromptBtnClick(v -> {
                    dialog.closePromptDialog();
                    showPwPopWindow();
                });
                // Failures after an account-page login are not counted. Otherwise the first three
                // failures ask the user to retry, and from the fourth on (inputPwError becomes 4)
                // the message points to captcha login instead.
                if (last_login_page.equalsIgnoreCase(LoginUtil.LOGIN_PAGE.ACCOUNT.value())) {
                    dialog.showPromptDialog(R.string.gesture_pw_err_input_again,
                            TwoBtnPromptDialog.ContentPosition.LEFT);
                } else {
                    inputPwError++;
                    if (inputPwError <= 3) {
                        dialog.showPromptDialog(R.string.gesture_pw_err_input_again,
                                TwoBtnPromptDialog.ContentPosition.LEFT);
                    } else {
                        dialog.showPromptDialog(R.string.gesture_pw_err_captcha_login,
                                TwoBtnPromptDialog.ContentPosition.LEFT);
                    }
                }

                break;
        }

    }

    /**
     * Opens the setup screen in mode 4, used after the login password has been verified from the
     * forget row.
     */
    private void goToResetGesturePw(){
        Intent intent = new Intent(this, SetGesturePwActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("draw_gesture_pw", 4);
        startActivity(intent);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Leaving the screen restarts the failure count from zero.
        inputPwError = 0;
    }

}
