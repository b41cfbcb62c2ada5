/*
 * Shows one schedule passed in through the intent under "schedule", then refreshes it from the
 * server and redraws it. onCreateView reads the schedule and decides whether it may be edited,
 * binds the views and draws the passed-in copy, then requests the detail. The request callback
 * copies server fields onto that same schedule object and redraws on the UI thread, or, when the
 * failure response has code 0, replaces the whole scroll view with a deleted notice. Only when the
 * stored user id matches the schedule's creator does the header menu appear, offering edit (the
 * result comes back through onActivityResult) and delete (a network call, then local deletion on a
 * worker thread, then finish).
 */
package com.zalrevio.mobileplatform.schedule.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.db.entity.ScheduleV2;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.schedule.entity.DeleteType;
import com.zalrevio.mobileplatform.schedule.entity.RepeatType;
import com.zalrevio.mobileplatform.schedule.http.ScheduleHttpService;
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.webapp.JumpParam;
import com.zalrevio.mobileplatform.webapp.WebAppActivity;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;

public class ScheduleDetailActivity extends SoftBaseActivity {
    /**
     * The schedule every redraw reads; the detail callback changes it in place and
     * onActivityResult replaces it with the edited copy.
     */
    private ScheduleV2 schedule;
    /**
     * Decided in initData before initView reads it; if getIntent returned null it keeps its
     * default of true.
     */
    private boolean editable = true;
    private TextView content;
    private TextView time;
    private TextView noticeType;
    private View repeatDivider;
    private LinearLayout repeatLayout;
    private TextView repeatType;
    private LinearLayout businessLayout;
    private TextView businessLabel;
    private View noticeDivider;
    private ScrollView rootView;

    /**
     * Inflated on the first menu toggle and reused on every later toggle, together with dropMenu.
     */
    private View popView;
    private PopupWindow dropMenu;

    /**
     * Handed to ScheduleHelper.showRepeatScheduleDeleteDialog when a repeating schedule is
     * deleted.
     */
    private AlertDialog popupWindow;

    @Override
    protected void onCreateView(Bundle bundle) {
        // Order matters: initView reads editable, which initData sets, and the detail callback
        // redraws views that initView must already have bound.
        setContentView(R.layout.activity_schedule_detail);
        initData();
        initView();
        getScheduleDetail();
    }

    @Override
    public void handleMessage(Message msg) {

    }

    private void initData() {
        Intent intent = getIntent();
        if (null != intent) {
            schedule = intent.getParcelableExtra("schedule");

            // The creator check ignores case, and because the schedule's creator id must be
            // non-empty, an empty stored id never grants editing.
            String userId = (String) SpfUtil.getValue("wzs_user_id", "");
            if (null != schedule && !TextUtils.isEmpty(schedule.wzsUserId) && userId.equalsIgnoreCase(schedule.wzsUserId)) {
                editable = true;
            } else {
                editable = false;
            }
        }
    }

    private void initView() {
        setDividerVisibility(View.VISIBLE);
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.schedule);

