/*
 * Loads student fees from the server's getStudentFees endpoint for the chosen class, section,
 * optional student and date range. The list shows each student's paid and total sums. Teachers and
 * parents get their IDs from the stored user and load at once with the filters hidden. Other roles
 * pick a class and section through ActivityDrawerBase's pickers, and then onActivityResult or a
 * date change calls getFees. The unfiltered answer is kept in students to feed the student picker,
 * and a row click hands the filters to ActivityAccountsDetailFee through its static fields.
 */
package com.soltaro.sms.user_interface;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.bitmap_utility.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The students' fees of a class section (a parent's own children, a teacher's own class) in a date
 * range, optionally of one student; a row opens the student's monthly fees in
 * ActivityAccountsDetailFee, whose refresh reloads the same filters.
 */
public class ActivityAccountsFee extends ActivityDrawerBase {

    /**
     * 0 means all students of the section; a student pick sets it, and a class or section pick
     * resets it.
     */
    long studentID;
    TextView txtFilterStudents, edtxtFilterStartDate, edtxtFilterEndDate;
    ListView listViewCommon;
    /**
     * The section's full list from the last unfiltered load, offered by the student picker; while
     * it is empty, pick opens nothing.
     */
    JSONArray students = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_fee);
        InitMenuAndDrawer("Students Fee");
        InitClassSectionFilters();
        txtFilterStudents = (TextView) findViewById(R.id.txtFilterStudents);
        edtxtFilterStartDate = (TextView) findViewById(R.id.edtxtFilterStartDate);
        edtxtFilterEndDate = (TextView) findViewById(R.id.edtxtFilterEndDate);
        listViewCommon = (ListView) findViewById(R.id.listViewCommon);
        // Both fields are filled from AppGlobal's day offsets before any pick; the strings are
        // sent unchanged as startDate and endDate.
        edtxtFilterStartDate.setText(objAppGlobal.getDateBeforeGivinDays(-360));
        edtxtFilterEndDate.setText(objAppGlobal.getDateBeforeGivinDays(0));

        txtFilterStudents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(students, AppGlobal.SelectStudent);
            }
        });
        edtxtFilterStartDate.setOnClickListener(new DateClick(edtxtFilterStartDate));
        edtxtFilterEndDate.setOnClickListener(new DateClick(edtxtFilterEndDate));

        JSONObject user = readUser();
        int roleID = user.optInt("role_id");
        // Any other role, including 0 when no user is stored, keeps the filters and loads nothing
        // until a section is picked.
        if (roleID == AppGlobal.Role_Teacher || roleID == AppGlobal.Role_Parent) {
            // a teacher's own class, a parent's own children (the server answers 0 with them)
            classID = roleID == AppGlobal.Role_Teacher ? parseID(user.optString("class")) : 0;
            sectionID = roleID == AppGlobal.Role_Teacher ? parseID(user.optString("section")) : 0;
            findViewById(R.id.layoutFilters).setVisibility(View.GONE);
            getFees();
        }
    }

    /**
     * Missing or malformed stored JSON gives an empty object, so every opt call falls back to 0 or
     * an empty string.
     */
    private JSONObject readUser() {
        try {
            return new JSONObject(AppGlobal.readString(appContext, "userObject", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Empty text gives 0; other text that is not a whole number throws NumberFormatException.
     */
    private static long parseID(String text) {
        return text.length() == 0 ? 0 : Long.parseLong(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // takeChoice has already stored a class or section pick in classID or sectionID.
        JSONObject chosen = takeChoice(requestCode, resultCode, data);
        if (chosen == null) {
            return;
        }
        if (requestCode == AppGlobal.SelectStudent) {
            studentID = chosen.optLong("ID");
            txtFilterStudents.setText(chosen.optString("Name"));
            getFees();
        } else {
            // A class pick has zeroed sectionID in takeChoice, so nothing loads until a section
            // follows; a section pick reloads the whole section.
            studentID = 0;
            txtFilterStudents.setText("");
            if (requestCode == AppGlobal.SelectSection) {
                getFees();
            }
        }
    }

    void getFees() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("class_id", classID);
        params.put("section_id", sectionID);
        params.put("student_id", studentID);
        params.put("startDate", edtxtFilterStartDate.getText().toString());
        params.put("endDate", edtxtFilterEndDate.getText().toString());
        postToServer("getStudentFees", params, new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean success, JSONObject response) {
                // A null response leaves the list as it was.
                if (response == null) {
                    showToast("Record not available.");
                    return;
                }
                JSONArray found = AppGlobal.resultArray(response, "Students");
                // Only an unfiltered answer replaces students, so after picking one student the
                // picker still offers the whole section.
                if (studentID == 0) {
                    students = found == null ? new JSONArray() : found;
                }
                showFees(found == null ? new JSONArray() : found);
            }
        });
    }

    private void showFees(final JSONArray fees) {
        findViewById(R.id.layoutNoData).setVisibility(fees.length() == 0 ? View.VISIBLE : View.GONE);
        listViewCommon.setVisibility(fees.length() == 0 ? View.GONE : View.VISIBLE);
        // The icon dimension in pixels becomes sizePx, so photos are decoded at about the size of
        // the row icon.
        final ImageLoader imageLoader = new ImageLoader(appContext, true, (int) getResources().getDimension(R.dimen.icon_size));
        listViewCommon.setAdapter(new RowsAdapter(fees, R.layout.layout_students) {
            @Override
            void bind(View row, final JSONObject student) {
                // Fee maps month keys to objects holding fee_heads and total_fee. paid sums every
                // head's paid, and total sums each month's total_fee. Example: two months of
                // total_fee 500, one paid as heads 300 and 200 and the other as one head of 100,
                // show Paid 600 of 1000 and 2 month(s).
                JSONObject months = student.optJSONObject("Fee");
                long paid = 0, total = 0;
                // names() is null for an empty Fee object, and the loop condition checks that on
                // each pass.
                for (int i = 0; months != null && months.names() != null && i < months.names().length(); i++) {
                    JSONObject month = months.optJSONObject(months.names().optString(i));
                    JSONArray heads = month.optJSONArray("fee_heads");
                    for (int h = 0; heads != null && h < heads.length(); h++) {
                        paid += heads.optJSONObject(h).optLong("paid");
                    }
                    total += month.optLong("total_fee");
                }
                ((TextView) row.findViewById(R.id.txtStudentName)).setText(student.optString("Name"));
                ((TextView) row.findViewById(R.id.txtFatherName)).setText(String.format(Locale.US, "Paid %d of %d", paid, total));
                ((TextView) row.findViewById(R.id.txtStudentPhone)).setText((months == null ? 0 : months.length()) + " month(s)");
                // The student row layout is reused: its father and phone fields carry the fee sums
                // and month count, and the address is hidden.
                row.findViewById(R.id.txtStudentAddress).setVisibility(View.GONE);
                String photo = student.optString("Profile_photo");
                // An empty photo becomes the default name, which DisplayUserImage shows from
                // resources. Otherwise the text after the last '/' names the cache file, so
                // photos/42.jpg is cached as 42.jpg.
                imageLoader.DisplayUserImage(appContext, photo.length() == 0 ? "profile_default.png" : photo,
                        (ImageView) row.findViewById(R.id.imgUserImage), photo.substring(photo.lastIndexOf('/') + 1));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The static fields are set before startActivity so the detail screen
                        // finds this screen's filters; FeeObject carries the row's JSON as text.
                        ActivityAccountsDetailFee.selectedClassID = classID;
                        ActivityAccountsDetailFee.selectedSectionID = sectionID;
                        ActivityAccountsDetailFee.selectedStudent = student.optLong("ID");
                        ActivityAccountsDetailFee.selectedStartDate = edtxtFilterStartDate.getText().toString();
                        ActivityAccountsDetailFee.selectedEndDate = edtxtFilterEndDate.getText().toString();
                        startActivity(new Intent(appContext, ActivityAccountsDetailFee.class).putExtra("FeeObject", student.toString()));
                    }
                });
            }
        });
    }

    /** Picks a date into the field as yyyy-MM-dd and reloads when a section or the own list is shown. */
    class DateClick implements View.OnClickListener {
        final TextView field;

        DateClick(TextView field) {
            this.field = field;
        }

        @Override
        public void onClick(View v) {
            // The dialog opens at today's date, not at the date already in the field.
            Calendar c = Calendar.getInstance();
            new DatePickerDialog(appContext, R.style.AlertDialogTheme, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // DatePicker months start at 0, so 1 is added, and %02d pads: March arrives as
                    // 2 and is written 03.
                    field.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                    // Hidden filters mean a teacher or parent, whose IDs are already set; with the
                    // filters shown and no section chosen, only the field changes.
                    if (sectionID != 0 || findViewById(R.id.layoutFilters).getVisibility() == View.GONE) {
                        getFees();
                    }
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        }
    }
}
