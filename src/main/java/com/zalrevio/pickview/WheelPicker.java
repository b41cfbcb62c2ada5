/*
 * Builds and shows a bottom-anchored dialog. Its content is a top bar, an optional thin line, and
 * a centre view supplied by the subclass. The setters only store style fields, which are read when
 * something is built. createWheelView copies the wheel styles into each new wheel. show builds the
 * dialog once, on its first call, so most style and title setters must run before the wheels or
 * the dialog exist. The right-hand bar text dismisses the dialog and then calls onSubmit. onShow
 * runs before every show.
 */
package com.zalrevio.pickview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Bottom dialog with a cancel / title / submit bar above a centre view of wheels. Subclasses build
 * the centre view and handle the submit.
 */
public abstract class WheelPicker {

    protected Activity activity;
    private Dialog dialog;
    private CharSequence titleText = "";
    private boolean topLineVisible = true;
    private int topLineColor = 0xFFDDDDDD;
    private int cancelTextColor = Color.BLACK;
    private int submitTextColor = Color.BLACK;
    private int textColor = 0xFF0288CE;
    private int labelTextColor = 0xFF0288CE;
    private int dividerColor = 0xFF83CDE6;
    private boolean dividerVisible = true;
    private boolean cycleDisable = true;
    private boolean useWeight = true;
    /**
     * Set in the constructor rather than here because dp needs the activity's display metrics.
     */
    private int topPadding;
    /**
     * -1 leaves each wheel's own padding; createWheelView passes the value on only when it is 0 or
     * more.
     */
    private int textPadding = -1;
    private boolean canceledOnTouchOutside = true;
    /**
     * Read by subclasses; nothing in this class uses it beyond the setter.
     */
    protected boolean resetWhileWheel = true;

    public WheelPicker(Activity activity) {
        this.activity = activity;
        topPadding = dp(8);
    }

    /**
     * Called once, from the first show, to build the wheels that sit below the bar.
     */
    protected abstract View makeCenterView();

    protected abstract void onSubmit();

    /**
     * Converts dp to whole pixels by truncation: 0.5 dp at density 1.5 gives 0.75, which becomes
     * 0.
     */
    protected int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    /**
     * Each wheel takes the picker's style at the moment it is created, so later setter calls do
     * not reach wheels that already exist.
     */
    protected WheelView createWheelView() {
        WheelView wheelView = new WheelView(activity);
        wheelView.setTextColor(textColor);
        wheelView.setLabelTextColor(labelTextColor);
        wheelView.setDividerColor(dividerColor);
        wheelView.setDividerVisible(dividerVisible);
        wheelView.setCycleDisable(cycleDisable);
        if (textPadding >= 0) {
            wheelView.setTextPadding(textPadding);
        }
        // With weight, every wheel gets width 0 and weight 1, so the wheels split the row equally;
        // without it, each wheel is as wide as it measures.
        if (useWeight) {
            wheelView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        } else {
            wheelView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return wheelView;
    }

    private View makeTopBar() {
        RelativeLayout bar = new RelativeLayout(activity);
        // Horizontal padding is fixed at 12 dp; only the top and bottom padding follow
        // setTopPadding.
        bar.setPadding(dp(12), topPadding, dp(12), topPadding);
        // -2 is WRAP_CONTENT; this left-aligned, vertically centred text only dismisses the
        // dialog.
        TextView cancel = makeBarText("取消", cancelTextColor);
        cancel.setOnClickListener(v -> dismiss());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        bar.addView(cancel, lp);
        // The title is read here, when the bar is built, so setTitleText after the first show does
        // not change the bar already on screen.
        TextView title = makeBarText(titleText, Color.BLACK);
        lp = new RelativeLayout.LayoutParams(-2, -2);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(title, lp);
        TextView submit = makeBarText("确定", submitTextColor);
        // dismiss runs before onSubmit, so the dialog is already closing when the subclass reports
        // the picked values.
        submit.setOnClickListener(v -> {
            dismiss();
            onSubmit();
        });
        lp = new RelativeLayout.LayoutParams(-2, -2);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        bar.addView(submit, lp);
        return bar;
    }

    private TextView makeBarText(CharSequence text, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setPadding(dp(8), dp(6), dp(8), dp(6));
        return view;
    }

    /**
     * The dialog is built on the first show, so setters called before then shape it.
     */
    public void show() {
        // Everything in this block runs once per picker; later shows reuse the same dialog and
        // centre view, so the wheels keep their positions.
        if (dialog == null) {
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.addView(makeTopBar());
            if (topLineVisible) {
                View line = new View(activity);
                line.setBackgroundColor(topLineColor);
                // -1 is MATCH_PARENT; the max keeps the line at least 1 px tall, since dp(0.5f)
                // truncates to 0 at density 1.
                root.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f))));
            }
            // The centre view is built after the bar and the line, so it is added below them.
            View center = makeCenterView();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            root.addView(center, lp);
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(root);
            // The current value is applied at build time; setCanceledOnTouchOutside also updates
            // the dialog once it exists.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background leaves only the white root visible. Bottom
                // gravity with full width and wrapped height turns the dialog into a sheet at the
                // foot of the screen.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // onShow runs before dialog.show on every call, so a subclass can set wheel positions
        // before the dialog appears.
        onShow();
        dialog.show();
    }

    /**
     * Runs before each show, after the centre view exists.
     */
    protected void onShow() {
    }

    public void dismiss() {
        // Does nothing before the first show or when the dialog is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
    }

    public CharSequence getTitleText() {
        return titleText;
    }

    public void setTitleText(CharSequence titleText) {
        this.titleText = titleText;
    }

    public boolean getTopLineVisible() {
        return topLineVisible;
    }

    /**
     * Read only while the dialog is built, so it takes effect only before the first show.
     */
    public void setTopLineVisible(boolean topLineVisible) {
        this.topLineVisible = topLineVisible;
    }

    public void setTopLineColor(int topLineColor) {
        this.topLineColor = topLineColor;
    }

    /**
     * Pixels, not dp; it replaces the 8 dp default for the bar's top and bottom padding.
     */
    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    public int getCancelTextColor() {
        return cancelTextColor;
    }

    public void setCancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
    }

    public int getSubmitTextColor() {
        return submitTextColor;
    }

    public void setSubmitTextColor(int submitTextColor) {
        this.submitTextColor = submitTextColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getLabelTextColor() {
        return labelTextColor;
    }

    public void setLabelTextColor(int labelTextColor) {
        this.labelTextColor = labelTextColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public boolean getDividerVisible() {
        return dividerVisible;
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
    }

    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
    }

    public void setUseWeight(boolean useWeight) {
        this.useWeight = useWeight;
    }

    public void setTextPadding(int textPadding) {
        this.textPadding = textPadding;
    }

    /**
     * When true, changing an outer wheel (year, month, hour) moves the inner wheels back to their
     * first item; when false they keep their value where the new range allows it.
     */
    public void setResetWhileWheel(boolean resetWhileWheel) {
        this.resetWhileWheel = resetWhileWheel;
    }
}
