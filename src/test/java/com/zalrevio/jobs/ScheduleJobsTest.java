/*
 * Robolectric tests of the schedule feature: creating an entry, listing a day, deleting one
 * occurrence of a repeating entry, merging the system calendar, keeping stored entries when sync
 * fails, and a custom-repeat rule. The name prefixes a_, b_, c_, d_ and f_ fix the run order under
 * NAME_ASCENDING, so the entry is created before browsing and today's stand-up is deleted after
 * the browse tests. The screen qualifiers set a 400 by 2400 dp window. SystemCalendar answers the
 * calendar provider's instance queries for the sync test.
 */
package com.zalrevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.PopupWindow;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.db.entity.ScheduleV2;
import com.zalrevio.mobileplatform.activity.MainActivity;
import com.zalrevio.mobileplatform.schedule.activity.ScheduleActivity;
import com.zalrevio.mobileplatform.schedule.activity.ScheduleDetailActivity;
import com.zalrevio.mobileplatform.schedule.activity.ScheduleEditV2Activity;
import com.zalrevio.mobileplatform.schedule.activity.ScheduleSetting;
import com.zalrevio.mobileplatform.schedule.entity.DeleteType;
import com.zalrevio.mobileplatform.schedule.entity.RepeatType;
import com.zalrevio.mobileplatform.schedule.http.ScheduleHttpService;
import com.zalrevio.mobileplatform.workbench.entity.CardBean;
import com.zalrevio.mobileplatform.workbench.util.WorkbenchJumpUtils;
import com.zalrevio.testhost.AppTestRunner;
import com.zalrevio.widget.calendarview.CalendarView;
import com.zalrevio.testhost.Host;
import com.zalrevio.weizhushou.R;

import com.zalrevio.mobileplatform.schedule.util.ScheduleHelper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

import org.junit.runner.RunWith;

