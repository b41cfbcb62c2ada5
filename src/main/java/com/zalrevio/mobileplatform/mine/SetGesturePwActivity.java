/*
 * Drives a nine-point gesture lock screen whose mode comes from the intent extra draw_gesture_pw:
 * setting a pattern by drawing it twice, clearing an existing one, changing one after checking the
 * old pattern, resetting after a forgotten one, or checking the pattern to unlock. Each finished
 * drawing arrives in onDrawFinished, which routes it by DIRECTION_TAG to compareGesturePw,
 * changeGesturePw, clearGesturePw or setGesturePw. Drawings are checked against the decrypted
 * cipher from LockUtil, and changes go through SettingV3HttpService.setPatternLock, whose outcome
 * is handled in handleMessage. The fields flag, action_set_pw and compare_pw_err_count carry state
 * from one drawing to the next.
 */
package com.zalrevio.mobileplatform.mine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.activity.LoginUtil;
import com.zalrevio.mobileplatform.activity.OneBtnPromptDialog;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.activity.TwoBtnPromptDialog;
import com.zalrevio.mobileplatform.app.LockUtil;
import com.zalrevio.mobileplatform.mine.http.SettingV3HttpService;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

public class SetGesturePwActivity  extends SoftBaseActivity {

    protected static final String TAG = "ImageLockActivity";
    public static final int SET_GESTURE_PW = 1;
    public static final int CHANGE_GESTURE_PW = 3;
    public static final int FORGET_GESTURE_PW = 4;
    public static final int COMPARE_GESTURE_PW = 5;
    public static final int FORCED_SET_GESTURE_PW = 7;
    // 设置手势密码的方式标识，例如：1-设置手势密码-》输入手势密码，3-修改手势密码-》验证原始密码等
    public static int DIRECTION_TAG = -1;
    /**
     * Static and shared by all instances; when true, a successful unlock in compareGesturePw calls
     * AppProcessControlUtil.jumpByScheme instead of setting RESULT_OK, then clears it; onDestroy
     * clears it too.
     */
    public static boolean appRunningJumpByScheme = false;
    // 本实例自己的方式标识，onResume 时写回 DIRECTION_TAG
    private int ownDirectionTag = -1;

    /**
     * Step counter for setGesturePw: 0 waits for the first drawing, 1 waits for the confirming
     * drawing; reset to 0 on a mismatch, on back and in onDestroy.
     */
    private int flag = 0;
    /**
     * Shared by the compare, change and clear checks; the re-login dialog opens when it reaches
     * exactly 5.
     */
    private int compare_pw_err_count = 0;  // 密码输入错误次数
    private int action_set_pw = -1; // 设置手势密码时，0是新用户，1是已经有一个旧手势密码
    /**
     * 确认原密码闸口标识：
     *  false，初始化和第一次输入原密码，true，成功执行一次原密码验证
     */
    private Boolean isFinishChangePwStepOne = false;
    private NinePointLineView ninePointView;
    private ImageView back;
    private TextView title;
    private TextView tip;
    private TextView forget_gesture;
    /**
     * Holds the first drawing between the two setGesturePw steps; both fields are blanked again
     * after a mismatch.
     */
    private String firstPassword;
    private String secondPassword;
    private View statusBar;

    @Override
    public View getStatusBarView() {
        return statusBar;
    }

