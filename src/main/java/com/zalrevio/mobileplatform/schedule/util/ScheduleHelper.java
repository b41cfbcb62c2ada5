/*
 * Schedule-module helpers held on one lazily created singleton. The static methods share two
 * pieces of state: a list of change listeners and a per-year map of server fetch status. Local
 * storage goes through Sugar ORM on the ScheduleV2 table, and the queries, deletes and updates
 * written here filter by the current user id read from preferences. Deletes always notify the
 * registered listeners' onScheduleChanged after rewriting rows for a schedule id, and saves do so
 * on request. Times are stored as 'yyyy-MM-dd HH:mm' text, so queries compare them as strings and
 * the shared SimpleDateFormat fields convert between that form and dates, times and calendar
 * marks. The rest converts participant JSON to and from SelectPeople and SubContact objects, fills
 * notice labels, launches the edit screen and shows the repeat-delete choice.
 */
package com.zalrevio.mobileplatform.schedule.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.db.CacheUtil;
import com.zalrevio.db.entity.ScheduleV2;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.mobileplatform.schedule.activity.ScheduleEditV2Activity;
import com.zalrevio.mobileplatform.schedule.entity.ALL_DAY_STATUS;
import com.zalrevio.mobileplatform.schedule.entity.DeleteType;
import com.zalrevio.mobileplatform.schedule.entity.NoticeType;
import com.zalrevio.mobileplatform.schedule.entity.RepeatFreq;
import com.zalrevio.mobileplatform.schedule.entity.RepeatType;
import com.zalrevio.mobileplatform.schedule.entity.ScheduleHttpStatus;
import com.zalrevio.mobileplatform.schedule.entity.SelectPeople;
import com.zalrevio.mobileplatform.schedule.http.ScheduleHttpService;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.MContact.CHHelper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public API is static; the instance from getInstance exists only to own the listener list and
 * the year status map, and reset() is the way to empty both.
 */
public class ScheduleHelper {
    public static final String APP_CODE = "20005";
    /**
     * EDIT_SCHEDULE is the request code editScheduleForResult passes to startActivityForResult, so
     * a caller's onActivityResult must compare against it to refresh after an edit.
     */
    public static final int EDIT_SCHEDULE = 0x01;
    public static final int CHOOSE_START_TIME = 0x02;
    public static final int CHOOSE_END_TIME = 0x03;
    public static final int CHOOSE_NOTICE_TYPE = 0x04;
    public static final int CHOOSE_REPEAT_TYPE = 0x06;
    public static final int REFRESH_UI = 0x1313;
    /**
     * DAY_START_TIME is also the marker getRangeScheme searches end times for, and format2 embeds
     * it, so changing it changes both the day query exclusion and the day marks.
     */
    public static final String DAY_START_TIME = "00:00";
    public static final String DAY_END_TIME_1 = "24:00";
    public static final String DAY_END_TIME_2 = "23:59";
    /**
     * The formats are shared static instances; format1 and format4 match the stored text layouts
     * 'yyyy-MM-dd' and 'yyyy-MM-dd HH:mm', whose fixed width is what lets stored times be compared
     * and ordered as text.
     */
    public static final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The fixed-suffix patterns copy their time part as literal text: formatting any moment of a
     * day with format2 yields that day followed by " 00:00", and format3 yields the day followed
     * by " 24:00", whatever the real time.
     */
    public static final SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd " + DAY_START_TIME);
    public static final SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd " + DAY_END_TIME_1);
    public static final SimpleDateFormat format4 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat format5 = new SimpleDateFormat("yyyy-MM-01");
    /**
     * format6 and format9 write the hour with ":00" as literal text, so 09:47 formats as 09:00;
     * format5 likewise always gives day 01, and format18 always gives 01-01 23:59 of the year.
     */
    public static final SimpleDateFormat format6 = new SimpleDateFormat("yyyy-MM-dd HH:00");
    public static final SimpleDateFormat format7 = new SimpleDateFormat("MM-dd");
    public static final SimpleDateFormat format8 = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat format9 = new SimpleDateFormat("HH:00");
    public static final SimpleDateFormat format10 = new SimpleDateFormat("yyyy");
    public static final SimpleDateFormat format11 = new SimpleDateFormat("MM");
    public static final SimpleDateFormat format12 = new SimpleDateFormat("dd");
    public static final SimpleDateFormat format13 = new SimpleDateFormat("yyyy-MM-dd " + DAY_END_TIME_2);
    public static final SimpleDateFormat format14 = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    public static final SimpleDateFormat format15 = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
    public static final SimpleDateFormat format16 = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat format17 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat format18 = new SimpleDateFormat("yyyy-01-01 23:59");
    //系统自带选年范围
    public static final int PICK_VIEW_YEAR_RANGE_START = 2000;
    public static final int PICK_VIEW_YEAR_RANGE_END = 2050;

