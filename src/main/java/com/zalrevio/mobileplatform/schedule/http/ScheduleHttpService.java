/*
 * Wraps the schedule endpoints of the server. Each request builds a JSON body from
 * NewHttpUtil.defaultPost(), encrypts it with MysoftAesCrypt and posts it with the access token as
 * a request parameter. The list fetch returns its result; the other requests report through a
 * callback, and the config request writes to CacheUtil. Fetched schedules pass through
 * parseScheduleEntity, and repeating ones are expanded by loopRepeatSchedule, which clears
 * matching cached rows and then repeatedly calls loopStepCalendar. The originalStartTime,
 * originalEndTime and loopStep fields of ScheduleV2 are the state those two methods share: the
 * originals must be set before stepping, because every step is measured from them.
 */
package com.zalrevio.mobileplatform.schedule.http;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.common.MySoftCommonDataManager;
import com.zalrevio.common.aes.MysoftAesCrypt;
import com.zalrevio.common.http.Constant;
import com.zalrevio.common.http.NewHttpUtil;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.CacheUtil;
import com.zalrevio.db.entity.ScheduleV2;
import com.zalrevio.mobileplatform.schedule.entity.ALL_DAY_STATUS;
import com.zalrevio.mobileplatform.schedule.entity.ConfigList;
import com.zalrevio.mobileplatform.schedule.entity.DeleteType;
import com.zalrevio.mobileplatform.schedule.entity.RepeatFreq;
import com.zalrevio.mobileplatform.schedule.entity.RepeatLimitType;
import com.zalrevio.mobileplatform.schedule.entity.RepeatType;
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleHttpService {

    /**
     * The returned list is the one the response handler fills in place; it is null when the
     * request fails, the body is empty or the server reports an error.
     */
    public static ArrayList<ScheduleV2> getAllScheduleSync(Context ctx, final String startTime, final String endTime,
                                                           final int deleteCacheType) {
        // The handler fills this list through parseMySchedule. ok is a one-element array because
        // the anonymous handler can only write through an effectively final local.
        final ArrayList<ScheduleV2> cacheAllScheduleList = new ArrayList<>();
        final boolean[] ok = {false};
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        // If building or encrypting the body throws, the exception is swallowed and entity stays
        // null, so the request is still posted without a body. The other requests below build
        // their bodies the same way.
        org.apache.http.entity.StringEntity entity = null;
        try {
            JSONObject jbody = NewHttpUtil.defaultPost();
            jbody.put("start_time", startTime);
            jbody.put("end_time", endTime);

            String encryptResult = MysoftAesCrypt.encrypt(jbody.toString());
            entity = new org.apache.http.entity.StringEntity(encryptResult, "utf-8");
        } catch (Exception e) {
        }

        NewHttpUtil.getInstance().post(ctx, Constant.getV3AddressURL("/api/wzs/get-all-schedule"),
                params, entity, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // A status other than 200 or an empty body leaves ok[0] false, so the
                        // method returns null.
                        if (statusCode == 200 && !StringUtils.isNull(responseString)) {

                            NewHttpUtil.BASE_RESPONSE HTTP_RESPONSE = NewHttpUtil.preProcessResponse(responseString);
                            if (HTTP_RESPONSE.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                parseMySchedule(HTTP_RESPONSE.jsonObject,
                                    startTime, endTime, cacheAllScheduleList, deleteCacheType);
                                // The flag is set only after parsing has finished, so true means
                                // the list holds the parsed result.
                                ok[0] = true;
                            }


                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    }
                });

        // The outcome depends on onSuccess having run before this line. If it has not run, ok[0]
        // is still false and null is returned.
        return ok[0] ? cacheAllScheduleList : null;
    }


    /**
     * Rebuilds cacheSchedule from the "schedules" array. Non-repeating entries are added as they
     * are, and repeating ones are expanded to one entry per occurrence. The list is cleared first,
     * so earlier contents are dropped, and a missing array leaves it empty.
     */
    private static void parseMySchedule(JSONObject obj, String startTime, String endTime,
                                       ArrayList<ScheduleV2> cacheSchedule, int deleteCacheType) {

        if(cacheSchedule == null) {
            cacheSchedule = new ArrayList<>();
        } else {
            cacheSchedule.clear();
        }

        Calendar calendar = null;
        ScheduleV2 schedule = null;
        JSONObject jso = null;
        JSONArray jarray = null;
        ArrayList<ScheduleV2> allList = null;
        // The current user id from preferences is stamped on every parsed schedule.
        String wzsUserId = (String)SpfUtil.getValue("wzs_user_id", "");

        jarray = obj.optJSONArray("schedules");
        if(jarray != null) {
            for (int i = 0; i < jarray.length(); i++) {
                jso = jarray.optJSONObject(i);
                schedule = parseScheduleEntity(jso, wzsUserId);
                // The result is null only when the array slot is not a JSON object, and such slots
                // are skipped.
                if (schedule != null) {
                    if (schedule.repeatType == RepeatType.NONE.value()) {
                        cacheSchedule.add(schedule);
                    } else {
                        try {
                            // endTime is parsed with format17, while repeatUntilTime uses format4.
                            // A parse failure drops only this schedule, because the catch is
                            // inside the loop and the remaining entries are still parsed.
                            Date nowEndDate = ScheduleHelper.format17.parse(endTime);
                            calendar = Calendar.getInstance();
                            calendar.setTime(nowEndDate);
                            if(!TextUtils.isEmpty(schedule.repeatUntilTime)) {
                                calendar.setTime(ScheduleHelper.format4.parse(schedule.repeatUntilTime));
                            }

                            // The expansion ends at the earlier of the window end and
                            // repeatUntilTime. If repeatUntilTime falls before endTime, nowEndDate
                            // becomes repeatUntilTime. If there is no until time, calendar still
                            // holds nowEndDate and nothing changes.
                            if (nowEndDate.getTime() > calendar.getTimeInMillis()) {
                                nowEndDate = calendar.getTime();
                            }
                            allList = loopRepeatSchedule(schedule, nowEndDate, deleteCacheType);
                            cacheSchedule.addAll(allList);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 展开重复的日程, 返回截止日期之前的所有日程
     */
    public static ArrayList<ScheduleV2> loopRepeatSchedule(ScheduleV2 schedule, Date nowEndDate, int deleteCacheType) {

        // The first occurrence is the passed object itself, after its originals and loopStep have
        // been reset. Later occurrences come from copy() followed by loopStepCalendar. An empty
        // list is returned for null input, or when parsing fails before the first add.
        ArrayList<ScheduleV2> allList=new ArrayList<>();
        if(schedule == null) return allList;

        try {
            String wzsUserId = (String)SpfUtil.getValue("wzs_user_id", "");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nowEndDate);
            // These are the bounds of the calendar year of nowEndDate, written as text. Both the
            // cache delete and the RANGE_ALL filter compare start times against them as strings,
            // so this holds only for start times written year-first in the same layout.
            String year = calendar.get(Calendar.YEAR) + "-01-01 00:00";
            String end_year = calendar.get(Calendar.YEAR) + "-12-31 23:59";

            //按删除类型清除本地已缓存的该日程
            if(deleteCacheType == DeleteType.ALL.ordinal()) {
                // ALL removes every cached row of this schedule for the current user. Any
                // deleteCacheType other than ALL or RANGE_ALL deletes nothing.
                ScheduleV2.deleteAll(ScheduleV2.class,
                        "SCHEDULE_ID=? AND WZS_USER_ID=?",
                        schedule.scheduleId + "", wzsUserId);
            } else if(deleteCacheType == DeleteType.RANGE_ALL.ordinal()) {
                // RANGE_ALL removes only the rows starting inside that year, so cached occurrences
                // in other years stay.
                ScheduleV2.deleteAll(ScheduleV2.class,
                        "SCHEDULE_ID=? AND WZS_USER_ID=? AND START_TIME>=? AND START_TIME<=?",
                        schedule.scheduleId + "", wzsUserId, year, end_year);
            }

            // Resetting the originals to the current start and loopStep to 0 makes every later
            // step count from this occurrence, because loopStepCalendar reads these fields.
            schedule.originalStartTime = schedule.startTime;
            schedule.originalEndTime = schedule.endTime;
            schedule.loopStep = 0;
            boolean needAdd = true;

            Calendar calendarPreStart = Calendar.getInstance();
            // This stays fixed as the reference for the day-of-month check below.
            calendarPreStart.setTime(ScheduleHelper.format4.parse(schedule.originalStartTime));

            Calendar calendarStart = Calendar.getInstance();
            // Because this is a do-while loop, the first occurrence is judged before any end-date
            // check, so it can be added even when it starts after nowEndDate.
            do {
                needAdd = true;
                if(deleteCacheType == DeleteType.RANGE_ALL.ordinal()) {
                    // Under RANGE_ALL, only occurrences inside the year are kept, matching the
                    // rows deleted from the cache. Iteration still continues past the skipped
                    // ones.
                    if(schedule.startTime.compareTo(year) < 0
                            || schedule.startTime.compareTo(end_year) > 0) {
                        needAdd = false;
                    }
                }
                //遇到重复删除的日程，跳过不添加到数据集合
                if(schedule.repeatDelete.contains(schedule.startTime)) {
                    // contains is a substring test on the repeat_delete text, so the occurrence's
                    // full start time text must appear in it.
                    needAdd = false;
                }

                calendarStart.setTime(ScheduleHelper.format4.parse(schedule.startTime));
                //每月/年按照周期时间添加
                if(RepeatFreq.MONTHLY.value().equalsIgnoreCase(schedule.repeatFreq)
                        || RepeatFreq.YEARLY.value().equalsIgnoreCase(schedule.repeatFreq)) {
                    // Month and year steps are taken from the original start, and Calendar clamps
                    // a missing day to the month's last day. For a monthly schedule on the 31st,
                    // one step lands on the 30th of a 30-day month; the day differs, so that
                    // occurrence is dropped, and the next step reaches a 31st again. This check
                    // reads repeatFreq, while the stepping reads repeatType.
                    if(calendarPreStart.get(Calendar.DAY_OF_MONTH) != calendarStart.get(Calendar.DAY_OF_MONTH)) {
                        needAdd = false;
                    }
                }

                if(needAdd) {
                    allList.add(schedule);
                }

                schedule = schedule.copy();
                String prevStartTime = schedule.startTime;
                loopStepCalendar(schedule);
                // loopStepCalendar leaves startTime unchanged for CUSTOM or unrecognised types,
                // and when it swallows a parse exception. loopStep then stays put as well, so
                // without this break the loop would never reach the 1000 cap and would repeat the
                // same occurrence while it is not after nowEndDate.
                if(TextUtils.equals(prevStartTime, schedule.startTime)) {
                    // The repeat type does not advance, so there is no further occurrence.
                    break;
                }
                // The loop continues while fewer than 1000 steps have been taken and the next
                // start, formatted with format1, sorts at or before nowEndDate formatted the same
                // way. For WEEKDAY, each skipped weekend day also counts toward the 1000.
                calendarStart.setTime(ScheduleHelper.format4.parse(schedule.startTime));
            } while(schedule.loopStep != 1000
                        && (ScheduleHelper.format1.format(calendarStart.getTime())
                        .compareTo(ScheduleHelper.format1.format(nowEndDate.getTime()))
                            <= 0)
                    );

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return allList;
    }

    /**
     * Moves the schedule to its next occurrence in place. loopStep is incremented, startTime
     * becomes originalStartTime plus loopStep units of the repeat type, and endTime becomes that
     * start plus the original duration. Measuring from the original rather than the previous start
     * keeps month clamping from drifting. If parsing fails, the exception is swallowed before
     * anything changes.
     */
    public static void loopStepCalendar(ScheduleV2 schedule) {

        if(schedule != null) {
            try {
                Calendar calendarStart = Calendar.getInstance();
                calendarStart.setTime(ScheduleHelper.format4.parse(schedule.originalStartTime));
                Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.setTime(ScheduleHelper.format4.parse(schedule.originalEndTime));

                // The duration is preserved for every occurrence: an original slot of 09:00 to
                // 10:30 gives 90 minutes, so each occurrence also ends at 10:30.
                long difMillis = calendarEnd.getTimeInMillis() - calendarStart.getTimeInMillis();

                if(schedule.repeatType == RepeatType.WEEKDAY.value()) {
                    // Each pass restarts from the original and tries one day further, and loopStep
                    // keeps the last accepted offset for the next call. For an original Friday
                    // with loopStep 0, offsets 1 (Saturday) and 2 (Sunday) are rejected and 3
                    // (Monday) is kept; the next call tries 4, a Tuesday.
                    do{
                        calendarStart.setTime(ScheduleHelper.format4.parse(schedule.originalStartTime));
                        schedule.loopStep += 1;
                        calendarStart.add(Calendar.DAY_OF_YEAR, schedule.loopStep);

                    } while (calendarStart.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                            || calendarStart.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);

                } else if(schedule.repeatType == RepeatType.EVERY_DAY.value()) {

                    schedule.loopStep += 1;
                    calendarStart.add(Calendar.DAY_OF_YEAR, schedule.loopStep);

                } else if(schedule.repeatType == RepeatType.EVERY_WEEK.value()) {
                    schedule.loopStep += 1;
                    calendarStart.add(Calendar.WEEK_OF_YEAR, schedule.loopStep);
                } else if(schedule.repeatType == RepeatType.EVERY_TWO_WEEKS.value()) {
                    schedule.loopStep += 1;
                    // Each step is two weeks, so loopStep 3 places the occurrence six weeks after
                    // the original.
                    calendarStart.add(Calendar.WEEK_OF_YEAR, 2*schedule.loopStep);
                } else if(schedule.repeatType == RepeatType.EVERY_MONTH.value()) {
                    schedule.loopStep += 1;
                    // Adding months or years clamps the day of month; loopRepeatSchedule drops
                    // such occurrences through its day-of-month check.
                    calendarStart.add(Calendar.MONTH, schedule.loopStep);
                } else if(schedule.repeatType == RepeatType.EVERY_YEAR.value()) {
                    schedule.loopStep += 1;
                    calendarStart.add(Calendar.YEAR, schedule.loopStep);
                } else if(schedule.repeatType == RepeatType.CUSTOM.value()) {
                    //自定义重复不做处理

                }
                // For CUSTOM and unrecognised types, calendarStart still holds the original start
                // here, so startTime and endTime are reset to the originals.
                schedule.startTime = ScheduleHelper.format4.format(calendarStart.getTime());

                calendarEnd.setTimeInMillis(calendarStart.getTimeInMillis()+difMillis);
                schedule.endTime = ScheduleHelper.format4.format(calendarEnd.getTime());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps one server object to a ScheduleV2 and returns null for null input. Missing keys take
     * defaults: id 0, not all-day, no repeat, the ALWAYS limit, app code "20005" and empty
     * strings. The originals are set equal to the server's start and end so that loopStepCalendar
     * can step from them.
     */
    private static ScheduleV2 parseScheduleEntity(JSONObject jo, String wzsUserId) {
        ScheduleV2 schedule = null;
        if(jo != null) {
            schedule = new ScheduleV2();

            schedule.wzsUserId = wzsUserId;
            schedule.scheduleId = jo.optInt("id");
            schedule.allDay = jo.optInt("is_select_all_day", ALL_DAY_STATUS.CLOSE.ordinal());
            schedule.content = jo.optString("content", "");
            schedule.startTime = jo.optString("start_time", "");
            schedule.originalStartTime = schedule.startTime;
            schedule.endTime = jo.optString("end_time", "");
            schedule.originalEndTime = schedule.endTime;
            schedule.noticeType = jo.optInt("notice_type");
            schedule.appCode = jo.optString("app_code", "20005");
            schedule.repeatType = jo.optInt("repeat_type", RepeatType.NONE.value());
            schedule.repeatLimitType = jo.optInt("repeat_limit_type", RepeatLimitType.ALWAYS.ordinal());
            schedule.repeatFreq = jo.optString("repeat_freq", "");
            schedule.repeatInterval = jo.optInt("repeat_interval", 0);
            schedule.openUrl = jo.optString("open_url", "");
            schedule.repeatDelete = jo.optString("repeat_delete", "");
            schedule.repeatUntilTime = jo.optString("repeat_until_time", "");
            schedule.repeatCount = jo.optInt("repeat_count", 0);
        }

        return schedule;
    }


    /**
     * Only the fields put below are sent, and id is included only when scheduleId is above 0. The
     * return value is whatever NewHttpUtil's post returns. On success, the response's "id" (0 if
     * absent) is written into the schedule passed in before the callback runs.
     */
    public static boolean saveSchedule(Context context, final ScheduleV2 schedule, final ScheduleHttpCallBack scheduleHttpCallBack)  {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        org.apache.http.entity.StringEntity entity = null;
        try {
            JSONObject jbody = NewHttpUtil.defaultPost();
            JSONObject jscheduleObject = new JSONObject();
            if(schedule.scheduleId > 0) {
                jscheduleObject.put("id", schedule.scheduleId);
            }

            jscheduleObject.put("is_select_all_day", schedule.allDay);
            jscheduleObject.put("content", schedule.content);
            jscheduleObject.put("start_time", schedule.startTime);
            jscheduleObject.put("end_time", schedule.endTime);
            jscheduleObject.put("notice_type", schedule.noticeType);
            jscheduleObject.put("app_code", schedule.appCode);
            jscheduleObject.put("repeat_type", schedule.repeatType);
            jscheduleObject.put("repeat_interval", schedule.repeatInterval);
            jscheduleObject.put("repeat_freq", schedule.repeatFreq);
            jscheduleObject.put("open_url", schedule.openUrl);

            jbody.put("schedule", jscheduleObject);

            String encryptResult = MysoftAesCrypt.encrypt(jbody.toString());
            entity = new org.apache.http.entity.StringEntity(encryptResult, "utf-8");
        } catch (Exception e) {
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/save-schedule"),
                params, entity, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // The callback gets true only for HTTP_ERROR_OK. A server-reported error
                        // gives false with the parsed response. A status other than 200, an empty
                        // body or a transport failure gives false with a null response. The
                        // schedule passed back is always the argument.
                        if (statusCode == 200 && !StringUtils.isNull(responseString)) {

                            NewHttpUtil.BASE_RESPONSE HTTP_RESPONSE = NewHttpUtil.preProcessResponse(responseString);
                            if (HTTP_RESPONSE.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                int scheduleId = HTTP_RESPONSE.jsonObject.optInt("id");
                                schedule.scheduleId = scheduleId;
                                if(scheduleHttpCallBack != null) {
                                    scheduleHttpCallBack.onResult(true, HTTP_RESPONSE, schedule);
                                }
                            } else {
                                if(scheduleHttpCallBack != null) {
                                    scheduleHttpCallBack.onResult(false, HTTP_RESPONSE, schedule);
                                }
                            }
                        } else {
                            if(scheduleHttpCallBack != null) {
                                scheduleHttpCallBack.onResult(false, null, schedule);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if(scheduleHttpCallBack != null) {
                            scheduleHttpCallBack.onResult(false, null, schedule);
                        }
                    }
                });
    }


    public static boolean deleteSchedule(Context context, final ScheduleV2 schedule, final int deleteType, final ScheduleDeleteCallBack scheduleDeleteCallBack) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        String requestUrl = "";
        org.apache.http.entity.StringEntity entity = null;
        // A non-repeating schedule goes to delete-schedule with its id wrapped in an array. A
        // repeating one goes to delete-repeat-schedule with deleteType and this occurrence's
        // startTime as "time".
        if(schedule.repeatType == RepeatType.NONE.value()) {
            requestUrl = Constant.getV3AddressURL("/api/wzs/delete-schedule");

            try {
                JSONObject jbody = NewHttpUtil.defaultPost();
                JSONArray jscheduleObject = new JSONArray();
                jscheduleObject.put(schedule.scheduleId);
                jbody.put("id", jscheduleObject);

                String encryptResult = MysoftAesCrypt.encrypt(jbody.toString());
                entity = new org.apache.http.entity.StringEntity(encryptResult, "utf-8");
            } catch (Exception e) {
            }

        } else {
            requestUrl = Constant.getV3AddressURL("/api/wzs/delete-repeat-schedule");

            try {
                JSONObject jbody = NewHttpUtil.defaultPost();
                JSONObject jscheduleObject = new JSONObject();

                jscheduleObject.put("id", schedule.scheduleId);
                jscheduleObject.put("type", deleteType);
                jscheduleObject.put("time", schedule.startTime);


                jbody.put("schedule", jscheduleObject);

                String encryptResult = MysoftAesCrypt.encrypt(jbody.toString());
                entity = new org.apache.http.entity.StringEntity(encryptResult, "utf-8");
            } catch (Exception e) {
            }
        }

        return NewHttpUtil.getInstance().post(context, requestUrl,
                params, entity, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (statusCode == 200 && !StringUtils.isNull(responseString)) {

                            NewHttpUtil.BASE_RESPONSE HTTP_RESPONSE = NewHttpUtil.preProcessResponse(responseString);
                            // Success and failure are reported as in saveSchedule, with the
                            // unchanged schedule and deleteType echoed back.
                            if (HTTP_RESPONSE.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {

                                if(scheduleDeleteCallBack != null) {
                                    scheduleDeleteCallBack.onResult(true, HTTP_RESPONSE, schedule, deleteType);
                                }
                            } else {

                                if(scheduleDeleteCallBack != null) {
                                    scheduleDeleteCallBack.onResult(false, HTTP_RESPONSE, schedule, deleteType);
                                }
                            }
                        } else {

                            if(scheduleDeleteCallBack != null) {
                                scheduleDeleteCallBack.onResult(false, null, schedule, deleteType);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if(scheduleDeleteCallBack != null) {
                            scheduleDeleteCallBack.onResult(false, null, schedule, deleteType);
                        }
                    }
                });
    }


    /**
     * A null argument returns true without any request or callback. begin_time is startTime
     * converted to seconds since the epoch (milliseconds divided by 1000). An unparseable
     * startTime throws before encryption, so no body is sent.
     */
    public static boolean getScheduleDetail(Context context, final ScheduleV2 scheduleArg, final ScheduleHttpCallBack scheduleHttpCallBack) {
        if(scheduleArg == null) {
            return true;
        }

        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        org.apache.http.entity.StringEntity entity = null;
        try {
            JSONObject jbody = NewHttpUtil.defaultPost();
            jbody.put("schedule_id", scheduleArg.scheduleId);
            if(!TextUtils.isEmpty(scheduleArg.startTime)) {
                jbody.put("begin_time", ScheduleHelper.format4.parse(scheduleArg.startTime).getTime() / 1000);
            }

            String encryptResult = MysoftAesCrypt.encrypt(jbody.toString());
            entity = new org.apache.http.entity.StringEntity(encryptResult, "utf-8");
        } catch (Exception e) {
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-schedule-detail"),
                params, entity, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (statusCode == 200 && !StringUtils.isNull(responseString)) {

                            NewHttpUtil.BASE_RESPONSE HTTP_RESPONSE = NewHttpUtil.preProcessResponse(responseString);
                            if (HTTP_RESPONSE.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                JSONObject scheduleJSONObject = HTTP_RESPONSE.jsonObject.optJSONObject("schedule");
                                // The callback receives a newly parsed schedule rather than the
                                // argument, stamped with the argument's wzsUserId. If the response
                                // has no "schedule" object, the callback gets true with a null
                                // schedule.
                                ScheduleV2 schedule = parseScheduleEntity(scheduleJSONObject, scheduleArg.wzsUserId);

                                if(scheduleHttpCallBack != null) {
                                    scheduleHttpCallBack.onResult(true, HTTP_RESPONSE, schedule);
                                }
                            } else {
                                if(scheduleHttpCallBack != null) {
                                    // On every failure path, the schedule passed to the callback
                                    // is null.
                                    scheduleHttpCallBack.onResult(false, HTTP_RESPONSE, null);
                                }
                            }
                        } else {
                            if(scheduleHttpCallBack != null) {
                                scheduleHttpCallBack.onResult(false, null, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if(scheduleHttpCallBack != null) {
                            scheduleHttpCallBack.onResult(false, null, null);
                        }
                    }
                });
    }

    /**
     * Requests only the ALL_DAY_TIME_RANGES config. There is no callback; a failed request, or a
     * missing "config" or "all_day_time_ranges" object, leaves the cache as it was.
     */
    public static boolean getScheduleConfig(Context context) {
        RequestParams params = new RequestParams();
        params.put("access_token", MySoftCommonDataManager.getInstance().getAccessToken());

        org.apache.http.entity.StringEntity entity = null;
        try {
            JSONObject jbody = NewHttpUtil.defaultPost();
            JSONArray configArray = new JSONArray();
            configArray.put(ConfigList.ALL_DAY_TIME_RANGES.getValue());
            jbody.put("config_list", configArray);


            String encryptResult = MysoftAesCrypt.encrypt(jbody.toString());
            entity = new org.apache.http.entity.StringEntity(encryptResult, "utf-8");
        } catch (Exception e) {
        }

        return NewHttpUtil.getInstance().post(context, Constant.getV3AddressURL("/api/wzs/get-schedule-config"),
                params, entity, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (statusCode == 200 && !StringUtils.isNull(responseString)) {

                            NewHttpUtil.BASE_RESPONSE HTTP_RESPONSE = NewHttpUtil.preProcessResponse(responseString);
                            if (HTTP_RESPONSE.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                JSONObject scheduleConfigJSONObject = HTTP_RESPONSE.jsonObject.optJSONObject("config");
                                if (scheduleConfigJSONObject != null) {
                                    JSONObject allDayTimeRange = scheduleConfigJSONObject.optJSONObject("all_day_time_ranges");
                                    if (allDayTimeRange != null) {
                                        // The anonymous HashMap subclass captures allDayTimeRange,
                                        // which must stay effectively final. A missing start or
                                        // end key falls back to 09:00 or 18:00.
                                        HashMap<String, Object> fieldMap = new HashMap<String, Object>() {{
                                            put("allDayStartTime", allDayTimeRange.optString("start_time", "09:00"));
                                            put("allDayEndTime", allDayTimeRange.optString("end_time", "18:00"));
                                        }};
                                        CacheUtil.INSTANCE.updateField(fieldMap);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    }
                });
    }

}
