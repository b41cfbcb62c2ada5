/*
 * Shows a month calendar with the selected day's schedules listed below it. It loads them from the
 * local database on a background pool, can merge in system calendar events, and syncs a whole year
 * from the server whenever the selected year changes. onDateSelected and outside change
 * notifications lead to getScheduleFromLocalDb, which posts LOAD_SCHEDULE_FINISH and
 * LOAD_SCHEME_FINISH to mHandler. checkYearChange leads to getAllScheduleSyncFromServer, which
 * replaces local rows and posts SYNC_SERVER_SCHEDULE_FINISH, and that in turn triggers a local
 * reload. Both background jobs hold searchLocalLock, so a year sync and a local query never
 * overlap. onDestroy undoes the listener, observer and subscription set up on creation.
 */
package com.zalrevio.mobileplatform.schedule.activity;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.http.NetWorkUtil;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.db.entity.ScheduleV2;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.schedule.adapter.ScheduleAdapter;
import com.zalrevio.mobileplatform.schedule.entity.DeleteType;
import com.zalrevio.mobileplatform.schedule.entity.RepeatType;
import com.zalrevio.mobileplatform.schedule.entity.ViewType;
import com.zalrevio.mobileplatform.schedule.http.ScheduleHttpService;
import com.zalrevio.mobileplatform.schedule.util.CalenderComparator;
import com.zalrevio.mobileplatform.schedule.util.CalenderUtil;
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper;
import com.zalrevio.mobileplatform.schedule.util.ScheduleListener;
import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.pickview.DateUtils;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.calendarview.Calendar;
import com.zalrevio.widget.calendarview.CalendarLayout;
import com.zalrevio.widget.calendarview.CalendarView;
import com.orm.SugarRecord;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScheduleActivity extends SoftBaseActivity implements CalendarView.OnDateSelectedListener,
        ScheduleListener {

    public static final String TAG = "ScheduleActivity";
    private TextView addSchedule;
    private CalendarView calendarView;
    private CalendarLayout calendarLayout;
    private RecyclerView recyclerView;
    private ScheduleAdapter adapter;
    /**
     * Last list handed to the adapter, replaced whole on each LOAD_SCHEDULE_FINISH.
     */
    private List<ScheduleV2> schedules;
    private TextView monthView;
    private ImageView backToday;
    /**
     * Day markers shown on the calendar, replaced whole on each LOAD_SCHEME_FINISH.
     */
    private Map<String, Calendar> schemeDate;
    /**
     * The three "what" codes posted from background jobs to mHandler.
     */
    public static final int LOAD_SCHEDULE_FINISH = 0x01;
    public static final int SYNC_SERVER_SCHEDULE_FINISH = 0x02;
    public static final int LOAD_SCHEME_FINISH = 0x03;
    private ExecutorService executorService;
    /**
     * Serializes year syncs and local loads on the pool, and guards currentYear.
     */
    private Object searchLocalLock = new Object();
    /**
     * Starts empty, so the first selected year always differs and triggers a server sync.
     */
    private String currentYear = "";
    /**
     * Starts as ALL; after the first sync that returns a list it becomes RANGE_ALL and stays
     * there. It is also sent to the server with each sync.
     */
    private int yearChangeDeleteType = DeleteType.ALL.ordinal();
    private RxPermissions rxPermissions;
    private Disposable mDisposable;

    /**
     * Only created once calendar permissions are granted; null otherwise.
     */
    private SystemCalenderObserver systemCalenderObserver;
    /**
     * Shared by both long-press menus, so opening one dismisses whichever is showing.
     */
    private AlertDialog popupWindow;

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case LOAD_SCHEDULE_FINISH:
                schedules = (List<ScheduleV2>) message.obj;
                adapter.setData(schedules);
                // The add button is hidden whenever the adapter reports itself empty.
                if (adapter.isEmpty()) {
                    addSchedule.setVisibility(View.GONE);
                } else {
                    addSchedule.setVisibility(View.VISIBLE);
                }
                break;
            case SYNC_SERVER_SCHEDULE_FINISH:
                // A server sync has just rewritten local rows, so the selected day is reloaded
                // from the database.
                getScheduleFromLocalDb();
                break;
            case LOAD_SCHEME_FINISH:
                schemeDate = (Map<String, Calendar>) message.obj;
                // calendarView may still be null if this message arrives before initView has run.
                if (null != calendarView)
                    calendarView.setSchemeDate(schemeDate);
                break;
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_schedule);
        initData();
        // initView must come before the permission request, because a granted callback reloads via
        // getSelectDate, which reads calendarView.
        initView();
        requestSystemCalenderPermission();
    }

    private void requestSystemCalenderPermission() {
        rxPermissions = new RxPermissions(this);
        // Nothing is requested when the "sync_calendar" preference is off, so no observer is
        // registered and system events are not merged.
        if ((Boolean) SpfUtil.getValue("sync_calendar", false)) {
            mDisposable = rxPermissions.request(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
                    .subscribe(granted -> {
                        if (granted) {
                            // Reloads at once so system events appear for the current day. The
                            // observer is registered with descendants enabled, so changes to any
                            // event below the Events URI fire it.
                            onScheduleChanged();
                            systemCalenderObserver = new SystemCalenderObserver();
                            getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true,
                                             systemCalenderObserver);
                        } else {//申请失败
                            PermissionUtil.showPermissionTip(this, R.string.p_calendar, true);
                        }
                    });
        }
    }

    private String getSelectDate() {
        // The date is joined with dashes from the selected calendar day, with month and day passed
        // through DateUtils.fillZero. The result is compared as a plain string with todayDate and
        // with the first ten characters of start and end times, so ordering is correct only while
        // all of them share the same layout.
        return calendarView.getSelectedCalendar().getYear() + "-" +
                DateUtils.fillZero(calendarView.getSelectedCalendar().getMonth()) + "-" + DateUtils.fillZero(calendarView
                .getSelectedCalendar().getDay());
    }

    private void initData() {
        // Called before registering the listener and starting any loads.
        ScheduleHelper.clearHttpStatus();
        schemeDate = new HashMap<>();
        // A cached pool can run several jobs at once; only searchLocalLock keeps them from
        // overlapping, and it gives no fixed order between waiting jobs.
        executorService = Executors.newCachedThreadPool();
        // Lets ScheduleHelper call onScheduleChanged when schedules change elsewhere; removed
        // again in onDestroy.
        ScheduleHelper.registerScheduleListener(this);
    }

    private void initView() {
        setLeftLabelVisibility(View.VISIBLE);
        setLeftLableText(R.string.schedule);
        setRightTwoVisibility(View.GONE);
        calendarLayout = findViewById(R.id.calendarLayout);
        calendarView = findViewById(R.id.calendarView);
        calendarView.setOnDateSelectedListener(this);
        calendarView.setThemeColor(ThemeUtils.sPrimaryColor, Color.parseColor("#333333"));
        recyclerView = findViewById(com.zalrevio.common.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ScheduleAdapter(this);
        adapter.setBindViewListener(bindViewListener);
        recyclerView.setAdapter(adapter);
        addSchedule = findViewById(R.id.addSchedule);
        addSchedule.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_add_schedule));
        addSchedule.setOnClickListener(view -> ScheduleHelper.createSchedule(ScheduleActivity.this, getSelectDate()));

        monthView = findViewById(R.id.monthView);
        backToday = findViewById(R.id.backToday);
        ViewUtil.enlargeClickRect(backToday);
        backToday.setOnClickListener(v -> {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            // java.util.Calendar months are zero-based, so one is added to match the calendar
            // view's months.
            calendarView.scrollToCalendar(calendar.get(java.util.Calendar.YEAR),
                    calendar.get(java.util.Calendar.MONTH) + 1, calendar.get(java.util.Calendar.DAY_OF_MONTH),
                    true);
        });
        // Hidden until onDateSelected finds the selection is not today.
        backToday.setVisibility(View.INVISIBLE);
    }

    private void showSystemEventPopWindow(final ScheduleV2 scheduleV2) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = new AlertDialog.Builder(this).create();
        popupWindow.show();
        popupWindow.getWindow().setContentView(R.layout.view_system_event_long_click_menu);
        TextView deleteSchedule = popupWindow.findViewById(R.id.deleteSchedule);
        deleteSchedule.setOnClickListener(view -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // The scheduleId is used as the system event id. The list is not refreshed here; the
            // content observer's onChange triggers the reload.
            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, scheduleV2.scheduleId);
            getContentResolver().delete(deleteUri, null, null);
        });
    }

    private void showSchedulePopWindow(final ScheduleV2 scheduleV2) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = new AlertDialog.Builder(this).create();
        popupWindow.show();
        popupWindow.getWindow().setContentView(R.layout.view_schedule_long_click_menu);
        TextView modifySchedule = popupWindow.findViewById(R.id.modifySchedule);
        modifySchedule.setOnClickListener(view -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // Opens the editor for a result; the list refreshes through the registered
            // ScheduleListener rather than here.
            ScheduleHelper.editScheduleForResult(this, scheduleV2, false);
        });
        TextView deleteSchedule = popupWindow.findViewById(R.id.deleteSchedule);
        deleteSchedule.setOnClickListener(view -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // The delete needs the server, so with no network it stops after a toast.
            if (NewHttpUtil.getInstance().getNetStatus() == NetWorkUtil.NetType.noneNet) {
                ToastUtil.showToastDefault(getBaseContext(), R.string.no_net);
                return;
            }
            // A non-repeating schedule deletes only itself; a repeating one first asks which
            // occurrences to delete, and the chosen type is passed on.
            if (scheduleV2.repeatType == RepeatType.NONE.value()) {
                deleteSchedule(scheduleV2, DeleteType.THIS.ordinal());
            } else {
                ScheduleHelper.showRepeatScheduleDeleteDialog(ScheduleActivity.this, popupWindow, deleteType -> deleteSchedule
                        (scheduleV2, deleteType));
            }
        });
    }

    private void deleteSchedule(ScheduleV2 scheduleV2, int deleteType) {
        showProgressDialog();
        // The server delete runs first; local rows are removed only after it succeeds, so a failed
        // request leaves local data intact.
        ScheduleHttpService.deleteSchedule(this, scheduleV2, deleteType, (isSuccess, t, schedule, deleteType1) -> {
            if (isSuccess) {
                // Local deletion runs on a new thread, and the progress dialog is hidden from that
                // thread once it finishes.
                new Thread(() -> {
                    ScheduleHelper.deleteScheduleLocal(schedule, deleteType1);
                    hideProgressDialog();
                }).start();
            } else {
                hideProgressDialog();
                ToastUtil.showToastDefault(getBaseContext(), R.string.sc_delete_fail);
            }
        });

    }

    @Override
    public void onDateSelected(Calendar calendar, boolean isClick) {
        // The month label shows year and month joined by a dash, without zero filling.
        monthView.setText(calendar.getYear() + "-" + calendar.getMonth());
        java.util.Calendar instance = java.util.Calendar.getInstance();
        String todayDate = ScheduleHelper.format1.format(instance.getTime());
        // The arrow on the back-to-today button points right when the selection is before today
        // and left when it is after, and the button is hidden on today. This assumes
        // ScheduleHelper.format1 produces the same layout as getSelectDate.
        if (getSelectDate().compareTo(todayDate) < 0) {
            backToday.setVisibility(View.VISIBLE);
            backToday.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_arrow_fill_right));
        } else if (getSelectDate().compareTo(todayDate) > 0) {
            backToday.setVisibility(View.VISIBLE);
            backToday.setBackground(ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_arrow_fill_left));
        } else {
            backToday.setVisibility(View.INVISIBLE);
        }
        // Every selection reloads the day; a year sync is started only when the year differs.
        onScheduleChanged();
        checkYearChange(calendar.getYear() + "");
    }

    /**
     * 年份切换时重新拉取该年的日程
     *
     * @param year 年份
     */
    private void checkYearChange(final String year) {
        // Runs under the lock so that currentYear is read and set together with the sync.
        // Selecting another day in the same year does nothing here.
        executorService.execute(() -> {
            synchronized (searchLocalLock) {
                if (!year.equalsIgnoreCase(currentYear)) {
                    // currentYear is set before the sync, so if the server returns null that year
                    // is not retried until a different year is selected and then this one again.
                    currentYear = year;
                    getAllScheduleSyncFromServer(year);
                }
            }
        });
    }

    /**
     * 获取被切年的一月一号到12月31号的数据
     */
    private void getAllScheduleSyncFromServer(String year) {
        // Local deletes use these minute-precision bounds, while the server query appends seconds.
        String startTime = year + "-01-01 00:00";
        String endTime = year + "-12-31 23:59";
        ArrayList<ScheduleV2> scheduleList =ScheduleHttpService.getAllScheduleSync(this, startTime + ":00", endTime + ":59",
                yearChangeDeleteType);
        // On a null result local data is kept as it is and no reload is posted.
        if (scheduleList == null) {
            return;
        }
        String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
        // The first sync clears every local row of this user, not just the one year, and later
        // syncs switch to per-year deletes.
        if (yearChangeDeleteType == DeleteType.ALL.ordinal()) {
            yearChangeDeleteType = DeleteType.RANGE_ALL.ordinal();
            ScheduleV2.deleteAll(ScheduleV2.class, "WZS_USER_ID=?", wzsUserId);
        } else {
            // Removes non-repeating rows that overlap the year. Those starting at or before its
            // first minute and ending at or after it match the first clause, and those starting
            // inside the year match the second. A row running from the previous December into
            // January is caught by the first clause.
            ScheduleV2.deleteAll(
                    ScheduleV2.class,
                    "((START_TIME<=? AND "
                            + "END_TIME>=? ) OR (START_TIME>=? AND START_TIME<=?)) "
                            + "AND REPEAT_TYPE=0 AND WZS_USER_ID=?",
                    startTime, startTime, startTime, endTime, wzsUserId);
            // Repeating rows are removed only when the first four characters of START_TIME equal
            // the year, so a repeating row that started in an earlier year is kept.
            ScheduleV2.deleteAll(
                    ScheduleV2.class,
                    "substr(START_TIME,1,4)=? AND REPEAT_TYPE!=0 AND "
                            + "WZS_USER_ID=?",
                    year, wzsUserId);
        }
        // Rows are saved only when the server returned any. A reload is always triggered.
        if(!ListUtil.isEmpty(scheduleList)){
            SugarRecord.saveInTx(scheduleList);
        }
        mHandler.sendEmptyMessage(SYNC_SERVER_SCHEDULE_FINISH);
    }

    class SystemCalenderObserver extends ContentObserver {
        public SystemCalenderObserver() {
            // Passing mHandler makes onChange run through that handler instead of on the thread
            // that made the change.
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            onScheduleChanged();
        }
    }

    private boolean checkSystemCalendarPermission() {
        // Both read and write calendar permissions must be granted.
        return rxPermissions.isGranted(Manifest.permission.WRITE_CALENDAR)
                && rxPermissions.isGranted(Manifest.permission.READ_CALENDAR);
    }

    private boolean enableMergeSystemEvent() {
        // Checked again on the worker thread for every load, so turning off the preference stops
        // merging without restarting the screen.
        return ((Boolean) SpfUtil.getValue("sync_calendar", false)) && checkSystemCalendarPermission();
    }

    @Override
    public void onScheduleChanged() {
        getScheduleFromLocalDb();
    }

    private void getScheduleFromLocalDb() {
        executorService.execute(() -> {
            synchronized (searchLocalLock) {
                // The date is captured once. Each result is posted only if the selection still
                // equals it, so results for a date the user has already left are dropped.
                String selectDate = getSelectDate();
                List<ScheduleV2> loaded = ScheduleHelper.getScheduleFromLocalDb(selectDate);
                if (enableMergeSystemEvent()) {
                    List<ScheduleV2> calendarEvent = CalenderUtil.INSTANCE.getCalendarEvent(selectDate);
                    if (!ListUtil.isEmpty(calendarEvent)) {
                        // System events are appended to the local rows before one combined sort.
                        loaded.addAll(calendarEvent);
                    }
                }
                Collections.sort(loaded, new CalenderComparator());
                if (selectDate.equalsIgnoreCase(getSelectDate())) {
                    mHandler.obtainMessage(LOAD_SCHEDULE_FINISH, loaded).sendToTarget();
                }
                // System markers are put after the local ones, so for a shared key the system
                // calendar's entry wins.
                Map<String, Calendar> scheme = ScheduleHelper.getRangeScheme(selectDate);
                if (enableMergeSystemEvent()) {
                    Map<String, Calendar> systemEventCalender = CalenderUtil.
                            INSTANCE.getRangeScheme(selectDate);
                    if (!systemEventCalender.isEmpty()) {
                        scheme.putAll(systemEventCalender);
                    }
                }
                if (selectDate.equalsIgnoreCase(getSelectDate())) {
                    mHandler.obtainMessage(LOAD_SCHEME_FINISH, scheme).sendToTarget();
                }
            }
        });
    }

    private ScheduleAdapter.BindViewListener bindViewListener = new ScheduleAdapter.BindViewListener() {
        @Override
        public void bindView(final ScheduleAdapter.Holder viewHolder, ArrayList<ScheduleV2> schedules, int position) {
            if (viewHolder != null && ListUtil.isNotOutOfBounds(schedules, position)) {
                final ScheduleV2 scheduleV2 = schedules.get(position);
                if (scheduleV2 == null)
                    return;
                if (scheduleV2.viewType == ViewType.EMPTY.value()) {
                    // Icon and tip depend on the weekday of the selected date.
                    viewHolder.emptyIcon.setBackgroundResource(
                            ScheduleHelper.getEmptyIconResId(calendarView.getSelectedCalendar().getWeek()));
                    viewHolder.emptyTip.setText(
                            ScheduleHelper.getEmptyStrResId(calendarView.getSelectedCalendar().getWeek()));
                    viewHolder.emptyCreateSchedule.setOnClickListener(v -> {
                        ScheduleHelper.createSchedule(ScheduleActivity.this, getSelectDate());
                    });
                } else if (scheduleV2.viewType == ViewType.GROUP.value()) {
                    // The header shows month and day of the selected date, not of any row.
                    String date = DateUtils.fillZero(calendarView.getSelectedCalendar().getMonth())
                            + "-" + DateUtils.fillZero(calendarView.getSelectedCalendar().getDay());
                    LogUtil.i(TAG, date);
                    viewHolder.groupName.setText(date);
                } else if (scheduleV2.viewType == ViewType.EVENT.value()) {
                    // The bottom divider is hidden on the last row.
                    if (position == schedules.size() - 1) {
                        viewHolder.divider.setVisibility(View.GONE);
                    } else {
                        viewHolder.divider.setVisibility(View.VISIBLE);
                    }
                    String startDate;
                    String endDate;
                    try {
                        // Expects the date in the first ten characters and the time from index 11.
                        // A start before the selected day shows "00:00", a start on it shows its
                        // time, and a later start shows blank. An end on the start day or the
                        // selected day shows its time, a later end shows "24:00", and an earlier
                        // end shows blank. A row spanning several days around the selected one
                        // reads "00:00" to "24:00".
                        startDate = scheduleV2.startTime.substring(0, 10);
                        if (startDate.compareTo(getSelectDate()) < 0) {
                            viewHolder.startTime.setText("00:00");
                        } else if (startDate.compareTo(getSelectDate()) == 0) {
                            viewHolder.startTime.setText(scheduleV2.startTime.substring(11));
                        } else {
                            viewHolder.startTime.setText("");
                        }
                        endDate = scheduleV2.endTime.substring(0, 10);
                        if (endDate.compareTo(startDate) == 0) {
                            viewHolder.endTime.setText(scheduleV2.endTime.substring(11));
                        } else if (endDate.compareTo(getSelectDate()) == 0) {
                            viewHolder.endTime.setText(scheduleV2.endTime.substring(11));
                        } else if (endDate.compareTo(getSelectDate()) > 0) {
                            viewHolder.endTime.setText("24:00");
                        } else {
                            viewHolder.endTime.setText("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewHolder.content.setText(scheduleV2.content);
                    viewHolder.description.setText(scheduleV2.description);
                    viewHolder.itemView.setOnClickListener(v -> {
                        // Passing the event's begin and end millis lets the calendar app open this
                        // occurrence.
                        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, scheduleV2
                                .scheduleId);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, scheduleV2
                                .startTimeMillis);
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, scheduleV2
                                .endTimeMillis);
                        startActivity(intent);
                    });
                    viewHolder.itemView.setOnLongClickListener(view -> {
                        // Long press on a system event offers only deletion from the system
                        // calendar.
                        showSystemEventPopWindow(scheduleV2);
                        return true;
                    });
                } else {
                    if (position == schedules.size() - 1) {
                        viewHolder.divider.setVisibility(View.GONE);
                    } else {
                        viewHolder.divider.setVisibility(View.VISIBLE);
                    }
                    String startDate;
                    String endDate;
                    try {
                        startDate = scheduleV2.startTime.substring(0, 10);
                        // Both dates are taken before any label is set, so a bad endTime also
                        // skips the start label. The display rules match the EVENT branch.
                        endDate = scheduleV2.endTime.substring(0, 10);
                        if (startDate.compareTo(getSelectDate()) < 0) {
                            viewHolder.startTime.setText("00:00");
                        } else if (startDate.compareTo(getSelectDate()) == 0) {
                            viewHolder.startTime.setText(scheduleV2.startTime.substring(11));
                        } else {
                            viewHolder.startTime.setText("");
                        }
                        if (endDate.compareTo(startDate) == 0) {
                            viewHolder.endTime.setText(scheduleV2.endTime.substring(11));
                        } else if (endDate.compareTo(getSelectDate()) == 0) {
                            viewHolder.endTime.setText(scheduleV2.endTime.substring(11));
                        } else if (endDate.compareTo(getSelectDate()) > 0) {
                            viewHolder.endTime.setText("24:00");
                        } else {
                            viewHolder.endTime.setText("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewHolder.content.setText(scheduleV2.content);
                    viewHolder.itemView.setOnClickListener(v -> {
                        Intent intent = new Intent(ScheduleActivity.this, ScheduleDetailActivity.class);
                        // The schedule goes to the detail screen as the "schedule" extra.
                        intent.putExtra("schedule", scheduleV2);
                        startActivity(intent);
                    });
                    viewHolder.itemView.setOnLongClickListener(view -> {
                        // Long press on an app schedule offers modify and delete through the
                        // server.
                        showSchedulePopWindow(scheduleV2);
                        return true;
                    });
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing prevents the permission callback from reloading or registering an observer
        // after destruction.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        if (executorService != null) {
            // shutdownNow interrupts running loads or syncs and drops queued ones.
            executorService.shutdownNow();
        }
        ScheduleHelper.unregisterScheduleListener(this);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (systemCalenderObserver != null) {
            // Unregisters only if the observer was registered, which happens only after permission
            // was granted.
            getContentResolver().unregisterContentObserver(systemCalenderObserver);
            systemCalenderObserver = null;
        }
    }
}
