package com.zalrevio.util;

/**
 * In-app action urls a message can carry (scheme_url); matched on scheme://authority/path.
 */
public enum YZS_ACTION {
    SCHEDULE_DETAIL("yzs://action/schedule-detail"),
    WRITE_REPORT("yzs://action/write-report"),
    REPORT_DETAIL("yzs://action/report-detail");

    private final String value;

    YZS_ACTION(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
