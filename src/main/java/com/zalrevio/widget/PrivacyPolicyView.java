/*
 * A horizontal row with a checkbox-style icon and two short texts, used to record agreement to a
 * privacy policy. The agreement flag is a static field, so every instance and the static
 * isAgreePrivacyPolicy check read the same value for the life of the process. Tapping the icon
 * flips the flag and redraws that icon. Tapping the second text opens the policy page in
 * WebAppActivity, and tipAgreePrivacyPolicy shows a reminder toast.
 */
package com.zalrevio.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrevio.common.http.Constant;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;

public class PrivacyPolicyView extends LinearLayout {

    private Context context;
    private ImageView icon;
    private TextView textView1, textView2;
    /**
     * Shared by all instances, so a view created later shows the current value. Toggling, however,
     * updates only the icon of the view it was called on.
     */
    private static boolean IS_AGREE = false;

    public PrivacyPolicyView(Context context) {
        super(context);
        initView(context);
    }

    public PrivacyPolicyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PrivacyPolicyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBaselineAligned(false);
        //handle icon
        icon = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(DensityUtils.dip2px(12), DensityUtils.dip2px(12));
        layoutParams.rightMargin = DensityUtils.dip2px(2);
        icon.setLayoutParams(layoutParams);
        // This must come after the icon is created, because toggleIcon sets its drawable; the
        // initial image reflects the shared flag.
        toggleIcon(isAgreePrivacyPolicy());
        ViewUtil.enlargeClickRect(icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setOnClickListener(view -> {
            toggleAgreePrivacyPolicy(!isAgreePrivacyPolicy());
        });
        addView(icon);
        //handle textView1
        textView1 = new TextView(context);
        textView1.setText(R.string.agree_privacy_policy_tip1);
        textView1.setTextColor(ContextCompat.getColor(context, R.color.White));
        textView1.setTextSize(10f);
        textView1.setGravity(Gravity.CENTER);
        addView(textView1);
        //handle textView2
        textView2 = new TextView(context);
        textView2.setText(R.string.agree_privacy_policy_tip2);
        textView2.setTextColor(ThemeUtils.sPrimaryColor);
        textView2.setTextSize(10f);
        textView2.setGravity(Gravity.CENTER);
        textView2.setOnClickListener(view -> {
            // The cast requires the view to have been created with an Activity context; with any
            // other context, a tap throws ClassCastException. The page address is built from
            // Constant.PRIVACY_POLICY, and the JumpParam flags set how the page's buttons behave.
            JumpParam jumpParam = new JumpParam((Activity) context, Constant.getV3AddressURL(true, Constant.PRIVACY_POLICY));
            jumpParam.setShowBottomOk(true);
            jumpParam.setCanBackToPre(false);
            jumpParam.setShowRightTwo(false);
            WebAppActivity.jumpToWebPage(jumpParam);
        });
        addView(textView2);
    }

    public void toggleAgreePrivacyPolicy(boolean isAgree) {
        IS_AGREE = isAgree;
        toggleIcon(isAgree);
    }

    /**
     * In the checked state the theme's checked drawable is used as is; in the unchecked state the
     * unchecked drawable is tinted gray.
     */
    private void toggleIcon(boolean isAgree) {
        if (isAgree) {
            icon.setImageDrawable(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_checked));
        } else {
            Drawable drawable = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_right_uncheck);
            drawable.setTint(Color.GRAY);
            icon.setImageDrawable(drawable);
        }
    }

    public static boolean isAgreePrivacyPolicy() {
        return IS_AGREE;
    }

    /**
     * Only shows the reminder toast and leaves the agreement flag unchanged.
     */
    public static void tipAgreePrivacyPolicy(Context context) {
        ToastUtil.showToastDefault(context, R.string.agree_privacy_policy);
    }
}
