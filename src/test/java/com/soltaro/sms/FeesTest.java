/*
 * Robolectric tests drive the fee screens through their views against the test server, whose JSON
 * data (server.data) some tests edit and then put back. pullToRefresh stands in for a user's swipe
 * and is also called from MessagesTest; pullWhileOffline wraps the same pull with the network
 * switched off. Each test signs in, opens a screen from a home tile or from an intent, and polls
 * with waitUntil for the asynchronous load before it asserts. Every change to server data or to
 * the local fee table sits in a try/finally block, so later tests start from the same state.
 */
package com.soltaro.sms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.user_interface.ActivityAccountsDetailFee;
import com.soltaro.sms.user_interface.ActivityAccountsFee;
import com.soltaro.sms.user_interface.ActivityAccountsFeeLocal;
import com.soltaro.sms.user_interface.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.soltaro.sms.ExamsAndScanTest.texts;
import static com.soltaro.sms.PeopleTest.openTile;
import static com.soltaro.sms.PeopleTest.pick;
import static com.soltaro.sms.PeopleTest.row;
import static com.soltaro.sms.PeopleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeesTest extends AppTestSupport {

    /**
     * Writes the range as yyyy-MM-dd text straight into the two filter fields; no date picker is
     * opened here.
     */
    static void setDates(Activity screen, String from, String to) {
        ((TextView) screen.findViewById(R.id.edtxtFilterStartDate)).setText(from);
        ((TextView) screen.findViewById(R.id.edtxtFilterEndDate)).setText(to);
    }

    /** A pull: the spinner shows and the screen's listener is told. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // On the support SwipeRefreshLayout, setRefreshing(true) only shows the spinner and does
        // not call the OnRefreshListener, so the listener is fetched and called by hand below.
        layout.setRefreshing(true);
        // The screen's listener is kept in the private field mListener, which has no public
        // getter, so reflection reads the one the screen registered.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A pull while offline: the screen says so and the spinner stops; then the network is back. */
    static void pullWhileOffline(SwipeRefreshLayout layout) throws Exception {
        // The current network info is saved so that it can be restored after the offline pull.
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network info, the app's connectivity check finds no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        pullToRefresh(layout);
        // The screen is expected to report being offline in a toast and to stop the spinner itself
        // rather than start a load.
        assertEquals("Network not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(layout.isRefreshing());
        // Puts the saved network back so that the steps that follow run online.
        shadowOf(manager).setActiveNetworkInfo(network);
    }

    @Test
    public void administratorListsASectionsFeesAndOpensAStudentsMonths() throws Exception {
        ActivityAccountsFee fees = openTile(signIn("admin@school.test", "admin123"), "Accounts", ActivityAccountsFee.class);
        // A range over the whole of 2026 takes in the fee months that the assertions below expect.
        setDates(fees, "2026-01-01", "2026-12-31");
        fees.findViewById(R.id.txtClasses).performClick();
        // Picking a class and then a section is what the test expects to start the fee load for
        // that section.
        pick(fees, "Class 1");
        fees.findViewById(R.id.txtSections).performClick();
        pick(fees, "A");
        ListView list = (ListView) fees.findViewById(R.id.listViewCommon);
        // The adapter is only set once the load has answered, so the test polls for a non-null
        // adapter.
        waitUntil("the fees", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ali Raza", text(row(list, 0), R.id.txtStudentName));
        // The second line of a row shows paid against due, here 6500 of 7000, in the view that is
        // named for the father.
        assertEquals("Paid 6500 of 7000", text(row(list, 0), R.id.txtFatherName));

        row(list, 0).performClick();
        // The row click only records an intent for the detail screen, and open then builds that
        // screen from the intent so its views can be checked.
        ActivityAccountsDetailFee detail = open(ActivityAccountsDetailFee.class, waitForStarted(fees, ActivityAccountsDetailFee.class));
        View months = detail.findViewById(R.id.layoutFeeContainer);
        assertTrue(texts(months).containsAll(java.util.List.of("November", "December", "Tuition Fee")));

        // The server's second fee record gets one more fee head, so a reload that reads the server
        // again shows "Library Fee", which the first load did not.
        JSONObject december = server.data.getJSONArray("fees").getJSONObject(1);
        december.getJSONArray("fee_heads").put(new JSONObject().put("Fee_name", "Library Fee").put("paid", 200));
        try {
            pullToRefresh((SwipeRefreshLayout) detail.findViewById(R.id.swipeRefreshList));
            // months is the container that is already on screen, so this poll passes only once the
            // refreshed record has been drawn into it.
            waitUntil("the reloaded student", () -> texts(months).contains("Library Fee"));
        } finally {
            // The added head is removed at index 2, where put() placed it after the two existing
            // heads, even when the wait above fails.
            december.getJSONArray("fee_heads").remove(2);
        }
    }

    @Test
    public void parentSeesOwnChildrenAndAnEmptyRangeSaysSo() {
        // A parent's fee list needs no class or section choice and is expected to list that
        // parent's own children.
        ActivityAccountsFee fees = openTile(signIn("parent@school.test", "parent123"), "Accounts", ActivityAccountsFee.class);
        ListView list = (ListView) fees.findViewById(R.id.listViewCommon);
        setDates(fees, "2026-01-01", "2026-12-31");
        // The first load follows the dates alone; the picker steps below then load again.
        AppTestSupport.waitUntil("the first load", () -> list.getAdapter() != null);
        // the range chosen as a user would, then the list again
        fees.findViewById(R.id.edtxtFilterEndDate).performClick();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 11, 31);
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // updateDate takes a zero-based month, so 11 is December and the range ends on 2026-12-31;
        // confirming the picker reloads the list, which should show both children.
        waitUntil("both children", () -> list.getAdapter().getCount() == 2);
        assertEquals("Maryam Raza", text(row(list, 1), R.id.txtStudentName));

        // A range in 2020 holds no fee records for this parent, so the reload is expected to show
        // layoutNoData.
        setDates(fees, "2020-01-01", "2020-12-31");
        fees.findViewById(R.id.edtxtFilterEndDate).performClick();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2020, 11, 31);
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the empty range", () -> fees.findViewById(R.id.layoutNoData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void localFeeRecordsReachTheServerAndARefusedOneStays() throws Exception {
        // This AppGlobal instance is used only for its helpers on the app's local database,
        // ExecuteQuery and SelectRecord.
        AppGlobal global = new AppGlobal();
        signIn("admin@school.test", "admin123");
        global.ExecuteQuery(app(), "INSERT INTO SMS_LOCAL_ACCOUNT (StudentID, StudentName, ClassID, SectionID, FeeMonth, Amount) VALUES (103, 'Usman Iqbal', 1, 1, '2026-12', '1500')");
        // This row has no StudentName and an unknown StudentID, 999, which the test expects the
        // server to refuse.
        global.ExecuteQuery(app(), "INSERT INTO SMS_LOCAL_ACCOUNT (StudentID, ClassID, SectionID, FeeMonth, Amount) VALUES (999, 1, 1, '2026-12', '800')");
        // Signing in again while local rows are waiting makes the home screen show the "Fee record
        // found" prompt, and its positive button opens the local fee list.
        ActivityMain home = signIn("admin@school.test", "admin123");
        waitUntil("the reminder", () -> String.valueOf(latestDialogMessage()).startsWith("Fee record found"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Home starts the local list for a result, so the started intent is read from the
        // for-result queue, and the result code is checked at the end.
        ActivityAccountsFeeLocal local = open(ActivityAccountsFeeLocal.class, shadowOf(home).getNextStartedActivityForResult().intent);
        ListView list = (ListView) local.findViewById(R.id.listViewCommon);
        assertEquals(2, list.getAdapter().getCount());
        // A row label joins the student name and the fee month as "name, month".
        assertEquals("Usman Iqbal, 2026-12", text(row(list, 0), R.id.txtFeeHead));

        JSONArray fees = server.data.getJSONArray("fees");
        // An accepted push appends one record, which lands at index before.
        int before = fees.length();
        try {
            local.findViewById(R.id.btnPush).performClick();
            // One push sends both rows; the refused row is reported in a toast and kept.
            waitUntil("the refusal", () -> "Fee record not pushed, it stays on this phone.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(before + 1, fees.length());
            // The local Amount text '1500' arrives as a paid value of 1500 in the first fee head
            // of the new record.
            assertEquals(1500, fees.getJSONObject(before).getJSONArray("fee_heads").getJSONObject(0).getLong("paid"));
            // Only the refused row is left in the local table.
            assertEquals(1, global.SelectRecord(app(), "SELECT * FROM SMS_LOCAL_ACCOUNT").size());

            // Once the refused row is deleted, the next push meets no refusal, so the screen
            // finishes.
            global.ExecuteQuery(app(), "DELETE FROM SMS_LOCAL_ACCOUNT WHERE StudentID = 999");
            local.findViewById(R.id.btnPush).performClick();
            waitUntil("the end of the push", local::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(local).getResultCode());
            // SelectRecord returns null, not an empty list, when no rows are left.
            assertNull(global.SelectRecord(app(), "SELECT * FROM SMS_LOCAL_ACCOUNT"));
        } finally {
            // Removes every record appended since before, even when an assertion fails, so the
            // server's fee list is back to its starting length.
            while (fees.length() > before) {
                fees.remove(before);
            }
        }
    }
}
