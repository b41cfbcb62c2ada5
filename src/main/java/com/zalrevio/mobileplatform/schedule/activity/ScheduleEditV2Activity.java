/*
 * Lets the user edit one schedule entry, kept in the public schedule field that every step here
 * reads and changes in place. initData picks the page mode and fills the entry, either from the
 * intent or from the cached defaults and the chosen date. The time rows open a date picker or a
 * date-time picker, depending on the all-day flag, and notice and repeat choices come back through
 * onActivityResult. Finishing validates, asks first when a loaded repeating entry is changed, then
 * posts it. Holding the mic records to mPcmPath, and on release a background task translates that
 * file.
 */
package com.zalrevio.mobileplatform.schedule.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zalrevio.common.util.DensityUtils;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.db.CacheUtil;
import com.zalrevio.db.entity.CacheConfigV2;
import com.zalrevio.db.entity.ScheduleV2;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.schedule.entity.ALL_DAY_STATUS;
import com.zalrevio.mobileplatform.schedule.entity.RepeatType;
import com.zalrevio.mobileplatform.schedule.http.ScheduleHttpService;
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.mobileplatform.voice.util.XunFeiUtil;
import com.zalrevio.pickview.DatePicker;
import com.zalrevio.pickview.DateTimePicker;
import com.zalrevio.speechrecognitionview.RecognitionProgressView;
import com.zalrevio.util.DialogUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.popwindow.EasyPopup;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.apache.cordova.MAudio.MAudio;

/**
 * Creates or edits one schedule entry. Extras: "schedule" (edit) or "selectDate" yyyy-MM-dd
 * (new). The helper classes of this package do the work on the views; on save the entry goes to
 * save-schedule, then to the local store, and is returned as RESULT_OK extra "schedule".
 */
public class ScheduleEditV2Activity extends SoftBaseActivity {

    /**
     * The mode is set once in initData: MODIFY when the entry's appCode matches
     * ScheduleHelper.APP_CODE, otherwise OUTER_MODIFY.
     */
    public enum PageMode {
        ADD,          // 新建
        MODIFY,       // 修改本应用的日程
        OUTER_MODIFY  // 其他应用的日程：内容与时间只读
    }

    /**
     * Set in initData before any view is filled, then changed in place until saveEdit posts it.
     */
    public ScheduleV2 schedule;
    public PageMode pageMode = PageMode.ADD;
    public int[] heights;
    public int[] colors;
    public MAudio.AudioParam mAudioParam = new MAudio.AudioParam();
    /**
     * Volatile so a write on one thread is seen at once by code reading it on another.
     */
    public volatile boolean mIsRecording;
    /**
     * Recording file; translateVoice does nothing while no file exists at this path.
     */
    public String mPcmPath = "";
    /**
     * Runs TranslateVoiceTask. onDestroy shuts it down and sets it to null, which translateVoice
     * checks.
     */
    public ExecutorService executorService = Executors.newCachedThreadPool();
    public Dialog mTranslateDialog;

