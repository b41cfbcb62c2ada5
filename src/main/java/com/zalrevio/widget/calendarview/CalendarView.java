/*
 * Draws a month grid of six rows and seven columns, starting on Sunday, under a row of weekday
 * labels. It keeps one selected day and the year and month on show. Taps map a point to a grid
 * cell and flings turn the month. Both go through select(), which clamps the day and moves the
 * shown month to the selected day's month, then redraw and report to the listener. Cell dates come
 * from cellDay, which counts from the 1st of the shown month. Marks are looked up by the yyyyMMdd
 * string of each cell's day.
 */
package com.zalrevio.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Month grid with a week header. A tap selects a day, a horizontal swipe turns the month and
 * selects the same day there. Days found in the scheme map get a dot under the number.
 */
public class CalendarView extends View {

    public interface OnDateSelectedListener {
        void onDateSelected(Calendar calendar, boolean isClick);
    }

    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * Six rows of seven always hold a month: at most 6 leading days plus 31 days is 37, which is
     * under 42.
     */
    private static final int ROWS = 6;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private int themeColor = 0xFF3296FA;
    private int markColor = 0xFF333333;
    private int textColor = 0xFF333333;
    /**
     * Keys must match Calendar.toString(), that is yyyyMMdd with zero-padded month and day. A key
     * in any other form never matches a cell.
     */
    private Map<String, Calendar> schemeDate = new HashMap<>();
    private Calendar selected;
    private int shownYear;
    private int shownMonth;
    private OnDateSelectedListener listener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        java.util.Calendar now = java.util.Calendar.getInstance();
        select(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes onTouchEvent claim the gesture. Otherwise
                // a non-clickable view gets no later events, so no tap or fling ever arrives.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null. A fling that is more vertical than horizontal is ignored, e.g.
                // dx 40 and dy 120 returns false.
                if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                // A leftward fling (negative velocity) goes to the next month and a rightward one
                // to the previous month.
                turnMonth(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    public void setSchemeDate(Map<String, Calendar> schemeDate) {
        // The caller's map is stored as given, so the caller's later edits show at the next
        // redraw. Null becomes an empty map, so onDraw's lookup always has a map.
        this.schemeDate = schemeDate == null ? new HashMap<String, Calendar>() : schemeDate;
        invalidate();
    }

    /**
     * The current selection is reported once the view has been laid out, so the listener sees
     * the initial day too.
     */
    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
        // Each call posts its own report, so setting a listener twice reports twice, both times to
        // the latest listener.
        post(() -> notifySelected(false));
    }

    /**
     * @param themeColor colour of the selected day and of today's number
     * @param markColor  colour of the dot under days with a scheme
     */
    public void setThemeColor(int themeColor, int markColor) {
        this.themeColor = themeColor;
        this.markColor = markColor;
        invalidate();
    }

    /**
     * Shows the month of the given day (month 1-12) and selects it.
     */
    public void scrollToCalendar(int year, int month, int day, boolean smoothScroll) {
        select(year, month, day);
        invalidate();
        notifySelected(false);
    }

    private void select(int year, int month, int day) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        // A lenient Calendar rolls month overflow into the year. Month 13 of 2023 reads back as
        // January 2024, and month 0 reads back as December 2022.
        c.set(year, month - 1, 1);
        // Clamps the day to the month's length, e.g. day 31 in April becomes 30 and day 0 becomes
        // 1.
        day = Math.max(1, Math.min(day, c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)));
        selected = day(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, day);
        shownYear = selected.getYear();
        shownMonth = selected.getMonth();
    }

    private static Calendar day(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }

    private void notifySelected(boolean isClick) {
        if (listener != null) {
            listener.onDateSelected(selected, isClick);
        }
    }

    private void turnMonth(int delta) {
        // The day number is kept across months and clamped by select, e.g. March 31 turned forward
        // gives April 30.
        select(shownYear, shownMonth + delta, selected.getDay());
        invalidate();
        notifySelected(false);
    }

    /**
     * The day shown in a grid cell; cells before the 1st and after the last day belong to the
     * neighbouring months.
     */
    private Calendar cellDay(int cell) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(shownYear, shownMonth - 1, 1);
        // Cell 0 is the Sunday on or before the 1st. If the 1st is a Wednesday (weekday index 3),
        // cell 0 is three days before the 1st and cell 3 is the 1st itself.
        c.add(java.util.Calendar.DAY_OF_MONTH, cell - (c.get(java.util.Calendar.DAY_OF_WEEK) - 1));
        return day(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    private float headerHeight() {
        return 30 * density;
    }

    private float rowHeight() {
        return 44 * density;
    }

    private void onTap(float x, float y) {
        if (y < headerHeight()) {
            return;
        }
        // At density 2, a tap at y = 150px gives (150 - 60) / 88 = row 1.
        int row = (int) ((y - headerHeight()) / rowHeight());
        int col = (int) (x / (getWidth() / 7f));
        // Drops taps below the sixth row, and taps at the very right edge, where col can reach 7.
        if (row >= ROWS || col > 6) {
            return;
        }
        // Tapping a grey cell from a neighbouring month selects that day, which also switches the
        // shown month.
        Calendar tapped = cellDay(row * 7 + col);
        select(tapped.getYear(), tapped.getMonth(), tapped.getDay());
        invalidate();
        notifySelected(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the header plus six rows. Under AT_MOST, resolveSize takes the smaller of this
        // height and the limit.
        int height = (int) (headerHeight() + rowHeight() * ROWS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);
        paint.setColor(0xFF999999);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], cellWidth * (i + 0.5f), headerHeight() / 2f + 4 * density, paint);
        }
        String today = cellToday();
        paint.setTextSize(15 * density);
        for (int cell = 0; cell < ROWS * 7; cell++) {
            Calendar d = cellDay(cell);
            float cx = cellWidth * (cell % 7 + 0.5f);
            float cy = headerHeight() + rowHeight() * (cell / 7 + 0.5f);
            boolean inMonth = d.getMonth() == shownMonth;
            // Days are compared by their strings because day() builds a new Calendar for every
            // cell.
            boolean isSelected = d.toString().equals(selected.toString());
            if (isSelected) {
                paint.setColor(themeColor);
                canvas.drawCircle(cx, cy, Math.min(cellWidth, rowHeight()) * 0.4f, paint);
            }
            // Text colour order: white when selected, grey for other months, theme colour for
            // today, otherwise the normal text colour. So today in a neighbouring month shows
            // grey.
            if (isSelected) {
                paint.setColor(Color.WHITE);
            } else if (!inMonth) {
                paint.setColor(0xFFCCCCCC);
            } else if (d.toString().equals(today)) {
                paint.setColor(themeColor);
            } else {
                paint.setColor(textColor);
            }
            canvas.drawText(String.valueOf(d.getDay()), cx, cy + 5 * density, paint);
            // A map entry alone is not enough. The mapped Calendar also needs a scheme string or
            // at least one Scheme item.
            Calendar mark = schemeDate.get(d.toString());
            if (mark != null && mark.hasScheme()) {
                paint.setColor(isSelected ? Color.WHITE : markColor);
                canvas.drawCircle(cx, cy + 12 * density, 2 * density, paint);
            }
        }
    }

    /**
     * Worked out on every draw, so the today highlight moves to the new date at the next redraw
     * after midnight.
     */
    private static String cellToday() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        return day(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH)).toString();
    }
}