    /**
     * Callback from showRepeatScheduleDeleteDialog; type receives the DeleteType.THIS or THIS_NEXT
     * ordinal, the same values deleteScheduleLocal tests.
     */
    public interface DeleteRepeat {
        void delete(int type);
    }

    /**
     * When allDay equals the CLOSE ordinal the minute- and hour-based options apply, otherwise the
     * day-based ones. Both maps are shared live instances, so callers must not change them.
     */
    public static LinkedHashMap<Integer, Integer> getNoticeTypeMap(int allDay) {
        if (allDay == ALL_DAY_STATUS.CLOSE.ordinal()) {
            return noticeTypeMap1;
        } else {
            return noticeTypeMap2;
        }
    }

    /**
     * Keys are NoticeType values and values are string resource ids; LinkedHashMap keeps insertion
     * order, so the put order is the order options come out when the map is iterated.
     */
    private static LinkedHashMap<Integer, Integer> noticeTypeMap1 = new LinkedHashMap<Integer, Integer>() {
        {
            put(NoticeType.NONE.value(), R.string.sc_notice_none);
            put(NoticeType.START.value(), R.string.sc_notice_start);
            put(NoticeType.PRE_FIVE.value(), R.string.sc_notice_pre_five);
            put(NoticeType.PRE_FIFTEEN.value(), R.string.sc_notice_pre_fifteen);
            put(NoticeType.PRE_HALF_HOUR.value(), R.string.sc_notice_pre_half_hour);
            put(NoticeType.PRE_HOUR.value(), R.string.sc_notice_pre_hour);
            put(NoticeType.PRE_DAY.value(), R.string.sc_notice_pre_day);
        }
    };
    /**
     * Day-based options; setNoticeTypeLabel appends the all-day start time to the last three.
     */
    private static LinkedHashMap<Integer, Integer> noticeTypeMap2 = new LinkedHashMap<Integer, Integer>() {
        {
            put(NoticeType.NONE.value(), R.string.sc_notice_none);
            put(NoticeType.START.value(), R.string.sc_notice_start);
            put(NoticeType.ONE_DAY_AGO.value(), R.string.sc_notice_one_day_ago);
            put(NoticeType.TWO_DAYS_AGO.value(), R.string.sc_notice_two_days_ago);
            put(NoticeType.ONE_WEEK_AGO.value(), R.string.sc_notice_one_week_ago);
        }
    };

    /**
     * Maps each RepeatType value to its label in the same ordered way; repeatTypeConfig gives each
     * of these keys except CUSTOM its frequency and interval.
     */
    public static LinkedHashMap<Integer, Integer> repeatTypeMap = new LinkedHashMap<Integer, Integer>() {
        {
            put(RepeatType.NONE.value(), R.string.sc_repeat_none);
            put(RepeatType.WEEKDAY.value(), R.string.sc_repeat_weekday);
            put(RepeatType.EVERY_DAY.value(), R.string.sc_repeat_every_day);
            put(RepeatType.EVERY_WEEK.value(), R.string.sc_repeat_every_week);
            put(RepeatType.EVERY_TWO_WEEKS.value(), R.string.sc_repeat_every_two_weeks);
            put(RepeatType.EVERY_MONTH.value(), R.string.sc_repeat_every_month);
            put(RepeatType.EVERY_YEAR.value(), R.string.sc_repeat_every_year);
            put(RepeatType.CUSTOM.value(), R.string.sc_repeat_custom);
        }
    };

    private static ScheduleHelper instance;

    private ScheduleHelper() {
    }

    /**
     * Creation is lazy and the whole check runs under the class lock, so concurrent first calls
     * still share one instance.
     */
    public static ScheduleHelper getInstance() {
        synchronized (ScheduleHelper.class) {
            if (instance == null) {
                instance = new ScheduleHelper();
            }
            return instance;
        }
    }

    //--------------------------------------------------------------------------------------//

    private ArrayList<ScheduleListener> scheduleListeners = new ArrayList<>();

    /**
     * Returns the live list itself, so changes a caller makes to it affect later notifications.
     */
    public static ArrayList<ScheduleListener> getScheduleListeners() {
        return getInstance().scheduleListeners;
    }