    /**
     *
     * 标题: 设置手势密码
     *
     */
    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set_gesture_pw);

        initData();

        inithead();
        initView();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 49: // 设置手势密码成功
                afterSetPatternLock();
                break;
            case 50: // 设置手势密码失败
                ninePointView.clear();
                NewHttpUtil.BASE_RESPONSE error = (NewHttpUtil.BASE_RESPONSE) msg.obj;
                if(error != null && !StringUtils.isNull(error.message))
                {
                    ToastUtil.showToastDefault(getBaseContext(), error.message);
                }
                else
                {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.gesture_set_fail);
                }
                break;
            default:
                break;
        }
    }

    private void initData()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            // Without the extra the mode becomes -1, which matches no branch in onDrawFinished, so
            // drawings are then ignored.
            DIRECTION_TAG = intent.getIntExtra("draw_gesture_pw", -1);
        }
        // Keeps a private copy, because the static DIRECTION_TAG can be overwritten by another
        // instance's initData.
        ownDirectionTag = DIRECTION_TAG;
    }

    /**
     * 设置手势密码请求成功后的操作
     */
    private void afterSetPatternLock()
    {
        // Only the set, forced-set, change and forget modes finish here; with action_set_pw still
        // -1 in set mode, nothing happens.
        if(DIRECTION_TAG == SET_GESTURE_PW || DIRECTION_TAG == FORCED_SET_GESTURE_PW)
        {
            if (action_set_pw == 0) // 新设置手势密码
            {
                ToastUtil.showToastDefault(getBaseContext(), R.string.gesture_setting_draw_equal);
                setResult(RESULT_OK);
                finishActivity();
            }
            else if(action_set_pw == 1) //  清除手势密码
            {
                finishActivity();
            }
        }
        else if (DIRECTION_TAG == CHANGE_GESTURE_PW)
        {
            ToastUtil.showToastDefault(getBaseContext(), R.string.gesture_setting_draw_equal);
            setResult(RESULT_OK);
            finishActivity();
        }
        else if (DIRECTION_TAG == FORGET_GESTURE_PW) // 忘记手势密码
        {
            ToastUtil.showToastDefault(getBaseContext(), R.string.gesture_setting_draw_equal);
            setResult(RESULT_OK);
            finishActivity();
        }
    }

    public void inithead()
    {
        goneHeadView();
    }

    private void initView()
    {
        statusBar = findViewById(R.id.statusBar);
        title = (TextView) findViewById(androidx.media.R.id.title);
        tip = (TextView) findViewById(R.id.tip);

        forget_gesture = (TextView) findViewById(R.id.forget_gesture);
        ViewUtil.enlargeClickRect(forget_gesture);
        forget_gesture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showReLoginTwoBtnPromptDialog();
            }
        });

        back = (ImageView) findViewById(com.zalrevio.libqrcode.R.id.back);
        back.setImageDrawable(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_back_x));
        ViewUtil.enlargeClickRect(back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the drawing state before leaving, like onBackPressedSupport, so a forced
                // set cannot be skipped: that mode logs out instead of just closing.
                action_set_pw = -1;
                flag = 0;
                compare_pw_err_count = 0;

                if(DIRECTION_TAG == FORCED_SET_GESTURE_PW)
                {
                    LoginUtil.logout(SetGesturePwActivity.this);
                }
                else
                {
                    finishActivity();
                }
            }
        });
        ninePointView = (NinePointLineView) findViewById(R.id.ninePointView);

        ninePointView.setDefaultColor(Color.parseColor("#888888"), ThemeUtils.sPrimaryColor);
        ninePointView.setDisplayListerner(new NinePointLineView.OnDrawListerner() {

            @Override
            public void onDrawFinished(String password) {

                // In set mode, an already stored cipher turns the drawing into a check that clears
                // the pattern rather than into a new pattern.
                if ((DIRECTION_TAG == SET_GESTURE_PW) || (DIRECTION_TAG == FORCED_SET_GESTURE_PW))
                {
                    String old_pw = LockUtil.getGesturePwCypher();
                    if(TextUtils.isEmpty(old_pw))
                    {
                        action_set_pw = 0;
                        setGesturePw(password);
                    }
                    else
                    {
                        action_set_pw = 1;
                        clearGesturePw(password);
                    }
                }
                else if(DIRECTION_TAG == CHANGE_GESTURE_PW)
                {
                    changeGesturePw(password);
                }
                else if(DIRECTION_TAG == FORGET_GESTURE_PW)
                {
                    setGesturePw(password);
                }
                else if(DIRECTION_TAG == COMPARE_GESTURE_PW)
                {
                    compareGesturePw(password);
                }
            }
        });


        // In compare mode the back arrow is hidden and swipe-back is off, and onKeyDown depends on
        // that hidden arrow to keep the lock screen from being dismissed.
        if(DIRECTION_TAG == COMPARE_GESTURE_PW)
        {
            forget_gesture.setVisibility(View.VISIBLE);
            back.setVisibility(View.INVISIBLE);
            setSwipeBackEnable(false);
        }
        else
        {
            back.setVisibility(View.VISIBLE);
            forget_gesture.setVisibility(View.INVISIBLE);
            setSwipeBackEnable(true);
        }

        if(DIRECTION_TAG == SET_GESTURE_PW || DIRECTION_TAG == FORCED_SET_GESTURE_PW)
        {
            title.setText(R.string.gesture_input);
            tip.setVisibility(View.INVISIBLE);
        }
        else if(DIRECTION_TAG == CHANGE_GESTURE_PW)
        {
            title.setText(R.string.gesture_input_old);
            tip.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * 比较手势密码
     * @param new_pw
     */
    private void compareGesturePw(String new_pw)
    {
        // The comparison ignores case; a null drawing always counts as wrong.
        if(new_pw != null && new_pw.equalsIgnoreCase(
                MysoftAesCrypt.decrypt(LockUtil.getGesturePwCypher())))
        {
            ninePointView.clear();
            compare_pw_err_count = 0;

            // Finishes after either branch, so the caller gets RESULT_OK only when no scheme jump
            // was pending.
            if (appRunningJumpByScheme)
            {
                AppProcessControlUtil.jumpByScheme();
                appRunningJumpByScheme = false;
            }
            else
            {
                setResult(RESULT_OK);
            }
            finishActivity();
        }
        else
        {
            showErrorTip();
            showErrorUI();
            // Uses == rather than >=, so the dialog opens on the fifth failure only; the dialog
            // cannot be cancelled, so the user is steered to log in again.
            if(compare_pw_err_count == 5)
            {
                showReLoginOneBtnPromptDialog();
            }
        }
    }

    private void showErrorTip(){
        // Increments before building the text, so the count shown is the tries left: the first
        // failure gives 5 - 1 = 4, the fifth gives 0.
        compare_pw_err_count++;

        tip.setVisibility(View.VISIBLE);

        String errorTip = getString(R.string.gesture_pw_error, (5-compare_pw_err_count));
        tip.setText(Html.fromHtml(errorTip));
    }

    /*
     * 更改手势密码
     * @param new_pw
     */
    private void changeGesturePw(String new_pw)
    {
        // Two stages: until the old pattern matches, drawings are checked against the stored
        // cipher; after that they feed the two-step setGesturePw.
        if (!isFinishChangePwStepOne)
        {
            if(new_pw != null && new_pw.equalsIgnoreCase(
                    MysoftAesCrypt.decrypt(LockUtil.getGesturePwCypher())))
            {
                ninePointView.clear();
                compare_pw_err_count = 0;
                // Once set, this stays true for the life of the instance, so a mismatched new
                // pattern sends the user back to drawing the new one, not the old one.
                isFinishChangePwStepOne = true;

                title.setText(R.string.gesture_input_new);
                tip.setVisibility(View.INVISIBLE);
            }
            else
            {
                showErrorTip();
                showErrorUI();
                if(compare_pw_err_count == 5)
                {
                    showReLoginOneBtnPromptDialog();
                }
            }
        }
        else
        {
            setGesturePw(new_pw);
        }
    }

    private void showReLoginTwoBtnPromptDialog()
    {
        final TwoBtnPromptDialog mBtnPromptDialog = new TwoBtnPromptDialog(this);
        mBtnPromptDialog.setPromptLeftBtnText(R.string.cancel);
        mBtnPromptDialog.setPromptRightBtnText(R.string.gesture_re_login);
        mBtnPromptDialog.setPromptLeftBtnClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mBtnPromptDialog.closePromptDialog();

            }
        });

        mBtnPromptDialog.setPromptRightBtnClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mBtnPromptDialog.closePromptDialog();

                // Marks the lock as closed and logs out before the request; if setPatternLock
                // returns false, only the no-network toast is shown.
                LockUtil.saveGesturePwOpenState(false);
                LoginUtil.logout(SetGesturePwActivity.this);
                if(!SettingV3HttpService.setPatternLock(SetGesturePwActivity.this, mHandler, "", false))
                {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                    ninePointView.clear();
                }
            }
        });
        mBtnPromptDialog.showPromptDialog(R.string.gesture_re_login_and_close,
                TwoBtnPromptDialog.ContentPosition.LEFT);
    }

    private void showReLoginOneBtnPromptDialog()
    {
        final OneBtnPromptDialog mBtnPromptDialog = new OneBtnPromptDialog(this);
        mBtnPromptDialog.setCancelable(false);
        mBtnPromptDialog.setPromptBtnText(R.string.gesture_re_login);
        mBtnPromptDialog.setPromptBtnClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBtnPromptDialog.closePromptDialog();

                LoginUtil.logout(SetGesturePwActivity.this);
            }
        });
        mBtnPromptDialog.showPromptDialog(R.string.gesture_error_limit, TwoBtnPromptDialog.ContentPosition.LEFT);
    }

    /**
     * 清除手势密码
     * @param old_pw
     */
    private void clearGesturePw(String old_pw)
    {
        // When the drawing matches, the stored pattern is cleared on the server side through
        // setPatternLock; a false return is treated as no network and the board is cleared for
        // another try.
        if(old_pw != null && old_pw.equalsIgnoreCase
                (MysoftAesCrypt.decrypt(LockUtil.getGesturePwCypher())))
        {
            if(!SettingV3HttpService.setPatternLock(SetGesturePwActivity.this,
                    SetGesturePwActivity.this.mHandler,  "", false))
            {
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                ninePointView.clear();
            }
        }
        else
        {
            showErrorTip();
            showErrorUI();
            if(compare_pw_err_count == 5)
            {
                showReLoginOneBtnPromptDialog();
            }
        }
    }

    /**
     * 设置手势密码
     * @param firstPassword
     */
    private void setGesturePw(String firstPassword) {

        if (flag == 0)
        {
            // A drawing that is empty or shorter than 3 characters is discarded without moving to
            // the next step; listening restarts and the board is cleared.
            if(TextUtils.isEmpty(firstPassword) || firstPassword.length()<3){
                ninePointView.startListening();
                ninePointView.clear();
                return;
            }

            this.firstPassword = firstPassword;
            flag++;
            ninePointView.clear();

            title.setText(R.string.gesture_input_again);
            tip.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Here the parameter holds the confirming drawing, and this.firstPassword holds the
            // drawing from the step before.
            String secondPassword = firstPassword;
            this.secondPassword = secondPassword;


            // Both drawings must be equal by StringUtils.Compare; only then is the pattern sent,
            // and the final result is handled in handleMessage.
            if( !TextUtils.isEmpty(secondPassword)
                    && StringUtils.Compare(this.firstPassword,
                    this.secondPassword) == 0)
            {
                if(!SettingV3HttpService.setPatternLock(SetGesturePwActivity.this,
                        SetGesturePwActivity.this.mHandler, firstPassword, true))
                {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                    ninePointView.clear();
                }
            }
            else
            {
                // After a mismatch the title goes back to the first-drawing prompt that fits the
                // mode, so the user draws both patterns again.
                if(DIRECTION_TAG == CHANGE_GESTURE_PW)
                {
                    title.setText(R.string.gesture_input_new);
                }
                else
                {
                    title.setText(R.string.gesture_input);
                }

                tip.setVisibility(View.VISIBLE);
                String errorTipNeedSet = "<font color=\"#e75353\">" + getString(R.string.gesture_error_need_set) + "</font>";
                tip.setText(Html.fromHtml(errorTipNeedSet));

                // Clearing flag and both stored drawings means the next drawing starts a fresh
                // pair.
                flag = 0;
                this.firstPassword = StringUtils.BLANK_STRING;
                this.secondPassword = StringUtils.BLANK_STRING;
                showErrorUI();
            }
        }
    }

    private void showErrorUI()
    {
        // Stops input and dims the lines so the wrong pattern stays on screen briefly; after 250
        // ms the board is cleared, the primary color comes back and listening resumes.
        ninePointView.stopListening();
        ninePointView.setPaintStyle(ThemeUtils.sPrimaryDisableColor);

        // new Handler() binds to the looper of the calling thread, so the delayed reset runs on
        // that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ninePointView.clear();
                ninePointView.setPaintStyle(ThemeUtils.sPrimaryColor);
                ninePointView.startListening();
            }
        }, 250);
    }

    @Override
    public void onBackPressedSupport() {

        action_set_pw = -1;
        flag = 0;
        compare_pw_err_count = 0;

        // The forced mode offers no way out except logging out; other modes just close.
        if(DIRECTION_TAG == FORCED_SET_GESTURE_PW)
        {
            LoginUtil.logout(SetGesturePwActivity.this);
        }
        else
        {
            finishActivity();
        }
    }

    @Override
    protected void onResume() {
        // Written before super.onResume so that this instance's mode wins again after another
        // instance has changed the shared static.
        DIRECTION_TAG = ownDirectionTag;
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Clears the per-flow counters and the static scheme-jump flag so a later instance does
        // not inherit a pending jump.
        action_set_pw = -1;
        flag = 0;
        compare_pw_err_count = 0;
        appRunningJumpByScheme = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A hidden back arrow means compare mode; the back key then moves the whole task to the
        // background instead of closing the lock screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && back.getVisibility() == View.INVISIBLE)
        {
            moveTaskToBack(true);
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void finishActivity()
    {
        // Along with finishing, the instance is passed to popActivity on the shared activity
        // manager, which keeps that list in step with the closed screen.
        finish();
        MyActivityManager.getActivityManager().popActivity(this);
    }

}
