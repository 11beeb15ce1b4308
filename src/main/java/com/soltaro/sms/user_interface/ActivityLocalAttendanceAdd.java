/*
 * Records scanned student cards as present for today in the SMS_LOCAL_ATTENDANCE table and later
 * sends them to the server. A scan result arrives in onActivityResult and is turned into an upsert
 * keyed on student and day, after which the list is re-read. Push calls pushRows, which sends the
 * group of rows that shares the first row's class, section and date. On success it deletes that
 * group and calls itself again, until no rows are left and the screen finishes with RESULT_OK. A
 * failed save stops the chain and keeps the unsent rows on the phone.
 */
package com.soltaro.sms.user_interface;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.qr_scanner.BarcodeCaptureActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Attendance without a network: each scanned student card (its text is the student's ID) is kept
 * as present for today in SMS_LOCAL_ATTENDANCE. Push sends the kept rows to the server, one save
 * per class section and day, deletes what was saved and returns RESULT_OK. With the long extras
 * ClassID and SectionID it scans for that section; without them (the home reminder) it shows and
 * pushes every kept row.
 */
public class ActivityLocalAttendanceAdd extends ActivityDrawerBase {

    /**
     * Request code that matches the scanner's answer in onActivityResult.
     */
    static final int RC_BARCODE_CAPTURE = 9001;
    /**
     * Fixed when the screen is created, so every scan in this session uses that day, even across
     * midnight.
     */
    String today;
    /**
     * The rows last read by showRows; pushRows reads its groups from here.
     */
    JSONArray rows = new JSONArray();
    ListView listViewCommon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_attendance_add);
        InitMenuAndDrawer("Scan Attendance");
        // The home reminder sends the extras as empty text: getLongExtra then gives 0, all rows.
        classID = getIntent().getLongExtra("ClassID", 0);
        sectionID = getIntent().getLongExtra("SectionID", 0);
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        listViewCommon = (ListView) findViewById(R.id.listViewCommon);
        // A scan has to be filed under a section, so scanning is hidden when all rows are shown
        // (classID 0).
        findViewById(R.id.btnScan).setVisibility(classID == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                startActivityForResult(intent, RC_BARCODE_CAPTURE);
            }
        });
        findViewById(R.id.btnPush).setOnClickListener(whenOnline(new Runnable() {
            @Override
            public void run() {
                pushRows();
            }
        }));
        showRows();
    }

    void showRows() {
        // With no class, every row is shown, ordered by day, then class, then section, so pushRows
        // takes the earliest day's groups first.
        rows = classID == 0
                ? objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_LOCAL_ATTENDANCE ORDER BY AttDate, ClassID, SectionID, ID")
                : objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_LOCAL_ATTENDANCE WHERE ClassID = ? AND SectionID = ? ORDER BY ID",
                String.valueOf(classID), String.valueOf(sectionID));
        if (rows == null) {
            rows = new JSONArray();
        }
        // The no-data panel shows only when the query found nothing.
        findViewById(R.id.layoutNoData).setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
        listViewCommon.setAdapter(new RowsAdapter(rows, R.layout.layout_attendance_scan) {
            @Override
            void bind(View view, JSONObject row) {
                String name = row.optString("StudentName");
                ((TextView) view.findViewById(R.id.txtStudentName)).setText(row.optString("AttDate") + "  "
                        + (name.length() == 0 ? "Student " + row.optString("StudentID") : name));
                ((TextView) view.findViewById(R.id.txtStatus)).setText(row.optString("Status"));
                // Every row stored here is Present, so the status band is always the same green.
                view.findViewById(R.id.layoutStatus).setBackgroundColor(0xFF009944);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or one without data changes nothing.
        if (requestCode == RC_BARCODE_CAPTURE && resultCode == RESULT_OK && data != null) {
            addScannedCard(data.getStringExtra(BarcodeCaptureActivity.BarcodeObject));
        }
    }

    void addScannedCard(String text) {
        long studentID;
        try {
            // The card text must be a whole number once spaces are trimmed. Anything else shows
            // the toast and stores nothing.
            studentID = Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            showToast("This is not a student card.");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("StudentID", studentID);
        // This may be empty when the student isn't in the cached list. bind then shows "Student "
        // followed by the ID.
        values.put("StudentName", studentName(studentID));
        values.put("ClassID", classID);
        values.put("SectionID", sectionID);
        values.put("Status", "Present");
        values.put("AttDate", today);
        SQLiteDatabase db = openOrCreateDatabase(AppGlobal.DATABASE_NAME, MODE_PRIVATE, null);
        // a card scanned twice on one day is kept once
        if (db.update("SMS_LOCAL_ATTENDANCE", values, "StudentID = ? AND AttDate = ?", new String[]{String.valueOf(studentID), today}) == 0) {
            // Because the update matches only student and day, a second scan on the same day also
            // moves the row to the current class and section.
            db.insert("SMS_LOCAL_ATTENDANCE", null, values);
        }
        db.close();
        showRows();
    }

    /** The name from the last student list that the app loaded, if it holds the student. */
    private static String studentName(long studentID) {
        JSONArray students = AppGlobal.jsonArrayStudents;
        // The null check inside the loop condition covers the case where no student list has been
        // loaded yet.
        for (int i = 0; students != null && i < students.length(); i++) {
            if (students.optJSONObject(i).optLong("ID") == studentID) {
                return students.optJSONObject(i).optString("Name");
            }
        }
        // An empty name means "unknown" to bind.
        return "";
    }

    /** Saves the first kept section and day, deletes its rows, and goes on with the rest. */
    void pushRows() {
        // Re-reading first makes each pass see what is stored now, including the deletes made by
        // the pass before.
        showRows();
        // This is also how the chain of pushes ends once every group has been saved.
        if (rows.length() == 0) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Example: rows (day A, class 3, section 1, students 7 and 9) and (day A, class 3, section
        // 2, student 4). The first pass sends 7 and 9 and deletes them, the second sends 4, and
        // the third finds no rows and finishes.
        final JSONObject first = rows.optJSONObject(0);
        JSONArray attendance = new JSONArray();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row.optLong("ClassID") == first.optLong("ClassID") && row.optLong("SectionID") == first.optLong("SectionID")
                        && row.optString("AttDate").equals(first.optString("AttDate"))) {
                    attendance.put(new JSONObject().put("student_id", row.optLong("StudentID")).put("status", row.optString("Status")));
                }
            }
        } catch (JSONException e) {
            // A failed put only leaves that row out of the sent group.
            e.printStackTrace();
        }
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("class_id", first.optLong("ClassID"));
        params.put("section_id", first.optLong("SectionID"));
        params.put("date", first.optString("AttDate"));
        // The server gets the list as JSON text, for example
        // [{"student_id":7,"status":"Present"}].
        params.put("attendance", attendance.toString());
        postToServer("saveAttendance", params, new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean success, JSONObject response) {
                // Only an answer with success true deletes the group. Groups saved by earlier
                // passes stay deleted even if this one fails.
                if (response != null && response.optBoolean("success")) {
                    objAppGlobal.ExecuteQuery(appContext, "DELETE FROM SMS_LOCAL_ATTENDANCE WHERE ClassID = ? AND SectionID = ? AND AttDate = ?",
                            first.optLong("ClassID"), first.optLong("SectionID"), first.optString("AttDate"));
                    // Repeats with the rows that are left.
                    pushRows();
                } else {
                    showToast("Attendance not pushed, it stays on this phone.");
                    // The list is redrawn so it matches the table after the groups already pushed.
                    showRows();
                }
            }
        });
    }
}
