/*
 * Robolectric tests of attendance against the test server. A teacher marks a student absent in the
 * add screen and sees the change after a reload, including a refresh that fails offline and then
 * succeeds. A parent sees one chosen child, and staff get the mark and scan buttons. QR cards
 * scanned while offline are kept in the local SMS_LOCAL_ATTENDANCE table and pushed once the
 * network returns. The home screen's reminder pushes every kept row, or keeps them all when the
 * server refuses one. The scan helper feeds the barcode screen a generated picture through the
 * camera's result.
 */
package com.soltaro.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.qr_scanner.BarcodeCaptureActivity;
import com.soltaro.sms.user_interface.ActivityAttendance;
import com.soltaro.sms.user_interface.ActivityAttendanceAdd;
import com.soltaro.sms.user_interface.ActivityLocalAttendanceAdd;
import com.soltaro.sms.user_interface.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.soltaro.sms.FeesTest.pullToRefresh;
import static com.soltaro.sms.FeesTest.pullWhileOffline;
import static com.soltaro.sms.PeopleTest.openTile;
import static com.soltaro.sms.PeopleTest.pick;
import static com.soltaro.sms.PeopleTest.row;
import static com.soltaro.sms.PeopleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest extends AppTestSupport {

    /**
     * Set once when the class loads, in US locale so the digits match the yyyy-MM-dd dates kept in
     * the server's records and the local table.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /**
     * Returns the status text of the first row whose name matches, or null when no row matches.
     * Each check builds the row view through PeopleTest.row.
     */
    static String status(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), R.id.txtStudentName).equals(name)) {
                return text(row(list, i), R.id.txtStatus);
            }
        }
        return null;
    }

    @Test
    public void teacherMarksAStudentAbsentAndTheListShowsIt() throws Exception {
        ActivityAttendance attendance = openTile(signIn("teacher@school.test", "teacher123"), "Attendance", ActivityAttendance.class);
        ListView list = (ListView) attendance.findViewById(R.id.listViewCommon);
        attendance.findViewById(R.id.fab).performClick();
        // The floating button starts the add screen for a result, carrying the teacher's class as
        // ClassID 1.
        Intent request = shadowOf(attendance).getNextStartedActivityForResult().intent;
        assertEquals(1, request.getLongExtra("ClassID", 0));
        ActivityAttendanceAdd add = open(ActivityAttendanceAdd.class, request);
        ListView students = (ListView) add.findViewById(R.id.listViewCommon);
        waitUntil("the section's students", () -> students.getAdapter() != null);
        assertEquals(3, students.getAdapter().getCount());
        // Position 1 is the second of the three students. The click goes to a view the adapter
        // builds here, not to one attached to the list.
        View zara = students.getAdapter().getView(1, null, students);
        zara.findViewById(R.id.rbAbsent).performClick();
        add.findViewById(R.id.btnSave).performClick();
        // Saving finishes the add screen with RESULT_OK once the server has answered.
        waitUntil("the save", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // The add screen was built on its own rather than launched, so its result is handed to the
        // list screen by hand.
        shadowOf(attendance).receiveResult(request, Activity.RESULT_OK, null);
        waitUntil("the new statuses", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Absent", status(list, "Zara Shah"));
        assertEquals("Present", status(list, "Ali Raza"));

        // a pull while offline is told and ends; the next pull online reloads the list
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) attendance.findViewById(R.id.swipeRefreshList);
        pullWhileOffline(swipe);
        // The record is changed on the server only, so the list can show Leave only after a
        // successful reload.
        JSONArray records = server.data.getJSONArray("attendance");
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getLong("student_id") == 102 && TODAY.equals(records.getJSONObject(i).getString("date"))) {
                records.getJSONObject(i).put("status", "Leave");
            }
        }
        pullToRefresh(swipe);
        waitUntil("the reloaded statuses", () -> list.getAdapter() != null && "Leave".equals(status(list, "Zara Shah")));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void parentChoosesAChildAndOnlyStaffMayMark() throws Exception {
        // A Leave record for student 104 dated today is added before the parent signs in.
        server.data.getJSONArray("attendance").put(new JSONObject().put("student_id", 104).put("date", TODAY).put("status", "Leave"));
        ActivityAttendance attendance = openTile(signIn("parent@school.test", "parent123"), "Attendance", ActivityAttendance.class);
        assertEquals(View.GONE, attendance.findViewById(R.id.fab).getVisibility());
        attendance.findViewById(R.id.txtFilterStudents).performClick();
        pick(attendance, "Maryam Raza");
        ListView list = (ListView) attendance.findViewById(R.id.listViewCommon);
        waitUntil("the child's status", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Leave", status(list, "Maryam Raza"));

        // Signing in as another user goes through the email-change warning, which signIn accepts.
        ActivityAttendance clerks = openTile(signIn("clerk@school.test", "clerk123"), "Attendance", ActivityAttendance.class);
        assertShown(clerks.findViewById(R.id.fab));
        assertShown(clerks.findViewById(R.id.fabScan));
    }

    /** Takes the scanner's picture of the text's code, or of nothing, and returns what it reports. */
    static Intent scan(Activity screen, String cardText) throws Exception {
        // The screen has started the barcode scanner for a result, and the scanner in turn has
        // started the camera.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        BarcodeCaptureActivity scanner = open(BarcodeCaptureActivity.class, request);
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // A white 240 by 240 picture. With text, each pixel takes the colour of the QR matrix cell
        // at the same place; with null, the picture stays blank and holds no code.
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        if (cardText != null) {
            BitMatrix matrix = new QRCodeWriter().encode(cardText, BarcodeFormat.QR_CODE, 240, 240);
            for (int x = 0; x < 240; x++) {
                for (int y = 0; y < 240; y++) {
                    picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        // The camera's result carries no intent, so the picture reaches the scanner only through
        // this file in the external cache folder.
        try (FileOutputStream out = new FileOutputStream(new File(app().getExternalCacheDir(), "barcode.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null);
        // Whatever the scanner set as its result goes to the screen as the answer to its request.
        // The returned intent is null when nothing was decoded.
        shadowOf(screen).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return shadowOf(scanner).getResultIntent();
    }

    @Test
    public void scannedCardsAreKeptOfflineAndPushedLater() throws Exception {
        ActivityAttendance attendance = openTile(signIn("teacher@school.test", "teacher123"), "Attendance", ActivityAttendance.class);
        attendance.findViewById(R.id.fabScan).performClick();
        ActivityLocalAttendanceAdd local = open(ActivityLocalAttendanceAdd.class, shadowOf(attendance).getNextStartedActivityForResult().intent);
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        // The active network is set to null to make the phone offline; the old value is kept so it
        // can be restored later.
        shadowOf(manager).setActiveNetworkInfo(null);

        local.findViewById(R.id.btnScan).performClick();
        assertEquals("103", scan(local, "103").getStringExtra(BarcodeCaptureActivity.BarcodeObject));
        local.findViewById(R.id.btnScan).performClick();
        assertNull(scan(local, null));
        ListView list = (ListView) local.findViewById(R.id.listViewCommon);
        // The blank scan added nothing, so only the card for student 103 is listed, marked
        // Present.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Present", text(row(list, 0), R.id.txtStatus));

        local.findViewById(R.id.btnPush).performClick();
        // Pushing while offline leaves the scanned row in the local table.
        assertEquals(1, new AppGlobal().SelectRecord(app(), "SELECT * FROM SMS_LOCAL_ATTENDANCE").size());

        shadowOf(manager).setActiveNetworkInfo(network);
        local.findViewById(R.id.btnPush).performClick();
        waitUntil("the push", local::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(local).getResultCode());
        // With the network back, the push sends the row and deletes it; SelectRecord returns null
        // for an empty table.
        assertNull(new AppGlobal().SelectRecord(app(), "SELECT * FROM SMS_LOCAL_ATTENDANCE"));
        JSONArray records = server.data.getJSONArray("attendance");
        JSONObject last = records.getJSONObject(records.length() - 1);
        assertEquals(103, last.getLong("student_id"));
        assertEquals(TODAY, last.getString("date"));
    }

    @Test
    public void homeReminderPushesAllKeptRowsAndAFailedPushKeepsThem() {
        AppGlobal global = new AppGlobal();
        ActivityMain home = signIn("admin@school.test", "admin123");
        // A kept row for a student the server does not know. Signing in again starts a new home
        // screen, which finds the row and shows the reminder.
        global.ExecuteQuery(app(), "INSERT INTO SMS_LOCAL_ATTENDANCE (StudentID, ClassID, SectionID, Status, AttDate) VALUES (999, 1, 1, 'Present', ?)", TODAY);
        home = signIn("admin@school.test", "admin123");
        waitUntil("the reminder", () -> String.valueOf(latestDialogMessage()).startsWith("Atendance record found"));
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The reminder's positive button starts the local attendance screen for a result, and in
        // that case the scan button is hidden.
        ActivityLocalAttendanceAdd local = open(ActivityLocalAttendanceAdd.class, shadowOf(home).getNextStartedActivityForResult().intent);
        assertEquals(View.GONE, local.findViewById(R.id.btnScan).getVisibility());

        // the server knows no student 999: the row stays
        local.findViewById(R.id.btnPush).performClick();
        waitUntil("the refusal", () -> "Attendance not pushed, it stays on this phone.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(1, global.SelectRecord(app(), "SELECT * FROM SMS_LOCAL_ATTENDANCE").size());

        // All rows now name known students, and a second row is added, so a single push has to
        // send both before the screen finishes with an empty table.
        global.ExecuteQuery(app(), "UPDATE SMS_LOCAL_ATTENDANCE SET StudentID = 102");
        global.ExecuteQuery(app(), "INSERT INTO SMS_LOCAL_ATTENDANCE (StudentID, ClassID, SectionID, Status, AttDate) VALUES (104, 1, 2, 'Present', ?)", TODAY);
        local.findViewById(R.id.btnPush).performClick();
        waitUntil("the push", local::isFinishing);
        assertNull(global.SelectRecord(app(), "SELECT * FROM SMS_LOCAL_ATTENDANCE"));
        // After a full push, a new home screen must not show the reminder once its sync has had
        // 1.5 seconds to run.
        ActivityMain again = signIn("admin@school.test", "admin123");
        long end = System.currentTimeMillis() + 1500;
        waitUntil("the home sync", () -> System.currentTimeMillis() > end);
        assertEquals(false, String.valueOf(latestDialogMessage()).startsWith("Atendance record found") && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityMain.class, again.getClass());
    }
}
