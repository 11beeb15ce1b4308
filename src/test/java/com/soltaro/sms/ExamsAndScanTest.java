/*
 * Robolectric tests of exam results and of scanning a student card from the home screen. The exam
 * tests pick a class and section, use a teacher's own class, or choose a parent's child, wait for
 * the result container to fill, and look for values among the visible texts that texts collects.
 * The scan tests return a card text as the scanner's result, then go from the student list screen
 * to the scanned-info screen, which shows attendance, fees and exams. One scan test appends an
 * attendance entry and a fee entry to the shared server data and removes them afterward.
 */
package com.soltaro.sms;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.qr_scanner.BarcodeCaptureActivity;
import com.soltaro.sms.user_interface.ActivityExamResult;
import com.soltaro.sms.user_interface.ActivityMain;
import com.soltaro.sms.user_interface.ActivityStudentsForQR;
import com.soltaro.sms.user_interface.ActivityUserScannedInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.soltaro.sms.AttendanceTest.TODAY;
import static com.soltaro.sms.PeopleTest.openTile;
import static com.soltaro.sms.PeopleTest.pick;
import static com.soltaro.sms.PeopleTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExamsAndScanTest extends AppTestSupport {

    /** Every text shown under the view, in order. */
    static List<String> texts(View view) {
        // Collects depth-first in child order, a visible TextView's own text before its
        // children's; EventsTimeTableComplaintsTest also imports it.
        List<String> texts = new ArrayList<String>();
        // Only this view's own visibility is checked, so a visible TextView inside a hidden parent
        // is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        // A view that is not a ViewGroup fails the instanceof test at once, so the loop never runs
        // for it.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void examResultsOfASectionShowEachStudentsMarks() {
        ActivityExamResult exams = openTile(signIn("admin@school.test", "admin123"), "Exam Result", ActivityExamResult.class);
        exams.findViewById(R.id.txtClasses).performClick();
        pick(exams, "Class 1");
        exams.findViewById(R.id.txtSections).performClick();
        pick(exams, "A");
        LinearLayout container = (LinearLayout) exams.findViewById(R.id.layoutExamContainer);
        // The container fills only after the marks load, so the wait is for its first child.
        waitUntil("the marks", () -> container.getChildCount() > 0);
        List<String> shown = texts(container);
        assertTrue(shown.toString(), shown.contains("Ali Raza"));
        assertTrue(shown.toString(), shown.contains("Mid Term"));
        assertTrue(shown.toString(), shown.contains("Maths"));
        // Marks 78 and 91 with their total 78 + 91 = 169, each shown with two decimals.
        assertTrue(shown.toString(), shown.containsAll(List.of("78.00", "91.00", "169.00")));
        assertTrue(shown.toString(), shown.contains("Zara Shah"));
    }

    @Test
    public void teacherSeesOwnClassAndParentChoosesAChild() {
        ActivityExamResult teacher = openTile(signIn("teacher@school.test", "teacher123"), "Exam Result", ActivityExamResult.class);
        LinearLayout container = (LinearLayout) teacher.findViewById(R.id.layoutExamContainer);
        // A teacher gets the class's marks without picking a class or section.
        waitUntil("the class's marks", () -> container.getChildCount() > 0);
        assertTrue(texts(container).contains("Usman Iqbal"));

        ActivityExamResult parent = openTile(signIn("parent@school.test", "parent123"), "Exam Result", ActivityExamResult.class);
        parent.findViewById(R.id.txtFilterStudents).performClick();
        // A parent chooses which child to show through the student filter.
        pick(parent, "Maryam Raza");
        LinearLayout childContainer = (LinearLayout) parent.findViewById(R.id.layoutExamContainer);
        // Waits until a subject name appears before checking the names.
        waitUntil("the child's marks", () -> texts(childContainer).contains("English"));
        assertTrue(texts(childContainer).contains("Maryam Raza"));
        // Only the chosen child's marks are shown, not another student's.
        assertTrue(!texts(childContainer).contains("Ali Raza"));
    }

    /** Taps the home's scan listener and returns the card text to the home screen. */
    static void scanFromHome(ActivityMain home, String cardText) {
        home.findViewById(R.id.fab).performClick();
        Intent scanner = shadowOf(home).getNextStartedActivityForResult().intent;
        // The fab on the home screen must open BarcodeCaptureActivity.
        assertEquals(BarcodeCaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // Delivers RESULT_OK with the card text under BarcodeObject straight to the home screen,
        // as the scanner would on a successful read.
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(BarcodeCaptureActivity.BarcodeObject, cardText));
    }

    @Test
    public void aScannedCardShowsTheStudentsAttendanceFeesAndExams() throws Exception {
        JSONArray attendance = server.data.getJSONArray("attendance");
        JSONArray fees = server.data.getJSONArray("fees");
        attendance.put(new JSONObject().put("student_id", 102).put("date", TODAY).put("status", "Absent"));
        // The fee entry's month is the first seven characters of TODAY, so it falls in the current
        // month.
        fees.put(new JSONObject().put("student_id", 102).put("month", TODAY.substring(0, 7)).put("advanced", 0).put("arrear", 0).put("total_fee", 3500)
                .put("fee_heads", new JSONArray().put(new JSONObject().put("Fee_name", "Sports Fee").put("paid", 700))));
        try {
            ActivityMain home = signIn("admin@school.test", "admin123");
            scanFromHome(home, "102");
            ActivityStudentsForQR found = open(ActivityStudentsForQR.class, waitForStarted(home, ActivityStudentsForQR.class));
            ListView list = (ListView) found.findViewById(R.id.listViewCommon);
            // Card 102 matches exactly one student.
            assertEquals(1, list.getAdapter().getCount());
            row(list, 0).performClick();
            ActivityUserScannedInfo info = open(ActivityUserScannedInfo.class, waitForStarted(found, ActivityUserScannedInfo.class));
            LinearLayout exams = (LinearLayout) info.findViewById(R.id.layoutExamContainer);
            // The scanned-info screen fills its sections after loading, so the test waits for the
            // exam container.
            waitUntil("the student's record", () -> exams.getChildCount() > 0);
            assertEquals("Zara Shah", ((TextView) info.findViewById(R.id.txtUserName)).getText().toString());
            List<String> attendanceShown = texts(info.findViewById(R.id.layoutAttendanceContainer));
            assertTrue(attendanceShown.toString(), attendanceShown.containsAll(List.of(TODAY, "Absent")));
            assertTrue(texts(info.findViewById(R.id.layoutFeeContainer)).contains("Sports Fee"));
            assertTrue(texts(exams).contains("Mid Term"));
        } finally {
            // Removes the last element of each array, which is the entry appended above, so the
            // shared data is unchanged for later tests.
            attendance.remove(attendance.length() - 1);
            fees.remove(fees.length() - 1);
        }
    }

    @Test
    public void anUnknownCardFindsNoStudent() {
        ActivityMain home = signIn("admin@school.test", "admin123");
        // Card 999 matches no student.
        scanFromHome(home, "999");
        ActivityStudentsForQR found = open(ActivityStudentsForQR.class, waitForStarted(home, ActivityStudentsForQR.class));
        assertShown(found.findViewById(R.id.layoutNoData));
        // started without a list at all, it says the same
        assertShown(open(ActivityStudentsForQR.class, new Intent(app(), ActivityStudentsForQR.class)).findViewById(R.id.layoutNoData));
    }
}