        // 只有创建人才能编辑日程
        if (editable) {
            // The right header button becomes the toggle for the edit/delete drop menu.
            setRightTwoVisibility(View.VISIBLE);
            setRightTwoBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_menu));
            setRightTwoLayoutClickListener(view -> toggleDropMenu());
        } else {
            setRightTwoVisibility(View.GONE);
        }

        content = findViewById(R.id.content);
        time = findViewById(R.id.time);
        noticeType = findViewById(R.id.noticeType);
        repeatDivider = findViewById(R.id.repeatDivider);
        repeatLayout = findViewById(R.id.repeatLayout);
        repeatType = findViewById(R.id.repeatType);
        businessLayout = findViewById(R.id.businessLayout);
        businessLabel = findViewById(R.id.businessLabel);
        noticeDivider = findViewById(R.id.noticeDivider);
        rootView = findViewById(R.id.rootView);

        // Draws the intent's copy at once so the page is filled while the detail request is still
        // running.
        loadScheduleView();
    }

    private void getScheduleDetail() {
        // 没网显示不了日程详情
        if (NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet) {
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
            return;
        }

        // The callback makes all view changes through runOnUiThread.
        ScheduleHttpService.getScheduleDetail(ScheduleDetailActivity.this, schedule, (bSuccess, response, bean) -> {
            if (bSuccess) {
                if (null != bean && null != schedule) {
                    schedule.content = bean.content;
                    schedule.noticeType = bean.noticeType;
                    schedule.appCode = bean.appCode;
                    schedule.repeatType = bean.repeatType;
                    schedule.repeatLimitType = bean.repeatLimitType;
                    // Server start and end times replace the local ones only for a non-repeating
                    // schedule or when the local value is empty; a repeating schedule keeps the
                    // times it arrived with, while the server's series times go into
                    // originalStartTime and originalEndTime.
                    if (schedule.repeatType == RepeatType.NONE.value() || TextUtils.isEmpty(schedule.startTime))
                        schedule.startTime = bean.startTime;
                    if (schedule.repeatType == RepeatType.NONE.value() || TextUtils.isEmpty(schedule.endTime))
                        schedule.endTime = bean.endTime;
                    schedule.originalStartTime = bean.originalStartTime;
                    schedule.originalEndTime = bean.originalEndTime;
                    schedule.repeatFreq = bean.repeatFreq;
                    schedule.repeatInterval = bean.repeatInterval;
                    schedule.openUrl = bean.openUrl;
                    schedule.allDay = bean.allDay;
                    schedule.repeatDelete = bean.repeatDelete;
                    schedule.repeatUntilTime = bean.repeatUntilTime;
                    schedule.repeatCount = bean.repeatCount;

                    runOnUiThread(() -> loadScheduleView());
                }
            } else {
                // 当前日程已经被删除了
                if (null != response && response.code == 0) {
                    runOnUiThread(() -> {
                        // Hiding the menu button stops the user from editing or deleting a
                        // schedule that no longer exists.
                        setRightTwoVisibility(View.GONE);

                        // All content is dropped and one centered TextView is added;
                        // FrameLayout.LayoutParams fit because ScrollView is a FrameLayout.
                        rootView.removeAllViews();

                        TextView textView = new TextView(ScheduleDetailActivity.this);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        textView.setLayoutParams(params);
                        // The server's message is preferred and the built-in deleted tip is used
                        // only when that message is empty.
                        if (TextUtils.isEmpty(response.message))
                            textView.setText(R.string.sc_deleted_tip);
                        else
                            textView.setText(response.message);
                        textView.setTextColor(ContextCompat.getColor(ScheduleDetailActivity.this, R.color.main_text_right_color));
                        textView.setTextSize(15);
                        Drawable drawable = ContextCompat.getDrawable(ScheduleDetailActivity.this, R.drawable.icon_report_none);
                        // setCompoundDrawables draws nothing until the drawable has bounds, so
                        // they are set to its intrinsic size first.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        textView.setCompoundDrawables(null, drawable, null, null);
                        textView.setCompoundDrawablePadding(DensityUtils.dip2px(20));
                        textView.setGravity(Gravity.CENTER);

                        rootView.addView(textView);
                    });
                }
            }
        });
    }

    /**
     * With a null schedule the views keep whatever they showed before.
     */
    private void loadScheduleView() {
        if (null != schedule) {
            content.setText(schedule.content);
            String start = getString(R.string.start);
            String startTime = schedule.startTime;
            String end = getString(R.string.end);
            String endTime = schedule.endTime;
            // Builds two lines, label and time joined by a colon; with labels "Start" and "End"
            // and times "09:00" and "10:00" it shows "Start:09:00" above "End:10:00".
            time.setText(start + ":" + startTime + "\n" + end + ":" + endTime);
            ScheduleHelper.setNoticeTypeLabel(getBaseContext(), noticeType, schedule);
            // The label is looked up by the numeric repeat type; a code with no entry in the map
            // passes null to setText.
            repeatType.setText(ScheduleHelper.repeatTypeMap.get(schedule.repeatType));

            // The business link row is hidden when the app code is "20005" or there is no openUrl;
            // appCode is dereferenced here, so it must not be null.
            if (schedule.appCode.equalsIgnoreCase("20005") || TextUtils.isEmpty(schedule.openUrl)) {
                noticeDivider.setVisibility(View.VISIBLE);
                businessLayout.setVisibility(View.GONE);
            } else {
                noticeDivider.setVisibility(View.GONE);
                businessLayout.setVisibility(View.VISIBLE);

                // The listener is reset on every redraw and reads schedule.openUrl at click time,
                // so it follows the latest schedule.
                businessLabel.setOnClickListener(view -> {
                    // The source label is the business detail string and the schedule string
                    // joined by "|".
                    String label = getString(R.string.sc_business_detail) + "|" + getString(R.string.schedule);
                    JumpParam param = new JumpParam(ScheduleDetailActivity.this, schedule.openUrl);
                    param.setSource(label);
                    WebAppActivity.jumpToWebPage(param);
                });
            }
        }
    }

    /**
     * Each call flips the menu between shown and dismissed.
     */
    private void toggleDropMenu() {
        if (null == popView)
            popView = LayoutInflater.from(this).inflate(R.layout.view_contact_detail_drop_menu, null);

        if (null == dropMenu)
            dropMenu = new PopupWindow(popView, DensityUtils.dip2px(230), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        dropMenu.setBackgroundDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_contact_detail_drop_menu));
        dropMenu.setOutsideTouchable(true);

        // Item texts and listeners are (re)attached only when the menu is about to be shown.
        if (!dropMenu.isShowing()) {
            TextView dropItem1 = popView.findViewById(R.id.dropItem1);
            dropItem1.setText(R.string.modify_schedule);
            dropItem1.setOnClickListener(view -> {
                if (null != dropMenu && dropMenu.isShowing())
                    dropMenu.dismiss();

                // Opens the edit page; its result returns to onActivityResult under
                // ScheduleHelper.EDIT_SCHEDULE.
                ScheduleHelper.editScheduleForResult(ScheduleDetailActivity.this, schedule, true);
            });

            TextView dropItem2 = popView.findViewById(R.id.dropItem2);
            dropItem2.setText(R.string.delete_schedule);
            dropItem2.setOnClickListener(view -> {
                if (null != dropMenu && dropMenu.isShowing())
                    dropMenu.dismiss();

                if (NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                    return;
                }

                // A non-repeating schedule is deleted at once as a single item; a repeating one
                // first asks which scope to delete and passes the chosen type to deleteSchedule.
                if (schedule.repeatType == RepeatType.NONE.value()) {
                    deleteSchedule(DeleteType.THIS.ordinal());
                } else {
                    ScheduleHelper.showRepeatScheduleDeleteDialog(ScheduleDetailActivity.this, popupWindow, (logType) -> deleteSchedule(logType));
                }
            });
        }

        if (dropMenu.isShowing()) {
            dropMenu.dismiss();
        } else {
            // The x offset puts the 230dp-wide menu flush with the right screen edge: on a 1080px
            // screen at 3x density the menu is 690px wide, so it starts 390px from the left; the
            // small negative y offset lifts it 0.7dp onto the header.
            dropMenu.showAsDropDown(mHeadView, DensityUtils.screenWidth - DensityUtils.dip2px(230), DensityUtils.dip2px(-0.7f));
        }
    }

    private void deleteSchedule(int deleteType) {
        // The progress dialog is hidden on both the success and the failure path.
        showProgressDialog();
        ScheduleHttpService.deleteSchedule(ScheduleDetailActivity.this, schedule, deleteType, (bSuccess, response, item, logType) -> {
            if (bSuccess) {
                // Local deletion runs on a new thread; hideProgressDialog is called from that
                // thread, and only finish is posted back to the UI thread.
                new Thread(() -> {
                    ScheduleHelper.deleteScheduleLocal(item, logType);
                    hideProgressDialog();
                    runOnUiThread(() -> finish());
                }).start();
            } else {
                hideProgressDialog();
                ToastUtil.showToastDefault(getBaseContext(), R.string.sc_delete_fail);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the edit page that carries data replaces the schedule; the
        // returned object replaces it whole rather than being merged.
        if (requestCode == ScheduleHelper.EDIT_SCHEDULE && resultCode == RESULT_OK && null != data) {
            schedule = data.getParcelableExtra("schedule");
            loadScheduleView();
        }
    }
}
