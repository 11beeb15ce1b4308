/*
 * Lists the rows of the SMS_SENDQUEUE table, giving each one's number, its state and its text.
 */
package com.soltaro.sms.user_interface;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SMS messages not yet sent (SMS_SENDQUEUE): waiting, being sent or failed.
 */
public class ActivityMessageQueue extends ActivityDrawerBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_queue);
        InitMenuAndDrawer("Message Queue");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The table is read in onResume, so the list is fresh each time the screen comes back into
        // view.
        JSONArray found = objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_SENDQUEUE ORDER BY ID");
        // A null query result is treated as an empty queue.
        final JSONArray rows = found == null ? new JSONArray() : found;
        findViewById(R.id.layoutNoData).setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
        ((ListView) findViewById(R.id.listViewCommon)).setAdapter(new RowsAdapter(rows, R.layout.layout_row_notifications) {
            @Override
            void bind(View view, JSONObject row) {
                // SyncFlag 4 means failed and 1 means sending. Any other value, a missing one (0)
                // included, shows as waiting.
                int flag = row.optInt("SyncFlag");
                ((TextView) view.findViewById(R.id.txtTitle)).setText(row.optString("PhoneNumber") + "  ("
                        + (flag == 4 ? "failed" : flag == 1 ? "sending" : "waiting") + ")");
                ((TextView) view.findViewById(R.id.txtMessage)).setText(row.optString("Message"));
            }
        });
    }
}
