package com.zalrevio.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.ScheduleV2;
import com.zalrevio.mobileplatform.report.activity.ReportDetailActivity;
import com.zalrevio.mobileplatform.report.activity.WriteReportActivity;
import com.zalrevio.mobileplatform.report.entity.FilterBean;
import com.zalrevio.mobileplatform.report.entity.FromType;
import com.zalrevio.mobileplatform.schedule.activity.ScheduleDetailActivity;
import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class SchemeUtil {
    private static final String TAG = "SchemeUtil";
    public static final String LINK = "/h5/link/";
    public static final String CONTACT = "/contact/";

    /**
     * The three YZS_ACTION values that checkYzsActionWhite accepts. They are filled once by an
     * initializer block in an anonymous ArrayList subclass.
     */
    private static ArrayList<String> YZS_ACTION_WHITE_LIST = new ArrayList<String>() {{
        add(YZS_ACTION.SCHEDULE_DETAIL.value());
        add(YZS_ACTION.WRITE_REPORT.value());
        add(YZS_ACTION.REPORT_DETAIL.value());
    }};

    /**
     * These values have no leading slash; parseScheme compares paths with the LINK and CONTACT
     * constants, not with these values.
     */
    public enum Type {
        LINK("h5/link/"),
        CONTACT("contact/"),
        DEFAULT("");

        private String value = "";

        Type(String name) {
            this.value = name;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Result of parseScheme. uri is the raw intent data, kept even when type stays DEFAULT, and
     * null when there was no activity, intent or data.
     */
    public static class Scheme {
        public Uri uri;
        public Type type = Type.DEFAULT;
    }

    public static Scheme parseScheme(Activity activity) {
        Scheme scheme = new Scheme();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                scheme.uri = uri;
                if (uri != null) {
                    String path = StringUtils.getNoneNullString(uri.getPath());
                    // The appended slash lets both /h5/link and /h5/link/ match LINK; an empty
                    // path becomes / and stays DEFAULT.
                    if (!path.endsWith("/")) {
                        path += "/";
                    }
                    LogUtil.i(TAG, path);
                    if (LINK.equalsIgnoreCase(path)) {
                        scheme.type = Type.LINK;
                    } else if (CONTACT.equalsIgnoreCase(path)) {
                        scheme.type = Type.CONTACT;
                    }
                }
            }
        }
        return scheme;
    }


    public static boolean checkYzsActionWhite(String url) {
        if (TextUtils.isEmpty(url)) return false;

        Uri uri = Uri.parse(url);
        String loadUrl = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        for (int i = 0; i < YZS_ACTION_WHITE_LIST.size(); i++) {
            if (StringUtils.getNoneNullString(YZS_ACTION_WHITE_LIST.get(i)).equalsIgnoreCase(loadUrl))
                return true;
        }
        return false;
    }

    /*
    * 按 scheme://authority/path 匹配动作并打开对应界面
    * */
    public static void execAction(Activity activity, String yzsActionUrl) {
        try {
            if (activity != null && !TextUtils.isEmpty(yzsActionUrl)) {
                Uri uri = Uri.parse(yzsActionUrl);
                String loadUrl = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();

                //日程详情界面
                if (YZS_ACTION.SCHEDULE_DETAIL.value().equalsIgnoreCase(loadUrl)) {
                    ScheduleV2 scheduleV2 = new ScheduleV2();
                    // A missing or non-numeric id throws here; the Throwable handler logs it and
                    // no screen opens.
                    scheduleV2.scheduleId = Integer.parseInt(uri.getQueryParameter("id"));

                    Calendar c = Calendar.getInstance();
                    String beginTime = uri.getQueryParameter("begin_time");
                    if (!TextUtils.isEmpty(beginTime)) {
                        // begin_time and end_time are in seconds, so 60 becomes 60000 ms. One
                        // Calendar serves both because setTimeInMillis overwrites it before each
                        // format.
                        c.setTimeInMillis(Long.parseLong(beginTime) * 1000L);
                        String beginTimeString = ScheduleHelper.format4.format(c.getTime());
                        scheduleV2.startTime = beginTimeString;
                    }
                    String endTime = uri.getQueryParameter("end_time");
                    if (!TextUtils.isEmpty(endTime)) {
                        c.setTimeInMillis(Long.parseLong(endTime) * 1000L);
                        String endTimeString = ScheduleHelper.format4.format(c.getTime());
                        scheduleV2.endTime = endTimeString;
                    }

                    Intent scheduleDetail = new Intent(activity, ScheduleDetailActivity.class);
                    scheduleDetail.putExtra("schedule", scheduleV2);
                    activity.startActivity(scheduleDetail);
                } else if (YZS_ACTION.WRITE_REPORT.value().equalsIgnoreCase(loadUrl)) {//写报告界面
                    Intent writeIntent = new Intent(activity, WriteReportActivity.class);
                    activity.startActivity(writeIntent);
                } else if (YZS_ACTION.REPORT_DETAIL.value().equalsIgnoreCase(loadUrl)) {
                    Intent intent = new Intent(activity, ReportDetailActivity.class);
                    FilterBean filterBean = new FilterBean();
                    String reportId = uri.getQueryParameter("report_id");
                    // A missing report_id becomes an empty query key, and the source is stored as
                    // the ordinal of FromType.MSG.
                    filterBean.setQueryKey(reportId == null ? "" : reportId);
                    filterBean.setFrom(FromType.MSG.ordinal());
                    intent.putExtra("filterBean", filterBean);
                    activity.startActivity(intent);
                }
            }
        } catch (Throwable throwable) {
            LogUtil.i(TAG, throwable.getMessage());
        }
    }
}
