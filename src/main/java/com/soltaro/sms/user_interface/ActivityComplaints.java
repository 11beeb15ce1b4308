/*
 * Posts getComplaints with only the user's token and lists the Complaints array of the reply. Each
 * row shows the title, then the text with its sender and date below. Pulling the list down repeats
 * the same request, with AppGlobal.isSwipeRefresh raised until the reply arrives.
 */
package com.soltaro.sms.user_interface;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The complaints that the server holds for the signed-in user: title, text, who sent it and when.
 */
public class ActivityComplaints extends ActivityDrawerBase {

    SwipeRefreshLayout swipeRefreshList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaints);
        InitMenuAndDrawer("Complaints");
        swipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshList);
        swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag is raised before the request and lowered in the reply, whatever the
                // reply holds.
                AppGlobal.isSwipeRefresh = true;
                getComplaints();
            }
        });
        getComplaints();
    }

    private void getComplaints() {
        postToServer("getComplaints", new LinkedHashMap<String, Object>(), new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean success, JSONObject response) {
                // The spinner is stopped before the null check, so it also stops when no reply
                // came.
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;
                // A null reply keeps whatever list was shown before.
                if (response == null) {
                    showToast("Record not available.");
                    return;
                }
                JSONArray found = AppGlobal.resultArray(response, "Complaints");
                // A reply without a Complaints array shows the no-data view.
                final JSONArray complaints = found == null ? new JSONArray() : found;
                findViewById(R.id.layoutNoData).setVisibility(complaints.length() == 0 ? View.VISIBLE : View.GONE);
                ((ListView) findViewById(R.id.listViewCommon)).setAdapter(new RowsAdapter(complaints, R.layout.layout_row_notifications) {
                    @Override
                    void bind(View row, JSONObject complaint) {
                        ((TextView) row.findViewById(R.id.txtTitle)).setText(complaint.optString("title"));
                        ((TextView) row.findViewById(R.id.txtMessage)).setText(complaint.optString("text") + "\nFrom "
                                + complaint.optString("from") + ", " + complaint.optString("date"));
                    }
                });
            }
        });
    }
}
