/*
 * Lists the SMS_LOCAL_ACCOUNT rows in ID order and pushes them to saveStudentFee one request at a
 * time. pushRows rereads the table, sends its first row, and on a success reply deletes that row
 * and calls itself again. The chain stops either on an empty table, finishing with RESULT_OK, or
 * on the first refusal.
 */
package com.soltaro.sms.user_interface;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fee records kept on this phone (SMS_LOCAL_ACCOUNT): Push sends them to the server one by
 * one, deletes each that the server saved and returns RESULT_OK once none is left; a refused
 * record stays.
 */
public class ActivityAccountsFeeLocal extends ActivityDrawerBase {

    JSONArray rows = new JSONArray();
    ListView listViewCommon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_fee_local);
        InitMenuAndDrawer("Local Fee Records");
        listViewCommon = (ListView) findViewById(R.id.listViewCommon);
        // While the phone is offline, Push only shows a message.
        findViewById(R.id.btnPush).setOnClickListener(whenOnline(new Runnable() {
            @Override
            public void run() {
                pushRows();
            }
        }));
        showRows();
    }

    void showRows() {
        rows = objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_LOCAL_ACCOUNT ORDER BY ID");
        // A null query result is treated as an empty table.
        if (rows == null) {
            rows = new JSONArray();
        }
        findViewById(R.id.layoutNoData).setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
        listViewCommon.setAdapter(new RowsAdapter(rows, R.layout.layout_fee_detail) {
            @Override
            void bind(View view, JSONObject row) {
                // A row without StudentName shows its StudentID instead.
                String name = row.optString("StudentName");
                ((TextView) view.findViewById(R.id.txtFeeHead)).setText((name.length() == 0 ? "Student " + row.optString("StudentID") : name)
                        + ", " + row.optString("FeeMonth"));
                ((TextView) view.findViewById(R.id.txtAmount)).setText(row.optString("Amount"));
            }
        });
    }

    /** Sends the first kept record; once saved it is deleted and the next one follows. */
    void pushRows() {
        // Reading the table again each round means the row sent is the one with the lowest ID
        // still stored.
        showRows();
        if (rows.length() == 0) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        final JSONObject row = rows.optJSONObject(0);
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("class_id", row.optLong("ClassID"));
        params.put("section_id", row.optLong("SectionID"));
        params.put("student_id", row.optLong("StudentID"));
        params.put("month", row.optString("FeeMonth"));
        params.put("amount", row.optString("Amount"));
        postToServer("saveStudentFee", params, new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean success, JSONObject response) {
                if (response != null && response.optBoolean("success")) {
                    // The row is deleted by its ID only after the server reports success, and the
                    // next round starts from the reread table.
                    objAppGlobal.ExecuteQuery(appContext, "DELETE FROM SMS_LOCAL_ACCOUNT WHERE ID = ?", row.optLong("ID"));
                    pushRows();
                } else {
                    // Rows already pushed in this chain stay deleted; the refused one and those
                    // after it remain for another Push.
                    showToast("Fee record not pushed, it stays on this phone.");
                    showRows();
                }
            }
        });
    }
}