    /**
     * Repeat type as loaded, not as edited. onFinishClick uses it, so the repeat tip depends on
     * what the stored entry was.
     */
    private int loadedRepeatType = RepeatType.NONE.value();
    /**
     * True while the mic is held; the delayed check after an early release reads it.
     */
    private boolean micPressed;
    /**
     * Countdown subscription, disposed on release, on a new countdown and in onDestroy.
     */
    private Disposable mCountDownDisposable;
    /**
     * Kept so a second picker is not opened over the first, and so onDestroy can dismiss both.
     */
    private DatePicker datePicker;
    private DateTimePicker dateTimePicker;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_schedule_edit_v2);
        // Must run before the title is set, since the title depends on pageMode.
        initData();
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(pageMode == PageMode.ADD ? R.string.mp_sc_create : R.string.modify_schedule);
        setDividerVisibility(View.VISIBLE);
        setRightTwoVisibility(View.VISIBLE);
        setRightTwoContent(R.string.finish);
        setRightTwoLayoutClickListener(v -> onFinishClick());
        findViewById(R.id.mic_bg).setBackground(ThemeUtils.getInstance().getShape(6));
        new ResetVisibleViewsAction(this).invoke();
    }

    private void initData() {
        schedule = getIntent().getParcelableExtra("schedule");
        if (schedule != null) {
            // equalsIgnoreCase makes case irrelevant, and a null appCode gives OUTER_MODIFY.
            pageMode = ScheduleHelper.APP_CODE.equalsIgnoreCase(schedule.appCode) ? PageMode.MODIFY : PageMode.OUTER_MODIFY;
            loadedRepeatType = schedule.repeatType;
            // A repeating entry is edited as its series, which starts at the original times.
            if (schedule.repeatType != RepeatType.NONE.value() && !TextUtils.isEmpty(schedule.originalStartTime)
                    && !TextUtils.isEmpty(schedule.originalEndTime)) {
                schedule.startTime = schedule.originalStartTime;
                schedule.endTime = schedule.originalEndTime;
            }
            // An existing entry keeps its own allDay, noticeType and times; the cached defaults
            // below apply only to new entries.
            return;
        }
        pageMode = PageMode.ADD;
        CacheConfigV2 cache = CacheUtil.INSTANCE.selfCache();
        schedule = new ScheduleV2();
        schedule.allDay = cache.allDay;
        schedule.noticeType = cache.noticeType;
        // today and the selectDate extra are compared as strings, so both must be in the format1
        // form.
        String today = ScheduleHelper.format1.format(new Date());
        String date = getIntent().getStringExtra("selectDate");
        if (TextUtils.isEmpty(date)) {
            date = today;
        }
        // All-day: both times use the selected date with the cached all-day start and end times.
        if (schedule.allDay == ALL_DAY_STATUS.OPEN.ordinal()) {
            schedule.startTime = date + " " + cache.allDayStartTime;
            schedule.endTime = date + " " + cache.allDayEndTime;
        } else {
            Calendar start = Calendar.getInstance();
            try {
                if (date.equals(today)) {
                    // Today: from the next full hour.
                    start.add(Calendar.HOUR_OF_DAY, 1);
                    // At 14:20 this gives a start of 15:00 and an end of 16:00. At 23:20 the hour
                    // wraps, so the entry starts at 00:00 on the next day.
                    start.set(Calendar.MINUTE, 0);
                } else {
                    start.setTime(ScheduleHelper.format4.parse(date + " " + CacheUtil.DEFAULT_START_TIME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            schedule.startTime = ScheduleHelper.format4.format(start.getTime());
            start.add(Calendar.HOUR_OF_DAY, 1);
            schedule.endTime = ScheduleHelper.format4.format(start.getTime());
        }
        // For a new entry, the original times equal the chosen ones.
        schedule.originalStartTime = schedule.startTime;
        schedule.originalEndTime = schedule.endTime;
    }

    /**
     * Last date a repeating entry is expanded to in the local store.
     */
    public Date getLimitDate() {
        return ScheduleHelper.getScheduleLimitDate(schedule);
    }

    /**
     * Wires both time rows to their picker type and shows the current times.
     */
    public void initTimeLayout() {
        findViewById(R.id.startTimeLayout).setOnClickListener(v -> showPicker(ScheduleHelper.CHOOSE_START_TIME));
        findViewById(R.id.endTimeLayout).setOnClickListener(v -> showPicker(ScheduleHelper.CHOOSE_END_TIME));
        resetTimeShow();
    }

    private void showPicker(int pickType) {
        // Ignores the tap while either picker is open.
        if ((datePicker != null && datePicker.isShowing()) || (dateTimePicker != null && dateTimePicker.isShowing())) {
            return;
        }
        Calendar c = Calendar.getInstance();
        try {
            // If parsing fails, c stays at the current time.
            c.setTime(ScheduleHelper.format4.parse(pickType == ScheduleHelper.CHOOSE_START_TIME ? schedule.startTime : schedule.endTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All-day entries choose only a date, so no time column is offered.
        if (schedule.allDay == ALL_DAY_STATUS.OPEN.ordinal()) {
            datePicker = new DatePickerFactory(this).invoke();
            // Calendar.MONTH is zero-based, so adding 1 gives 1..12.
            datePicker.setSelectedItem(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            datePicker.show(pickType);
        } else {
            dateTimePicker = new DateTimePickerFactory(this).invoke();
            int minute = c.get(Calendar.MINUTE);
            dateTimePicker.setSelectedItem(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), minute - minute % 5);
            dateTimePicker.show(pickType);
        }
    }

    /**
     * Shows start and end: the date and weekday, plus the time unless the entry is all-day.
     */
    public void resetTimeShow() {
        ((TextView) findViewById(R.id.startTimeView)).setText(timeLabel(schedule.startTime));
        ((TextView) findViewById(R.id.endTimeView)).setText(timeLabel(schedule.endTime));
    }

    /**
     * Formats one stored time for display. Any parse failure returns the stored string unchanged
     * instead of failing.
     */
    private String timeLabel(String time) {
        try {
            Date date = ScheduleHelper.format4.parse(time);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            String[] weekDays = getResources().getStringArray(R.array.week_string_array01);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the array must hold seven
            // names starting with Sunday.
            String label = ScheduleHelper.format1.format(date) + " " + weekDays[c.get(Calendar.DAY_OF_WEEK) - 1];
            return schedule.allDay == ALL_DAY_STATUS.OPEN.ordinal() ? label : label + " " + ScheduleHelper.format8.format(date);
        } catch (Exception e) {
            return time;
        }
    }

    /**
     * On uses the theme-tinted switch drawable; off uses the fixed resource.
     */
    public void setAllStatusIcon() {
        ImageView allDay = findViewById(R.id.allDay);
        if (schedule.allDay == ALL_DAY_STATUS.OPEN.ordinal()) {
            allDay.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_switch_on));
        } else {
            allDay.setBackgroundResource(R.drawable.ic_svg_switch_off);
        }
    }

    /**
     * The finish button is active only while there is content.
     */
    public void toggleRightTwoColor(String content) {
        // Null, empty or whitespace-only content disables the button.
        boolean enable = !TextUtils.isEmpty(content) && content.trim().length() > 0;
        setRightTwoTextColor(enable ? ThemeUtils.sPrimaryColor : ThemeUtils.sPrimaryDisableColor);
        setRightTwoLayoutEnable(enable);
    }

    private void onFinishClick() {
        // Only a loaded repeating entry in a modify mode goes through the tip popup; new or
        // non-repeating entries are saved at once.
        if (pageMode != PageMode.ADD && loadedRepeatType != RepeatType.NONE.value()) {
            EasyPopup.create()
                    .setContentView(this, R.layout.view_mp_sc_repeat_edit_tip)
                    .setFocusAndOutsideEnable(true)
                    .setBackgroundDimEnable(true)
                    .setOnViewListener(new RepeatEditTipViewListener(this))
                    .apply()
                    .showAtLocation(baseLayout, Gravity.CENTER, 0, 0);
        } else {
            saveEdit();
        }
    }

    /**
     * Validates and posts the entry. An empty content or bad times end it early with a toast and
     * leave the page open.
     */
    public void saveEdit() {
        // Entries of other apps skip these checks and keep their stored content and times.
        if (pageMode != PageMode.OUTER_MODIFY) {
            String content = ((EditText) findViewById(R.id.editContent)).getText().toString().trim();
            if (content.isEmpty()) {
                ToastUtil.showToastDefault(getBaseContext(), R.string.mp_sc_content_hint);
                return;
            }
            schedule.content = content;
            // All-day times are rebuilt from their date part and the cached all-day times, so a
            // time of day left over from a timed entry does not survive.
            if (schedule.allDay == ALL_DAY_STATUS.OPEN.ordinal()) {
                CacheConfigV2 cache = CacheUtil.INSTANCE.selfCache();
                schedule.startTime = ScheduleHelper.getTimeDate(schedule.startTime) + " " + cache.allDayStartTime;
                schedule.endTime = ScheduleHelper.getTimeDate(schedule.endTime) + " " + cache.allDayEndTime;
            }
            try {
                // Equal start and end pass; only an end strictly before the start is refused. A
                // time that cannot be parsed gets the same tip.
                if (ScheduleHelper.format4.parse(schedule.endTime).before(ScheduleHelper.format4.parse(schedule.startTime))) {
                    ToastUtil.showToastDefault(getBaseContext(), R.string.sc_time_tip);
                    return;
                }
            } catch (Exception e) {
                ToastUtil.showToastDefault(getBaseContext(), R.string.sc_time_tip);
                return;
            }
        }
        ScheduleHelper.repeatTypeConfig(schedule);
        // allDay and noticeType become the defaults of the next new entry.
        new UpdateCacheAction(this).invoke();
        showProgressDialog();
        // When saveSchedule returns false, no reply will come, so the dialog is hidden here.
        // Otherwise SaveEditCallback handles the reply.
        if (!ScheduleHttpService.saveSchedule(this, schedule, new SaveEditCallback(this))) {
            hideProgressDialog();
            ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without data, leaves the entry unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == ScheduleHelper.CHOOSE_NOTICE_TYPE) {
            // A missing extra falls back to the current value.
            schedule.noticeType = data.getIntExtra("noticeType", schedule.noticeType);
            ScheduleHelper.setNoticeTypeLabel(getBaseContext(), (TextView) findViewById(R.id.noticeTypeLabel), schedule);
        } else if (requestCode == ScheduleHelper.CHOOSE_REPEAT_TYPE) {
            schedule.repeatType = data.getIntExtra("repeatType", schedule.repeatType);
            // A repeat type without a map entry leaves the label's old text.
            Integer strId = ScheduleHelper.repeatTypeMap.get(schedule.repeatType);
            if (strId != null) {
                ((TextView) findViewById(R.id.repeatTypeLabel)).setText(strId);
            }
        }
    }

    /*************************** 语音输入 ***************************/

    /**
     * Press: start recording the microphone (55 s at most). Release: stop and turn the recording
     * into text at the caret of the content box.
     */
    public void setMicState(boolean pressed) {
        // Kept up to date so the delayed check after an early release knows whether the mic is
        // held again.
        micPressed = pressed;
        TextView mic = findViewById(R.id.tv_mic);
        RecognitionProgressView progress = findViewById(R.id.rec_progress_ani);
        TextView countDown = findViewById(R.id.tv_count_down);
        if (pressed) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission, the press only asks for it; recording needs a new press
                // once it is granted.
                micPressed = false;
                new RxPermissions(this).request(Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
                    if (!granted) {
                        PermissionUtil.showPermissionTip(this, com.zalrevio.common.R.string.p_record, true);
                    }
                });
                return;
            }
            mic.setText(R.string.search_voice_release_end);
            mic.setTextColor(ThemeUtils.sPrimaryColor);
            mic.setBackground(ThemeUtils.getInstance().getShape(20, 1, ThemeUtils.sPrimaryColor));
            setMicIcon(mic, ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_btn_record));
            findViewById(R.id.mic_bg).setVisibility(View.VISIBLE);
            countDown.setText("");
            countDown.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            progress.play();
            // Started with the press, so the limit counts from the moment the mic is held.
            startCountDown();
            // The permission is already held here; the grant result goes to StartRecordConsumer.
            new RxPermissions(this).request(Manifest.permission.RECORD_AUDIO).subscribe(new StartRecordConsumer(this));
            return;
        }
        // Read before clearing; it tells whether there is a recording to translate.
        boolean wasRecording = mIsRecording;
        mIsRecording = false;
        mic.setText(R.string.search_voice_click_speak);
        mic.setTextColor(ContextCompat.getColor(this, R.color.main_text_right_color));
        mic.setBackgroundResource(R.drawable.bg_gray_border);
        Drawable record = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_btn_record);
        record.setTint(ContextCompat.getColor(this, R.color.main_text_right_color));
        setMicIcon(mic, record);
        findViewById(R.id.mic_bg).setVisibility(View.GONE);
        countDown.setVisibility(View.GONE);
        progress.stop();
        progress.setVisibility(View.GONE);
        // Cancels the countdown so its completion does not call this method again.
        if (mCountDownDisposable != null && !mCountDownDisposable.isDisposed()) {
            mCountDownDisposable.dispose();
        }
        if (wasRecording) {
            // Lets the recording thread close the pcm file before it is read.
            mHandler.postDelayed(this::translateVoice, 300);
        } else {
            // The recorder may still be starting: stop it as soon as it runs.
            mHandler.postDelayed(() -> {
                // Example: a release 100 ms after pressing comes before mIsRecording was set. If
                // 300 ms later it is set and the mic is not held, a second call finds wasRecording
                // true and translates.
                if (mIsRecording && !micPressed) {
                    setMicState(false);
                }
            }, 300);
        }
    }

    private void setMicIcon(TextView mic, Drawable icon) {
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first,
        // here 14 by 18 dp.
        icon.setBounds(0, 0, DensityUtils.dip2px(14), DensityUtils.dip2px(18));
        mic.setCompoundDrawables(icon, null, null, null);
    }

    private void startCountDown() {
        // Disposing the old countdown keeps its completion from ending a newer recording.
        if (mCountDownDisposable != null && !mCountDownDisposable.isDisposed()) {
            mCountDownDisposable.dispose();
        }
        // interval emits 0, 1, 2 and so on, once a second from the start. take(56) completes after
        // the value at 55 s, and completion releases the mic, which gives the 55 s limit.
        mCountDownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(56)
                .map(CountDownFunction.INSTANCE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(second -> {
                    // Only mapped values below 11 are shown, so the label stays empty until then.
                    if (second < 11) {
                        ((TextView) findViewById(R.id.tv_count_down)).setText(getString(R.string.wr_count_down, second));
                    }
                }, error -> {
                }, () -> setMicState(false));
    }

    private void translateVoice() {
        // Returns at once while the page is finishing, after onDestroy nulled the executor, or
        // when no recording file exists.
        if (isFinishing() || executorService == null || !FileUtil.isFileExists(mPcmPath)) {
            return;
        }
        if (mTranslateDialog == null) {
            // Created once and reused for later translations.
            mTranslateDialog = DialogUtil.INSTANCE.initDialog(this);
        }
        mTranslateDialog.show();
        XunFeiUtil.setDefaultParam();
        // Recognition runs on the executor, off the main thread.
        executorService.execute(new TranslateVoiceTask(this));
    }

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    protected void onDestroy() {
        // Cleared first so any code still reading the flag treats the recording as over.
        mIsRecording = false;
        if (mCountDownDisposable != null && !mCountDownDisposable.isDisposed()) {
            mCountDownDisposable.dispose();
        }
        if (datePicker != null && datePicker.isShowing()) {
            datePicker.dismiss();
        }
        if (dateTimePicker != null && dateTimePicker.isShowing()) {
            dateTimePicker.dismiss();
        }
        if (mTranslateDialog != null && mTranslateDialog.isShowing()) {
            mTranslateDialog.dismiss();
        }
        if (executorService != null) {
            // shutdownNow interrupts a running task and drops queued ones. The null makes later
            // translateVoice calls return at once.
            executorService.shutdownNow();
            executorService = null;
        }
        super.onDestroy();
    }
}