    /**
     * Duplicates are ignored through contains, so a listener registered twice is still called once
     * per change.
     */
    public static void registerScheduleListener(ScheduleListener scheduleListener) {
        if (!getInstance().scheduleListeners.contains(scheduleListener)) {
            getInstance().scheduleListeners.add(scheduleListener);
        }
    }

    /**
     * Listeners must not register or unregister from inside onScheduleChanged: the notify loops
     * iterate this ArrayList with for-each, which throws ConcurrentModificationException if the
     * list changes mid-loop.
     */
    public static void unregisterScheduleListener(ScheduleListener scheduleListener) {
        if (getInstance().scheduleListeners.contains(scheduleListener)) {
            getInstance().scheduleListeners.remove(scheduleListener);
        }
    }

    //--------------------------------------------------------------------------------------//

    /**
     * 从本地获取数据
     *
     * @param selectedDate yyyy-MM-dd
     * @return
     */
    public static List<ScheduleV2> getScheduleFromLocalDb(String selectedDate) {
        // Returns the current user's rows that cover the given day, or null when the date cannot
        // be parsed. substr(...,1,10) cuts stored 'yyyy-MM-dd HH:mm' text to its date, so a row
        // from D1 09:00 to D3 10:00 matches D1, D2 and D3.
        try {
            // selectedDateStart is the chosen day at 00:00; excluding rows whose END_TIME equals
            // it keeps an entry that ends exactly as that day begins off the list for that day.
            String selectedDateStart = format2.format(format1.parse(selectedDate));
            String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
            if (!TextUtils.isEmpty(selectedDate)) {
                // Ordering by start time and then schedule id gives a fixed order for entries
                // starting at the same minute.
                return Select.from(ScheduleV2.class).where("substr(START_TIME,1,10)<=? AND substr(END_TIME,1,10)>=? AND END_TIME!=? AND WZS_USER_ID=?",
                        new String[]{selectedDate, selectedDate, selectedDateStart, wzsUserId})
                        .orderBy("START_TIME,SCHEDULE_ID").list();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取重复日程最大截止时间
     *
     * @param schedule
     * @return
     */
    public static Date getScheduleLimitDate(ScheduleV2 schedule) {
        // calendar becomes the cap, the last minute of the start year; calendar1 starts equal to
        // it and is replaced by repeatUntilTime when one is set, and the earlier of the two is
        // returned.
        Calendar calendar = Calendar.getInstance();
        Calendar calendar1 = Calendar.getInstance();
        // For a null schedule or an unparsable start time both calendars stay at the current
        // moment, so the result is now; an unparsable repeatUntilTime leaves calendar1 at the cap.
        if (schedule != null) {
            try {
                calendar.setTime(format4.parse(schedule.startTime));
                // Worked through: any start in year Y becomes 1 January Y 23:59, then 1 January
                // Y+1 23:59 after the year step, then 31 December Y 23:59 after stepping back one
                // day.
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.add(Calendar.YEAR, 1);
                calendar.add(Calendar.DAY_OF_YEAR, -1);

                calendar1.setTime(calendar.getTime());
                if (!TextUtils.isEmpty(schedule.repeatUntilTime)) {
                    calendar1.setTime(format4.parse(schedule.repeatUntilTime));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The cap is returned only when the until time is strictly later; equal times return
        // calendar1.
        return calendar1.getTimeInMillis() > calendar.getTimeInMillis() ? calendar.getTime() : calendar1.getTime();
    }

    /**
     * @param schedule
     * @param lastLimitDate
     * @param needRefresh   日程的一些操作完成后，需要刷新界面
     * @param deleteType    是否删除以前的本地
     */
    public static void saveScheduleToLocal(final ScheduleV2 schedule, Date lastLimitDate, boolean needRefresh, int deleteType) {
        // For a one-off schedule, deleteType ALL first removes every stored row with this id for
        // the user, so the save leaves one copy; other delete types save without clearing.
        String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
        if (schedule.repeatType == RepeatType.NONE.value()) {
            if (deleteType == DeleteType.ALL.ordinal()) {
                ScheduleV2.deleteAll(ScheduleV2.class, "SCHEDULE_ID=? AND WZS_USER_ID=?", "" + schedule.scheduleId, wzsUserId);
            }
            schedule.save();
        } else {
            // For repeating schedules the rows ScheduleHttpService.loopRepeatSchedule returns for
            // this schedule, lastLimitDate and deleteType are stored through saveInTx in a single
            // transaction.
            SugarRecord.saveInTx(ScheduleHttpService.loopRepeatSchedule(schedule, lastLimitDate, deleteType));
        }
        // Listeners are called only when needRefresh is true; null entries in the list are
        // skipped.
        if (needRefresh) {
            for (ScheduleListener it : getInstance().scheduleListeners) {
                if (it != null) it.onScheduleChanged();
            }
        }
    }

    public static void deleteScheduleLocal(ScheduleV2 schedule, int deleteType) {
        String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
        // A one-off schedule, or a single occurrence of a repeating one, is removed by matching
        // its id plus its exact start and end text, so only that row goes.
        if (schedule.repeatType == RepeatType.NONE.value() || deleteType == DeleteType.THIS.ordinal()) {
            ScheduleV2.deleteAll(ScheduleV2.class,
                    "SCHEDULE_ID=? AND START_TIME=? AND END_TIME=? AND WZS_USER_ID=?", "" + schedule.scheduleId,
                    schedule.startTime, schedule.endTime, wzsUserId);
            // repeatDelete is a comma-separated list of removed start times: the first deletion
            // sets it, later ones append, e.g. "D1 09:00" then "D1 09:00,D8 09:00". The UPDATE
            // writes it to every remaining row of the id so all occurrences carry the same list.
            if (TextUtils.isEmpty(schedule.repeatDelete)) {
                schedule.repeatDelete = schedule.startTime;
            } else {
                schedule.repeatDelete += "," + schedule.startTime;
            }
            SugarRecord.executeQuery("UPDATE SCHEDULE_V2 SET REPEAT_DELETE =? WHERE SCHEDULE_ID=? AND WZS_USER_ID=?", schedule.repeatDelete, "" + schedule.scheduleId, wzsUserId);
        } else if (deleteType == DeleteType.THIS_NEXT.ordinal()) {
            ScheduleV2.deleteAll(ScheduleV2.class,
                    "SCHEDULE_ID=? AND START_TIME>=? AND WZS_USER_ID=?", "" + schedule.scheduleId, schedule.startTime, wzsUserId);
            // Remaining rows record this occurrence's start as their repeat end, which
            // getScheduleLimitDate returns in place of the year-end cap when it is earlier.
            schedule.repeatUntilTime = schedule.startTime;//到前一日程
            SugarRecord.executeQuery("UPDATE SCHEDULE_V2 SET REPEAT_UNTIL_TIME =? WHERE SCHEDULE_ID=? AND WZS_USER_ID=?", schedule.repeatUntilTime, "" + schedule.scheduleId, wzsUserId);
        }
        // Unlike saving, deletion always notifies; any other deleteType on a repeating schedule
        // changes no rows but still notifies.
        for (ScheduleListener it : getInstance().scheduleListeners) {
            if (it != null) it.onScheduleChanged();
        }
    }

    /**
     * 重置日历上下标
     *
     * @param selectedMonth yyyy-MM-dd
     * @return
     */
    public static Map<String, com.zalrevio.widget.calendarview.Calendar> getRangeScheme(String selectedMonth) {
        // Builds calendar marks, keyed by each mark's toString, for every day covered by the
        // user's schedules that overlap a 70-day window around the given date. Exceptions are
        // swallowed and the marks built so far are returned.
        String wzsUserId = (String) SpfUtil.getValue("wzs_user_id", "");
        Map<String, com.zalrevio.widget.calendarview.Calendar> map = new HashMap<>();
        try {
            String date;
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(format1.parse(selectedMonth));
            // Stepping back 35 days and then forward 70 gives the window: for day D the query
            // spans D-35 to D+35 by date text.
            calendar.add(java.util.Calendar.DAY_OF_YEAR, -35);//重置后的日历可显示35天内的下标状态
            date = format1.format(calendar.getTime());
            String startTime = date;
            calendar.add(java.util.Calendar.DAY_OF_YEAR, 70);
            date = format1.format(calendar.getTime());
            String endTime = date;

            // Rows overlap the window when they start on or before its end and end on or after its
            // start; a row's days outside the window are still marked.
            List<ScheduleV2> result = Select.from(ScheduleV2.class).where("substr(START_TIME,1,10)<=? AND substr(END_TIME,1,10)>=? AND WZS_USER_ID=?",
                    new String[]{endTime, startTime, wzsUserId}).list();
            if (!ListUtil.isEmpty(result)) {
                for (ScheduleV2 it : result) {
                    java.util.Calendar calendar1 = java.util.Calendar.getInstance();
                    calendar1.setTime(format4.parse(it.startTime));
                    java.util.Calendar calendar2 = java.util.Calendar.getInstance();
                    calendar2.setTime(format4.parse(it.endTime));
                    // Entries whose end time contains 00:00 end as that day begins, so that day
                    // gets no mark.
                    if (it.endTime.contains(DAY_START_TIME)) {
                        // E.g. an end of D5 00:00 becomes D4 23:59, so marking stops at D4; only
                        // the time part of the stored text can contain "00:00".
                        calendar2.add(java.util.Calendar.MINUTE, -1);
                    }

                    // The do-while marks the start day even when the end date falls before it.
                    // Each pass advances one day and compares 'yyyy-MM-dd' text; a key seen again
                    // is overwritten.
                    do {
                        com.zalrevio.widget.calendarview.Calendar calendar0 = createSchemeCalendar(format1.format(calendar1.getTime()));
                        map.put(calendar0.toString(), calendar0);
                        calendar1.add(java.util.Calendar.DAY_OF_YEAR, 1);
                    } while (format1.format(calendar1.getTime()).compareTo(format1.format(calendar2.getTime())) <= 0);
                }
            }
            calendar.add(java.util.Calendar.DATE, 1);
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * dateTime must be 'yyyy-MM-dd'; year, month and day are read back as numbers, so the month is
     * 1-based as written, January being 1. A parse failure is swallowed and the mark is returned
     * with whatever was set before it.
     */
    public static com.zalrevio.widget.calendarview.Calendar createSchemeCalendar(String dateTime) {
        com.zalrevio.widget.calendarview.Calendar calendar = new com.zalrevio.widget.calendarview.Calendar();
        try {
            String year = format10.format(format1.parse(dateTime));
            String month = format11.format(format1.parse(dateTime));
            String day = format12.format(format1.parse(dateTime));

            calendar.setYear(Integer.parseInt(year));
            calendar.setMonth(Integer.parseInt(month));
            calendar.setDay(Integer.parseInt(day));
            // Every mark gets an empty scheme text and one default Scheme entry.
            calendar.setScheme("");
            calendar.addScheme(new com.zalrevio.widget.calendarview.Calendar.Scheme());
        } catch (Exception e) {
        }
        return calendar;
    }

    //--------------------------------------------------------------------------------------//

    private HashMap<String, ScheduleHttpStatus> httpStatus = new HashMap<>();

    /**
     * After this, getHttpStatusByYear returns NONE for every non-empty year.
     */
    public static void clearHttpStatus() {
        getInstance().httpStatus.clear();
    }

    /**
     * Drops all listeners and all year statuses of the shared instance.
     */
    public static void reset() {
        getInstance().scheduleListeners.clear();
        clearHttpStatus();
    }

    /**
     * Empty or null text becomes "[]" so it can be handed to a JSON array parser.
     */
    public static String dealJsonArrayString(String value) {
        return TextUtils.isEmpty(value) ? "[]" : value;
    }

    /**
     * An empty year reports FINISH; a year never set reports NONE.
     */
    public static ScheduleHttpStatus getHttpStatusByYear(String year) {
        if (TextUtils.isEmpty(year)) {
            return ScheduleHttpStatus.FINISH;
        }
        if (getInstance().httpStatus.containsKey(year)) {
            return getInstance().httpStatus.get(year);
        } else {
            return ScheduleHttpStatus.NONE;
        }
    }

    /**
     * Empty years are ignored, matching getHttpStatusByYear, which never looks them up.
     */
    public static void setHttpStatusByYear(String year, ScheduleHttpStatus scheduleHttpStatus) {
        if (TextUtils.isEmpty(year)) {
            return;
        }
        getInstance().httpStatus.put(year, scheduleHttpStatus);
    }

    /**
     * 成员参与字符串转成成员参与对象
     *
     * @param value
     * @param partListName
     * @return
     */
    public static ArrayList<SelectPeople> partValueToList(String value, StringBuilder partListName) {
        // Parses a JSON array of objects with is_person, wzs_user_id, dept_id, name and count;
        // missing keys default to false, "", "", "" and 0.
        ArrayList<SelectPeople> selectPeoples = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONArray jsonArray = new JSONArray(value);
                // The builder is cleared only after the array parses, so invalid JSON returns an
                // empty list and leaves partListName as it was.
                if (partListName != null) {
                    partListName.delete(0, partListName.length());
                }
                // Non-object elements are skipped; names are joined with commas, with no separator
                // after the last array index, e.g. A and B give "A,B". An exception mid-loop
                // returns the people read so far.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        SelectPeople selectPeople = new SelectPeople();
                        selectPeople.setPerson(jsonObject.optBoolean("is_person"));
                        selectPeople.setWzsUserId(jsonObject.optString("wzs_user_id", ""));
                        selectPeople.setDeptId(jsonObject.optString("dept_id", ""));
                        selectPeople.setName(jsonObject.optString("name", ""));
                        selectPeople.setCount(jsonObject.optInt("count"));
                        selectPeoples.add(selectPeople);
                        if (partListName != null) {
                            if (i == jsonArray.length() - 1) {
                                partListName.append(selectPeople.getName());
                            } else {
                                partListName.append(selectPeople.getName()).append(",");
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return selectPeoples;
    }

    /**
     * 成员参与转成选择对象
     *
     * @param selectPeoples
     * @return
     */
    public static String listToPartValue(ArrayList<SelectPeople> selectPeoples) {
        // Inverse of partValueToList with the same five keys; null entries are skipped, and an
        // empty or null list yields "[]".
        JSONArray jsonArray = new JSONArray();
        if (!ListUtil.isEmpty(selectPeoples)) {
            try {
                for (SelectPeople it : selectPeoples) {
                    if (it != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("is_person", it.isPerson());
                        jsonObject.put("wzs_user_id", it.getWzsUserId());
                        jsonObject.put("dept_id", it.getDeptId());
                        jsonObject.put("name", it.getName());
                        jsonObject.put("count", it.getCount());
                        jsonArray.put(jsonObject);
                    }
                }
            } catch (Exception e) {
            }
        }
        return jsonArray.toString();
    }

    /**
     * 成员参与字符串转成选择对象
     *
     * @param str
     * @param selectedName
     * @return
     */
    public static ArrayList<SubContact> partValueToSubContact(String str, StringBuilder selectedName) {
        // Same parsing and name joining as partValueToList, except that dept_id goes into the
        // SubContact id field.
        ArrayList<SubContact> subContacts = new ArrayList<>();
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONArray jsonArray = new JSONArray(str);
                if (selectedName != null) {
                    selectedName.delete(0, selectedName.length());
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        SubContact subContact = new SubContact();
                        subContact.setPerson(jsonObject.optBoolean("is_person"));
                        subContact.setWzsUserId(jsonObject.optString("wzs_user_id", ""));
                        subContact.setId(jsonObject.optString("dept_id", ""));
                        subContact.setName(jsonObject.optString("name", ""));
                        subContact.setCount(jsonObject.optInt("count"));
                        subContacts.add(subContact);
                        if (selectedName != null) {
                            if (i == jsonArray.length() - 1) {
                                selectedName.append(subContact.getName());
                            } else {
                                selectedName.append(subContact.getName()).append(",");
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return subContacts;
    }

    /**
     * 成员参与选择对象转另一种选择对象
     *
     * @param selectedName
     * @return
     */
    public static ArrayList<SelectPeople> getSelectPeople(StringBuilder selectedName) {
        // Converts the contacts CHHelper currently holds, casting each to SubContact. A person
        // keeps only its user id and counts as 1; a department keeps only its id as deptId, with
        // its own count.
        ArrayList<SelectPeople> selectPeoples = new ArrayList<>();
        if (!ListUtil.isEmpty(CHHelper.getContact())) {
            try {
                if (selectedName != null) {
                    selectedName.delete(0, selectedName.length());
                }
                for (int i = 0; i < CHHelper.getContact().size(); i++) {
                    SubContact it = (SubContact) CHHelper.getContact().get(i);
                    if (it != null) {
                        SelectPeople selectPeople = new SelectPeople();
                        selectPeople.setPerson(it.isPerson());
                        selectPeople.setWzsUserId(selectPeople.isPerson() ? it.getWzsUserId() : "");
                        selectPeople.setDeptId(selectPeople.isPerson() ? "" : it.getId());
                        selectPeople.setName(it.getName());
                        selectPeople.setCount(it.isPerson() ? 1 : it.getCount());
                        selectPeoples.add(selectPeople);
                        if (selectedName != null) {
                            if (i == CHHelper.getContact().size() - 1) {
                                selectedName.append(selectPeople.getName());
                            } else {
                                selectedName.append(selectPeople.getName()).append(",");
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return selectPeoples;
    }

    /**
     * 另一种选择对象保存成选择对象
     *
     * @param selectPeoples
     */
    public static void selectPeopleToSubContactList(ArrayList<SelectPeople> selectPeoples) {
        // Replaces CHHelper's held contacts with these people, each marked selected; the reverse
        // of getSelectPeople, with deptId going back into the id field. A null or empty list
        // leaves CHHelper empty.
        CHHelper.clearContacts();
        if (!ListUtil.isEmpty(selectPeoples)) {
            for (SelectPeople it : selectPeoples) {
                if (it != null) {
                    SubContact subContact = new SubContact();
                    subContact.setPerson(it.isPerson());
                    subContact.setWzsUserId(it.getWzsUserId());
                    subContact.setId(it.getDeptId());
                    subContact.setName(it.getName());
                    subContact.setCount(it.getCount());
                    subContact.setSelect(true);
                    CHHelper.addChoose(subContact);
                }
            }
        }
    }

    public static void setNoticeTypeLabel(Context context, TextView label, ScheduleV2 schedule) {
        // Does nothing when schedule or context is null.
        if (schedule != null && context != null) {
            setNoticeTypeLabel(context, label, schedule.allDay, schedule.noticeType);
        }
    }

    /**
     * 输入框设置提醒方式文字
     *
     * @param context
     * @param label
     * @param allDay
     * @param noticeType
     */
    public static void setNoticeTypeLabel(Context context, TextView label, int allDay, int noticeType) {
        // noticeType must be a key of the map picked by allDay, since the looked-up Integer is
        // unboxed into an int; context must be non-null whenever label is.
        if (label != null) {
            int noticeTypeId = getNoticeTypeMap(allDay).get(noticeType);
            StringBuilder noticeTypeLabel = new StringBuilder(context.getString(noticeTypeId));
            // Day-based reminders show the all-day start time from the cached user settings, e.g.
            // the label followed by " ( 09:00 )" if that setting holds 09:00.
            if (noticeTypeId == R.string.sc_notice_one_day_ago || noticeTypeId == R.string.sc_notice_two_days_ago || noticeTypeId == R.string.sc_notice_one_week_ago) {
                noticeTypeLabel.append(" ( ").append(CacheUtil.INSTANCE.selfCache().allDayStartTime).append(" )");
            }
            label.setText(noticeTypeLabel.toString());
        }
    }

    /**
     * yyyy-MM-dd HH:mm->yyyy-MM-dd
     */
    public static String getTimeDate(String timestamp) {
        // Empty or unparsable input yields an empty string rather than an exception.
        if (!TextUtils.isEmpty(timestamp)) {
            try {
                return format1.format(format4.parse(timestamp));
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * yyyy-MM-dd HH:mm->HH:mm
     */
    public static String getTimeHHmm(String timestamp) {
        // E.g. a stored value ending in 09:30 gives "09:30"; empty or unparsable input yields "".
        if (!TextUtils.isEmpty(timestamp)) {
            try {
                return format8.format(format4.parse(timestamp));
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * 编辑日程回调刷新
     *
     * @param activity
     * @param schedule
     * @param needRefresh
     */
    public static void editScheduleForResult(Activity activity, ScheduleV2 schedule, boolean needRefresh) {
        // A null activity or schedule does nothing. With needRefresh the editor starts for a
        // result under EDIT_SCHEDULE so the caller's onActivityResult can refresh; otherwise no
        // result comes back.
        if (activity == null || schedule == null) {
            return;
        }
        Intent intent = new Intent(activity, ScheduleEditV2Activity.class);
        intent.putExtra("schedule", schedule);
        if (needRefresh) {
            activity.startActivityForResult(intent, EDIT_SCHEDULE);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * 创建新日程
     *
     * @param activity
     * @param selectDateTime yyyy-MM-dd
     */
    public static void createSchedule(Activity activity, String selectDateTime) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ScheduleEditV2Activity.class);
        // The edit screen receives the date under "selectDate" and, unlike editScheduleForResult,
        // no "schedule" extra.
        intent.putExtra("selectDate", selectDateTime);
        activity.startActivity(intent);
    }

    /**
     * 删除重复日程
     *
     * @param activity
     * @param dialog
     * @param deleteRepeat
     */
    public static void showRepeatScheduleDeleteDialog(Activity activity, AlertDialog dialog, DeleteRepeat deleteRepeat) {
        // Any dialog passed in is closed first so the two do not stack.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog repeatDialog = new AlertDialog.Builder(activity).create();
        // The window content is set after show(), and the buttons are looked up on the dialog
        // afterwards, so the custom layout is in place when their listeners are attached.
        repeatDialog.show();
        repeatDialog.getWindow().setContentView(R.layout.view_repeat_schedule_delete_menu);
        // Each choice closes the dialog before calling back with the matching DeleteType ordinal;
        // only these two choices are offered.
        repeatDialog.findViewById(R.id.deleteThis).setOnClickListener(v -> {
            if (repeatDialog.isShowing()) repeatDialog.dismiss();
            if (deleteRepeat != null) deleteRepeat.delete(DeleteType.THIS.ordinal());
        });
        repeatDialog.findViewById(R.id.deleteThisNext).setOnClickListener(v -> {
            if (repeatDialog.isShowing()) repeatDialog.dismiss();
            if (deleteRepeat != null) deleteRepeat.delete(DeleteType.THIS_NEXT.ordinal());
        });
    }

    public static void repeatTypeConfig(ScheduleV2 newSchedule) {
        // Fills repeatFreq and repeatInterval from repeatType; every two weeks is WEEKLY with
        // interval 2, and CUSTOM or an unknown type leaves both fields as they were.
        if (newSchedule.repeatType == RepeatType.NONE.value()) {//非重复
            newSchedule.repeatFreq = "";
            newSchedule.repeatInterval = 0;
        } else if (newSchedule.repeatType == RepeatType.WEEKDAY.value()) {//每个工作日
            newSchedule.repeatFreq = RepeatFreq.WEEKDAY.value();
            newSchedule.repeatInterval = 1;
        } else if (newSchedule.repeatType == RepeatType.EVERY_DAY.value()) {//每天
            newSchedule.repeatFreq = RepeatFreq.DAILY.value();
            newSchedule.repeatInterval = 1;
        } else if (newSchedule.repeatType == RepeatType.EVERY_WEEK.value()) {//每星期
            newSchedule.repeatFreq = RepeatFreq.WEEKLY.value();
            newSchedule.repeatInterval = 1;
        } else if (newSchedule.repeatType == RepeatType.EVERY_TWO_WEEKS.value()) {//每两星期
            newSchedule.repeatFreq = RepeatFreq.WEEKLY.value();
            newSchedule.repeatInterval = 2;
        } else if (newSchedule.repeatType == RepeatType.EVERY_MONTH.value()) {//每月
            newSchedule.repeatFreq = RepeatFreq.MONTHLY.value();
            newSchedule.repeatInterval = 1;
        } else if (newSchedule.repeatType == RepeatType.EVERY_YEAR.value()) {//每年
            newSchedule.repeatFreq = RepeatFreq.YEARLY.value();
            newSchedule.repeatInterval = 1;
        } else if (newSchedule.repeatType == RepeatType.CUSTOM.value()) {//自定义
        }
    }

    /**
     * Weekday 1 to 6 means Monday to Saturday, and any other value, 0 and 7 included, gives
     * Sunday; java.util.Calendar.DAY_OF_WEEK counts Sunday as 1, so values from it must be
     * converted first.
     */
    public static int getEmptyIconResId(int weekday) {
        if (weekday == 1) {
            return R.drawable.icon_sc_monday;
        } else if (weekday == 2) {
            return R.drawable.icon_sc_tuesday;
        } else if (weekday == 3) {
            return R.drawable.icon_sc_wednesday;
        } else if (weekday == 4) {
            return R.drawable.icon_sc_thursday;
        } else if (weekday == 5) {
            return R.drawable.icon_sc_friday;
        } else if (weekday == 6) {
            return R.drawable.icon_sc_saturday;
        } else {
            return R.drawable.icon_sc_sunday;
        }
    }

    /**
     * Same numbering as getEmptyIconResId: 1 to 6 give tip1 to tip6 and every other value gives
     * tip0.
     */
    public static int getEmptyStrResId(int weekday) {
        if (weekday == 1) {
            return R.string.sc_empty_tip1;
        } else if (weekday == 2) {
            return R.string.sc_empty_tip2;
        } else if (weekday == 3) {
            return R.string.sc_empty_tip3;
        } else if (weekday == 4) {
            return R.string.sc_empty_tip4;
        } else if (weekday == 5) {
            return R.string.sc_empty_tip5;
        } else if (weekday == 6) {
            return R.string.sc_empty_tip6;
        } else {
            return R.string.sc_empty_tip0;
        }
    }

}
