/*
 * Shows a class section's timetable, fetched from the server as a list of periods. Teachers and
 * students get their own class and section from the saved user object, without the filters, and
 * are loaded at once. Other users load after a section is picked through the filters. Each answer
 * rebuilds the shared cells list in place, and the one adapter made in onCreate redraws from it. A
 * pull-down repeats the request for the current class and section.
 */
package com.soltaro.sms.user_interface;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class section's periods by day and time (a teacher's or student's own section without asking).
 * Each period is a cell of ActivityTimeTableWeekSets: day, time_string, subject and teacher.
 */
public class ActivityTimeTable extends ActivityDrawerBase {

    SwipeRefreshLayout swipeRefreshList;
    /**
     * Shared by the request callback, which refills it, and PeriodsAdapter, which reads it. It is
     * final, so the adapter always sees the same list.
     */
    final List<ActivityTimeTableWeekSets> cells = new ArrayList<ActivityTimeTableWeekSets>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_table);
        InitMenuAndDrawer("Time Table");
        InitClassSectionFilters();
        swipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshList);
        swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppGlobal.isSwipeRefresh = true;
                getPeriods();
            }
        });
        ((ListView) findViewById(R.id.listViewCommon)).setAdapter(new PeriodsAdapter());
        try {
            // The "{}" default gives role 0 when no user is saved, which leaves the filters in
            // place.
            JSONObject user = new JSONObject(AppGlobal.readString(appContext, "userObject", "{}"));
            // Only teachers and students are tied to one class and section. Everyone else has to
            // choose one.
            if (user.optInt("role_id") == AppGlobal.Role_Teacher || user.optInt("role_id") == AppGlobal.Role_Student) {
                classID = user.optLong("class");
                sectionID = user.optLong("section");
                findViewById(R.id.layoutFilters).setVisibility(View.GONE);
                getPeriods();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // takeChoice runs for every result before the request code is checked. Periods load only
        // after a section pick that it accepted.
        if (takeChoice(requestCode, resultCode, data) != null && requestCode == AppGlobal.SelectSection) {
            getPeriods();
        }
    }

    private void getPeriods() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("class_id", classID);
        params.put("section_id", sectionID);
        postToServer("getTimeTable", params, new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean success, JSONObject response) {
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;
                // With no answer at all, the old periods stay on screen.
                if (response == null) {
                    showToast("Record not available.");
                    return;
                }
                JSONArray periods = AppGlobal.resultArray(response, "Periods");
                // A reply without a Periods array still clears cells and shows the no-data panel.
                cells.clear();
                for (int i = 0; periods != null && i < periods.length(); i++) {
                    ActivityTimeTableWeekSets cell = new ActivityTimeTableWeekSets();
                    cell.day = periods.optJSONObject(i).optString("day");
                    cell.time_string = periods.optJSONObject(i).optString("time");
                    cell.subject = periods.optJSONObject(i).optString("subject");
                    cell.teacher = periods.optJSONObject(i).optString("teacher");
                    cells.add(cell);
                }
                findViewById(R.id.layoutNoData).setVisibility(cells.isEmpty() ? View.VISIBLE : View.GONE);
                ((BaseAdapter) ((ListView) findViewById(R.id.listViewCommon)).getAdapter()).notifyDataSetChanged();
            }
        });
    }

    class PeriodsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            return cells.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no ID of their own, so the position stands in for one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout is inflated anew for every call; convertView isn't reused.
            View row = LayoutInflater.from(appContext).inflate(R.layout.layout_row_notifications, parent, false);
            ActivityTimeTableWeekSets cell = cells.get(position);
            ((TextView) row.findViewById(R.id.txtTitle)).setText(cell.day + "  " + cell.time_string);
            ((TextView) row.findViewById(R.id.txtMessage)).setText(cell.subject + ", " + cell.teacher);
            return row;
        }
    }
}
