/*
 * Keeps the school's events in the SMS_EVENTS table and lists them under a month calendar.
 * onCreate first shows whatever the table already holds, then asks the server. Each answer that
 * carries an Events array replaces every stored row and redraws the list, and a pull-down sends
 * the same request again. Picking a day on the calendar opens the detail screen for that date. The
 * shared flag AppGlobal.isSwipeRefresh is raised before a pull-down request and lowered when any
 * answer to getEvents arrives.
 */
package com.soltaro.sms.user_interface;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The school's events: loaded from the server into SMS_EVENTS, listed under a month calendar; a
 * tapped date opens its events in ActivityDetailEventsCalendar (CalendarDate as yyyy-MM-dd, the
 * form of the events' start).
 */
public class ActivityEventsCalendar extends ActivityDrawerBase {

    ListView listViewEvents;
    SwipeRefreshLayout swipeRefreshList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_calendar);
        InitMenuAndDrawer("Events Calendar");
        listViewEvents = (ListView) findViewById(R.id.listViewEvents);
        ((CalendarView) findViewById(R.id.calendarView)).setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
                // CalendarView counts months from 0, so month + 1 gives the calendar month: month
                // 0 and day 5 become ...-01-05. Locale.US keeps the digits ASCII whatever the
                // phone's language.
                startActivity(new Intent(appContext, ActivityDetailEventsCalendar.class)
                        .putExtra("CalendarDate", String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)));
            }
        });
        swipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshList);
        swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag is raised only for pull-down requests and is lowered again in
                // getEvents' callback.
                AppGlobal.isSwipeRefresh = true;
                getEvents();
            }
        });
        // Showing the stored rows before asking the server fills the list at once, even without a
        // network.
        showEvents();
        getEvents();
    }

    private void getEvents() {
        postToServer("getEvents", new LinkedHashMap<String, Object>(), new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean success, JSONObject response) {
                // The spinner is stopped on every answer, failures included, before the result is
                // looked at.
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;
                JSONArray events = AppGlobal.resultArray(response, "Events");
                // Without an Events array the stored rows are left alone, so the earlier list
                // stays on screen.
                if (events == null) {
                    showToast("Record not available.");
                    return;
                }
                SQLiteDatabase db = openOrCreateDatabase(AppGlobal.DATABASE_NAME, MODE_PRIVATE, null);
                // The table is emptied before inserting, so events gone from the server disappear
                // here too. An empty array clears the table.
                db.delete("SMS_EVENTS", null, null);
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    ContentValues values = new ContentValues();
                    // optString gives an empty string for a missing key, so each row gets all five
                    // columns.
                    for (String column : new String[]{"id", "title", "start", "end", "description"}) {
                        values.put(column, event.optString(column));
                    }
                    db.insert("SMS_EVENTS", null, values);
                }
                db.close();
                showEvents();
            }
        });
    }

    /** The stored events, soonest first. */
    void showEvents() {
        // start is compared as stored text.
        JSONArray found = objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_EVENTS ORDER BY start");
        // A null result becomes an empty array, so the adapter always gets a list.
        final JSONArray events = found == null ? new JSONArray() : found;
        listViewEvents.setAdapter(new RowsAdapter(events, R.layout.layout_row_notifications) {
            @Override
            void bind(View row, JSONObject event) {
                ((TextView) row.findViewById(R.id.txtTitle)).setText(event.optString("start") + "  " + event.optString("title"));
                ((TextView) row.findViewById(R.id.txtMessage)).setText(event.optString("description"));
            }
        });
    }
}
