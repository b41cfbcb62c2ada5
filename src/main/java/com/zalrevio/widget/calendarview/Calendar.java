package com.zalrevio.widget.calendarview;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of the calendar view, month 1-12. Days carrying a scheme are marked in the month grid;
 * toString() is the key CalendarView looks marks up by.
 */
public class Calendar {

    private int year;
    private int month;
    private int day;
    private String scheme;
    private final List<Scheme> schemes = new ArrayList<>();

    public static class Scheme {
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void addScheme(Scheme item) {
        schemes.add(item);
    }

    boolean hasScheme() {
        return scheme != null || !schemes.isEmpty();
    }

    /**
     * Day of the week, 0 for Sunday to 6 for Saturday.
     */
    public int getWeek() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * yyyyMMdd, e.g. "20240305".
     */
    @Override
    public String toString() {
        return year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day;
    }
}
