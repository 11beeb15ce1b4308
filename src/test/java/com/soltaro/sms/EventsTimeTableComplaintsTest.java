/*
 * Robolectric tests of the Events, Time Table and Complaints tiles against the fake server's data:
 * the events list and its detail screen for a tapped date, a section's periods by day and time
 * with an empty table for another section, and how many complaints each signed-in account sees.
 * tapDate drives the month calendar by calling, through reflection, the listener that the
 * CalendarView's delegate holds.
 */
package com.soltaro.sms;

import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;

import com.soltaro.sms.user_interface.ActivityComplaints;
import com.soltaro.sms.user_interface.ActivityDetailEventsCalendar;
import com.soltaro.sms.user_interface.ActivityEventsCalendar;
import com.soltaro.sms.user_interface.ActivityMain;
import com.soltaro.sms.user_interface.ActivityTimeTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.soltaro.sms.ExamsAndScanTest.texts;
import static com.soltaro.sms.PeopleTest.openTile;
import static com.soltaro.sms.PeopleTest.pick;
import static com.soltaro.sms.PeopleTest.row;
import static com.soltaro.sms.PeopleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventsTimeTableComplaintsTest extends AppTestSupport {

    /** Taps a date of the month calendar. */
    static void tapDate(CalendarView calendar, int year, int month, int day) throws Exception {
        // CalendarView keeps its state in a private delegate, so the delegate is read by
        // reflection before its listener is searched for.
        Field listener = CalendarView.class.getDeclaredField("mDelegate");
        listener.setAccessible(true);
        Object delegate = listener.get(calendar);
        // The field may be declared on a superclass of the delegate, so the loop walks the
        // delegate's class and then each superclass.
        for (Class<?> type = delegate.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // The first field of type OnDateChangeListener is called directly; months are
                // zero-based as in CalendarView, so 11 is the twelfth month.
                if (field.getType() == CalendarView.OnDateChangeListener.class) {
                    field.setAccessible(true);
                    ((CalendarView.OnDateChangeListener) field.get(delegate)).onSelectedDayChange(calendar, year, month, day);
                    return;
                }
            }
        }
        // Reached only when no class in the chain declares a listener field.
        throw new AssertionError("no date listener");
    }

    @Test
    public void eventsAreStoredAndADateShowsItsEvents() throws Exception {
        ActivityEventsCalendar events = openTile(signIn("teacher@school.test", "teacher123"), "Events", ActivityEventsCalendar.class);
        ListView list = (ListView) events.findViewById(R.id.listViewEvents);
        // Waits for all three events before reading any row.
        waitUntil("the events", () -> list.getAdapter().getCount() == 3);
        // The first row joins the date and the title with two spaces.
        assertEquals("2026-12-22  Parent teacher meeting", text(row(list, 0), R.id.txtTitle));

        tapDate((CalendarView) events.findViewById(R.id.calendarView), 2026, 11, 22);
        // The tap starts the detail screen, which is then opened from the started intent.
        ActivityDetailEventsCalendar day = open(ActivityDetailEventsCalendar.class, waitForStarted(events, ActivityDetailEventsCalendar.class));
        ListView dayEvents = (ListView) day.findViewById(R.id.listViewEvents);
        assertEquals(2, dayEvents.getAdapter().getCount());
        // Accepts the title either among the list's visible texts or within the second row's
        // texts.
        assertTrue(texts(dayEvents).contains("Title: Science exhibition") || texts(row(dayEvents, 1)).toString().contains("Science exhibition"));

        tapDate((CalendarView) events.findViewById(R.id.calendarView), 2026, 11, 23);
        ActivityDetailEventsCalendar empty = open(ActivityDetailEventsCalendar.class, waitForStarted(events, ActivityDetailEventsCalendar.class));
        // A date with no events leaves the detail list with no adapter at all rather than an empty
        // one.
        assertNull(((ListView) empty.findViewById(R.id.listViewEvents)).getAdapter());
    }

    @Test
    public void aSectionsPeriodsShowByDayAndTime() {
        ActivityTimeTable teacher = openTile(signIn("teacher@school.test", "teacher123"), "Time Table", ActivityTimeTable.class);
        ListView list = (ListView) teacher.findViewById(R.id.listViewCommon);
        waitUntil("the periods", () -> list.getAdapter().getCount() == 3);
        // Rows read day and time range in the title and subject and teacher in the message.
        assertEquals("Monday  08:00-08:45", text(row(list, 0), R.id.txtTitle));
        assertEquals("English, Sara Malik", text(row(list, 0), R.id.txtMessage));
        // Row 2 is the first Tuesday period, after two Monday rows.
        assertEquals("Tuesday  08:00-08:45", text(row(list, 2), R.id.txtTitle));

        ActivityTimeTable admin = openTile(signIn("admin@school.test", "admin123"), "Time Table", ActivityTimeTable.class);
        admin.findViewById(R.id.txtClasses).performClick();
        pick(admin, "Class 2");
        admin.findViewById(R.id.txtSections).performClick();
        pick(admin, "B");
        // An administrator choosing a section with no periods gets the no-data layout instead of
        // rows.
        waitUntil("the empty time table", () -> admin.findViewById(R.id.layoutNoData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void complaintsAreListedForTheUser() {
        ActivityMain parentHome = signIn("parent@school.test", "parent123");
        ActivityComplaints parent = openTile(parentHome, "Complaints", ActivityComplaints.class);
        ListView list = (ListView) parent.findViewById(R.id.listViewCommon);
        // The list has no adapter until the complaints arrive, so the wait is on the adapter
        // itself.
        waitUntil("the complaints", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bus late", text(row(list, 0), R.id.txtTitle));
        // The message names the sender and the date after "From".
        assertTrue(text(row(list, 0), R.id.txtMessage).contains("From Hina Raza, 2026-12-14"));

        ActivityComplaints vp = openTile(signIn("vp@school.test", "vp123"), "Complaints", ActivityComplaints.class);
        ListView all = (ListView) vp.findViewById(R.id.listViewCommon);
        waitUntil("the complaints", () -> all.getAdapter() != null);
        // The vp account sees both complaints as well, while the teacher below sees only one.
        assertEquals(2, all.getAdapter().getCount());

        ActivityComplaints teacher = openTile(signIn("teacher@school.test", "teacher123"), "Complaints", ActivityComplaints.class);
        ListView mine = (ListView) teacher.findViewById(R.id.listViewCommon);
        waitUntil("the complaints", () -> mine.getAdapter() != null);
        assertEquals(1, mine.getAdapter().getCount());
    }
}
