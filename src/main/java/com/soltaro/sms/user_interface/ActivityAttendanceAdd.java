/*
 * Loads the section's students from getStudentsRecordNew, marks each one Present in statuses, and
 * lists them with a radio group per row. The radio groups write into statuses, which outlives the
 * rows that the adapter rebuilds, and each row rereads its status when drawn. saveAttendance turns
 * statuses into a JSON array and posts it with the class, section and date to saveAttendance. Only
 * a success reply closes the screen.
 */
package com.soltaro.sms.user_interface;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.bitmap_utility.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Marks today's attendance of a class section: every student of the section (extras ClassID and
 * SectionID, long) is present unless marked absent or on leave, and Save sends the statuses to the
 * server, then returns RESULT_OK.
 */
public class ActivityAttendanceAdd extends ActivityDrawerBase {

    /**
     * Today's device date, fixed when the screen opens, as yyyy-MM-dd in US digits; it is both
     * shown and sent.
     */
    String date;
    JSONArray students = new JSONArray();
    /**
     * Maps student ID to Present, Absent or Leave, in the order the server listed the students; a
     * repeated ID keeps one entry.
     */
    final Map<Long, String> statuses = new LinkedHashMap<Long, String>();
    ListView listViewCommon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_add);
        InitMenuAndDrawer("Mark Attendance");
        // Missing extras give 0 for class and section.
        classID = getIntent().getLongExtra("ClassID", 0);
        sectionID = getIntent().getLongExtra("SectionID", 0);
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        ((TextView) findViewById(R.id.txtAttendanceDate)).setText(date);
        listViewCommon = (ListView) findViewById(R.id.listViewCommon);
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAttendance();
            }
        });
        getStudents();
    }

    private void getStudents() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("class_id", classID);
        params.put("section_id", sectionID);
        postToServer("getStudentsRecordNew", params, new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean success, JSONObject response) {
                JSONArray found = AppGlobal.resultArray(response, "Students");
                // A missing Students array counts as no students, which shows the no-data view and
                // leaves Save with nothing to send.
                students = found == null ? new JSONArray() : found;
                // Every student starts as Present, so only changes need a tap; students without an
                // ID all share key 0.
                for (int i = 0; i < students.length(); i++) {
                    statuses.put(students.optJSONObject(i).optLong("ID"), "Present");
                }
                findViewById(R.id.layoutNoData).setVisibility(students.length() == 0 ? View.VISIBLE : View.GONE);
                final ImageLoader imageLoader = new ImageLoader(appContext, true, (int) getResources().getDimension(R.dimen.icon_size));
                listViewCommon.setAdapter(new RowsAdapter(students, R.layout.layout_attendance_mark) {
                    @Override
                    void bind(View row, final JSONObject student) {
                        ((TextView) row.findViewById(R.id.txtStudentName)).setText(student.optString("Roll_number") + ". " + student.optString("Name"));
                        String photo = student.optString("Profile_photo");
                        imageLoader.DisplayUserImage(appContext, photo.length() == 0 ? "profile_default.png" : photo,
                                (ImageView) row.findViewById(R.id.imgUserImage), photo.substring(photo.lastIndexOf('/') + 1));
                        RadioGroup group = (RadioGroup) row.findViewById(R.id.rgStatus);
                        String status = statuses.get(student.optLong("ID"));
                        // The stored status is checked before the listener is attached, so drawing
                        // a row does not write to statuses; this restores a choice after the row
                        // is rebuilt on scrolling.
                        group.check("Absent".equals(status) ? R.id.rbAbsent : "Leave".equals(status) ? R.id.rbLeave : R.id.rbPresent);
                        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // Any button other than Absent or Leave records Present.
                                statuses.put(student.optLong("ID"), checkedId == R.id.rbAbsent ? "Absent" : checkedId == R.id.rbLeave ? "Leave" : "Present");
                            }
                        });
                    }
                });
            }
        });
    }

    private void saveAttendance() {
        JSONArray attendance = new JSONArray();
        try {
            // Each entry becomes an object of student_id and status; the whole array goes out as
            // one JSON string in the attendance parameter.
            for (Map.Entry<Long, String> entry : statuses.entrySet()) {
                attendance.put(new JSONObject().put("student_id", entry.getKey()).put("status", entry.getValue()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Empty when no students were loaded.
        if (attendance.length() == 0) {
            showToast("Record not available.");
            return;
        }
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("class_id", classID);
        params.put("section_id", sectionID);
        params.put("date", date);
        params.put("attendance", attendance.toString());
        postToServer("saveAttendance", params, new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean success, JSONObject response) {
                if (response != null && response.optBoolean("success")) {
                    showToast("Attendance saved.");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A failure keeps the screen and the marks, so Save can be pressed again.
                    showToast("Attendance not saved, please try again.");
                }
            }
        });
    }
}