/** Jobs 30-32: create an entry, the day's entries, view/delete an entry (last: it deletes today's stand-up on the backend). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "+w400dp-h2400dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScheduleJobsTest {

    /** Opens the schedule the way the workbench card of app 20005 does. */
    static ScheduleActivity openSchedule() {
        // Same route as the report tests, with card app code 20005; waits 5000 ms for the activity
        // and 3000 ms for it to load.
        MainActivity main = LoggedIn.as("zhangsan");
        CardBean card = new CardBean();
        card.appCode = "20005";
        WorkbenchJumpUtils.INSTANCE.cardJumpPage(main, card);
        Activity a = Host.follow(main, 5000);
        assertTrue(String.valueOf(a), a instanceof ScheduleActivity);
        Views.settle(3000);
        return (ScheduleActivity) a;
    }

    static RecyclerView list(Activity a) {
        // The day's list uses the common module's recyclerView id.
        return a.findViewById(com.zalrevio.common.R.id.recyclerView);
    }

    /** Job 30: today's repeating stand-up from the backend shows on today's list. */
    @Test
    public void b_job30_browseDay() throws Exception {
        ScheduleActivity sc = openSchedule();
        // Clicking the stand-up row must open its detail, which shows the row is present and live.
        Views.clickRow(list(sc), "每日站会");
        Activity detail = Host.follow(sc, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ScheduleDetailActivity);
        Host.save(sc, "job30-schedule");
    }

    /** Job 31: the add button opens the edit page for the day picked (tomorrow: its default start does not depend on the hour); the entry is saved and shown on that day. */
    @Test
    public void a_job31_createEntry() throws Exception {
        ScheduleActivity sc = openSchedule();
        // Tomorrow is used; Calendar.MONTH is zero-based, so one is added to it, and January (0)
        // is passed as 1.
        Calendar t = Calendar.getInstance();
        t.add(Calendar.DAY_OF_YEAR, 1);
        ((CalendarView) sc.findViewById(R.id.calendarView)).scrollToCalendar(t.get(Calendar.YEAR), t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH), false);
        Views.settle(2000);
        sc.findViewById(R.id.addSchedule).performClick();
        Activity edit = Host.follow(sc, 5000);
        assertTrue(String.valueOf(edit), edit instanceof ScheduleEditV2Activity);
        ((EditText) edit.findViewById(R.id.editContent)).setText("客户拜访");
        edit.findViewById(R.id.layout_right_two).performClick();
        Views.settle(3000);
        assertTrue(edit.isFinishing());
        Views.clickRow(list(sc), "客户拜访");
        // get(0) throws if no local row has this content, so this also fails when nothing was
        // stored.
        assertNotNull(ScheduleV2.find(ScheduleV2.class, "CONTENT=?", "客户拜访").get(0));
    }
    /** Job 32: a repeating entry's detail deletes only this occurrence: gone today, kept tomorrow. */
    @Test
    public void c_job32_viewAndDeleteOccurrence() throws Exception {
        ScheduleActivity sc = openSchedule();
        Views.clickRow(list(sc), "每日站会");
        Activity detail = Host.follow(sc, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ScheduleDetailActivity);
        assertNotNull(Views.text(detail.getWindow().getDecorView(), "每日站会"));
        // Opens the title-bar menu, picks its second item, then the dialog's
        // delete-this-occurrence choice.
        detail.findViewById(R.id.layout_right_two).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.dropItem2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteThis).performClick();
        Views.settle(3000);
        assertTrue(detail.isFinishing());
        String today = ScheduleHelper.format1.format(new Date());
        // No local stand-up row may start on today's date in format1, and LIKE with "%" matches
        // any time after the date.
        assertTrue(ScheduleV2.find(ScheduleV2.class, "CONTENT=? AND START_TIME LIKE ?", "每日站会", today + "%").isEmpty());
        assertNull(Views.text(list(sc), "每日站会"));
        Calendar t = Calendar.getInstance();
        t.add(Calendar.DAY_OF_YEAR, 1);
        // Tomorrow's occurrence must remain as exactly one local row.
        assertEquals(1, ScheduleV2.find(ScheduleV2.class, "CONTENT=? AND START_TIME LIKE ?", "每日站会", ScheduleHelper.format1.format(t.getTime()) + "%").size());
    }

    /** The system calendar's instances as CalenderUtil queries them: one meeting today 10:00-11:00, returned for windows it overlaps. */
    public static class SystemCalendar extends ContactJobsTest.PhoneBook {
        /**
         * Segments 2 and 3 of the instances URI are the window's begin and end in ms. A row is
         * returned only when 10:00 to 11:00 today overlaps that window, so a window covering today
         * returns the meeting and one covering tomorrow does not.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 10);
            c.set(Calendar.MINUTE, 0);
            long begin = c.getTimeInMillis(), end = begin + 3600000;
            MatrixCursor m = new MatrixCursor(projection);
            if (begin <= Long.parseLong(uri.getPathSegments().get(3)) && end >= Long.parseLong(uri.getPathSegments().get(2)))
                m.addRow(new Object[]{"91", "系统日历会议", "", begin, end});
            return m;
        }
    }

    /** Job 30 with calendar sync: the schedule setting's switch turns sync on; today's system calendar event is merged into today's list. */
    @Test
    public void d_job30_systemCalendarMerged() throws Exception {
        // Registers the provider under the calendar authority, so calendar queries reach
        // SystemCalendar.
        Robolectric.buildContentProvider(SystemCalendar.class).create(CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Sync starts off, so the switch click must turn it on; the finally block turns it off
        // again for later tests.
        SpfUtil.setValue("sync_calendar", false);
        try {
            Host.launch(ScheduleSetting.class, null).findViewById(R.id.syncCalendar).performClick();
            assertTrue((Boolean) SpfUtil.getValue("sync_calendar", false));
            ScheduleActivity sc = openSchedule();
            Views.clickRow(list(sc), "系统日历会议");
            // Clicking the merged row must open the system event whose id, 91, comes from the
            // cursor.
            assertEquals("content://com.android.calendar/events/91", shadowOf(sc).getNextStartedActivity().getDataString());
        } finally {
            SpfUtil.setValue("sync_calendar", false);
        }
    }

    /** Job 30 with the network down: the year's sync fails, and the entries the last sync stored stay listed. */
    @Test
    public void b_job30_failedSyncKeepsStoredEntries() throws Exception {
        ScheduleActivity sc = openSchedule();
        // With no active network the relaunched schedule's sync fails.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ScheduleActivity again = Host.launch(ScheduleActivity.class, sc.getIntent());
        Views.settle(3000);
        // Stand-up rows stored by the earlier sync must still be in the database.
        assertFalse(ScheduleV2.find(ScheduleV2.class, "CONTENT=?", "每日站会").isEmpty());
        Views.clickRow(list(again), "每日站会");
    }

    /** Job 30's repeat rule: a custom repeat, which no step advances, gives its one occurrence and ends. */
    @Test(timeout = 30000)
    public void f_customRepeatGivesItsOneOccurrence() throws Exception {
        // Start and end are both now in format4; the 30 s timeout fails the test instead of
        // letting a loop that never ends hang it.
        ScheduleV2 s = new ScheduleV2();
        s.repeatType = RepeatType.CUSTOM.value();
        s.startTime = ScheduleHelper.format4.format(new Date());
        s.endTime = s.startTime;
        // Exactly one occurrence must come back when the repeat type is custom.
        assertEquals(1, ScheduleHttpService.loopRepeatSchedule(s, new Date(), DeleteType.RANGE_ALL.ordinal()).size());
    }
}
