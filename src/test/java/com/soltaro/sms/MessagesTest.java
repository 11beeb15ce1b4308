/*
 * Robolectric tests of SMS sending cover composing a message of a chosen kind, the local
 * SMS_SENDQUEUE table, and SendMessageService, all seen through Robolectric's shadow SmsManager.
 * The shadow only records a send, so reportSent delivers the sent PendingIntent with a result
 * code, as the radio would, and fireRestartAlarm fires the alarm that the result receiver
 * scheduled, which is expected to send the next queued message. The first test loops these two
 * steps to drain the queue one message at a time. openKind and checkAllAndSend go through the
 * drawer, the options list and the send screen as a user would. The later tests cover number
 * clean-up, message splitting, failure flags, the birthday kind, and the fee-defaulter kind when
 * the server refuses or SEND_SMS is denied.
 */
package com.soltaro.sms;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.sms_manager.SendMessageService;
import com.soltaro.sms.user_interface.ActivityMain;
import com.soltaro.sms.user_interface.ActivityMessageOptions;
import com.soltaro.sms.user_interface.ActivityMessageQueue;
import com.soltaro.sms.user_interface.ActivitySendMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.soltaro.sms.PeopleTest.pick;
import static com.soltaro.sms.PeopleTest.row;
import static com.soltaro.sms.PeopleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTestSupport {

    static ShadowSmsManager sms() {
        // Robolectric's shadow of the default SmsManager records each text and multipart send for
        // the assertions instead of sending it.
        return shadowOf(SmsManager.getDefault());
    }

    /** The radio reports the send with the result code, as SmsManager's sent intent does. */
    static void reportSent(PendingIntent sentIntent, int resultCode) {
        // An ordered broadcast carries the given initial result code, so the receiver reads it
        // through getResultCode just as it would after a real send.
        app().sendOrderedBroadcast(shadowOf(sentIntent).getSavedIntent(), null, null, null, resultCode, null, null);
        // Idling the main looper delivers the broadcast before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the restart alarm that the sent-result receiver set. */
    static void fireRestartAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // operation.send fires the alarm's PendingIntent at once instead of waiting for the
        // scheduled time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void queue(String phone, String message) {
        // SyncFlag 0 marks a row not yet tried; the phone number and message are bound as query
        // arguments.
        new AppGlobal().ExecuteQuery(app(), "INSERT INTO SMS_SENDQUEUE (PhoneNumber, Message, SyncFlag) VALUES (?, ?, 0)", phone, message);
    }

    /** Opens the message options from the drawer and picks the kind at the position. */
    static ActivitySendMessage openKind(ActivityMain home, int position) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        ActivityMessageOptions options = open(ActivityMessageOptions.class, waitForStarted(home, ActivityMessageOptions.class));
        ListView kinds = (ListView) options.findViewById(R.id.listViewCommon);
        // The options list always offers six kinds.
        assertEquals(6, kinds.getAdapter().getCount());
        kinds.performItemClick(row(kinds, position), position, position);
        ActivitySendMessage send = open(ActivitySendMessage.class, waitForStarted(options, ActivitySendMessage.class));
        // The MessageType extra is the position plus one, so position 1 is type 2, position 4 is
        // type 5 and position 5 is type 6.
        assertEquals(position + 1, send.getIntent().getIntExtra("MessageType", 0));
        return send;
    }

    static void checkAllAndSend(ActivitySendMessage send) {
        ((CheckBox) ((android.support.v7.widget.Toolbar) send.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuCheckAll).getActionView()).performClick();
        // The send button asks for confirmation, and the positive button of the latest dialog
        // gives it.
        send.findViewById(R.id.btnSendMessage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the queued work run; the send screen is expected to finish once the messages
        // are queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send.isFinishing());
    }

    @Test
    public void aMessageToASectionsParentsIsQueuedSentAndTheQueueEndsEmpty() throws Exception {
        ActivityMain home = signIn("admin@school.test", "admin123");
        // Position 1 is the kind that lists the parents of one class section.
        ActivitySendMessage send = openKind(home, 1);

        send.findViewById(R.id.txtClasses).performClick();
        pick(send, "Class 1");
        send.findViewById(R.id.txtSections).performClick();
        pick(send, "A");
        ListView parents = (ListView) send.findViewById(R.id.listViewCommon);
        waitUntil("the parents", () -> parents.getAdapter() != null);
        assertEquals(3, parents.getAdapter().getCount());
        ((EditText) send.findViewById(R.id.txtMessage)).setText("School closes early on Friday.");
        checkAllAndSend(send);

        List<String> sentTo = new ArrayList<String>();
        // One pass per parent: read the last text, clear it, report success, then fire the restart
        // alarm that sends the next; clearing each time is what lets the final null check prove
        // that nothing more went out.
        for (int i = 0; i < 3; i++) {
            ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
            assertEquals("School closes early on Friday.", sent.getText());
            sentTo.add(sent.getDestinationAddress());
            sms().clearLastSentTextMessageParams();
            reportSent(sent.getSentIntent(), Activity.RESULT_OK);
            fireRestartAlarm();
        }
        // Texts go out in queue order, each number in the form it was stored in.
        assertEquals(List.of("03001110005", "+923001110007", "03001110008"), sentTo);
        assertNull(sms().getLastSentTextMessageParams());
        // With every send reported as sent, the queue table is empty and SelectRecord returns
        // null.
        assertNull(new AppGlobal().SelectRecord(app(), "SELECT * FROM SMS_SENDQUEUE"));
    }

    @Test
    public void badNumbersAreDroppedLongMessagesSplitAndFailuresFlagged() throws Exception {
        signIn("admin@school.test", "admin123");
        StringBuilder longText = new StringBuilder();
        // Seven appends of the 30-character sentence give 210 characters, more than the 160 that
        // one GSM 7-bit SMS holds, so the service must split it.
        while (longText.length() < 200) {
            longText.append("Annual results are announced. ");
        }
        // A five-digit number is expected to be dropped from the queue without any send.
        queue("12345", "never sent");
        queue("0300 111-0009", longText.toString());
        queue("+923001110010", "short");
        // create() followed by startCommand runs the service's onStartCommand on the test thread.
        ServiceController<SendMessageService> service = Robolectric.buildService(SendMessageService.class).create().startCommand(0, 1);

        ShadowSmsManager.TextMultipartParams multipart = sms().getLastSentMultipartTextMessageParams();
        // Spaces and dashes are stripped from the stored number before the send.
        assertEquals("03001110009", multipart.getDestinationAddress());
        assertTrue(multipart.getParts().size() > 1);
        assertNull(new AppGlobal().SelectRecord(app(), "SELECT * FROM SMS_SENDQUEUE WHERE PhoneNumber = '12345'"));
        // A generic failure on the first part's sent intent is expected to mark the row with
        // SyncFlag "4".
        reportSent(multipart.getSentIntents().get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("4", new AppGlobal().SelectRecord(app(), "SELECT * FROM SMS_SENDQUEUE WHERE PhoneNumber = '0300 111-0009'").get(0).get("SyncFlag"));

        // the service ends: its restart broadcast drains what is left
        service.destroy();
        // Idling delivers the broadcast sent when the service is destroyed, which sends the row
        // still waiting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+923001110010", sms().getLastSentTextMessageParams().getDestinationAddress());

        ActivityMessageQueue queue = open(ActivityMessageQueue.class, new android.content.Intent(app(), ActivityMessageQueue.class));
        ListView rows = (ListView) queue.findViewById(R.id.listViewCommon);
        // Two rows are left: the failed one, and the last one, which was sent but has no sent
        // result yet.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("0300 111-0009  (failed)", text(row(rows, 0), R.id.txtTitle));
        assertEquals("+923001110010  (sending)", text(row(rows, 1), R.id.txtTitle));

        new AppGlobal().ExecuteQuery(app(), "DELETE FROM SMS_SENDQUEUE");
        ActivityMessageQueue empty = open(ActivityMessageQueue.class, new android.content.Intent(app(), ActivityMessageQueue.class));
        // With the table empty, the queue screen shows its no-data layout.
        assertShown(empty.findViewById(R.id.layoutNoData));

        // 100 characters in Urdu are more than one SMS holds in UCS-2
        StringBuilder urdu = new StringBuilder();
        // Each chunk is six characters, so the loop ends after 17 chunks at 102 characters; that
        // is above the 70 that one UCS-2 SMS holds and within two 67-character parts, so exactly
        // two parts are expected.
        while (urdu.length() < 100) {
            urdu.append("\u0627\u0645\u062A\u062D\u0627\u0646 ");
        }
        queue("+923001110011", urdu.toString());
        // Start id 2 marks a new start on a freshly created service.
        Robolectric.buildService(SendMessageService.class).create().startCommand(0, 2);
        ShadowSmsManager.TextMultipartParams unicode = sms().getLastSentMultipartTextMessageParams();
        assertEquals("+923001110011", unicode.getDestinationAddress());
        assertEquals(2, unicode.getParts().size());
    }

    @Test
    public void aBirthdayWishGoesToTheParentThatTheRowShows() throws Exception {
        // Student 102's birthday is moved to today for this test and restored in the finally
        // block.
        JSONObject student = server.findStudent(102);
        String birthday = student.getString("Birthday");
        try {
            student.put("Birthday", "2015-" + new SimpleDateFormat("MM-dd", Locale.US).format(new Date()));
            // Clearing the cached list lets the wait below detect the sign-in's fresh birthday
            // load.
            AppGlobal.jsonArrayBirthday = null;
            ActivityMain home = signIn("admin@school.test", "admin123");
            waitUntil("the birthdays", () -> AppGlobal.jsonArrayBirthday != null);
            // Position 5 is the birthday-wish kind, MessageType 6.
            ActivitySendMessage send = openKind(home, 5);
            // the kind's rows come with a pull
            FeesTest.pullToRefresh((SwipeRefreshLayout) send.findViewById(R.id.swipeRefreshList));
            ListView list = (ListView) send.findViewById(R.id.listViewCommon);
            // The row shows the parent's phone number, and the wish must go to that same number.
            assertEquals("+923001110007", text(row(list, 0), R.id.txtStudentPhone));
            checkAllAndSend(send);
            assertEquals("+923001110007", sms().getLastSentTextMessageParams().getDestinationAddress());
        } finally {
            student.put("Birthday", birthday);
        }
    }

    @Test
    public void feeDefaultersShowOnceALoadSucceedsAndARefreshEndsWhenSmsIsDenied() throws Exception {
        ActivityMain home = signIn("admin@school.test", "admin123");
        // findStaff returns the server's record for the administrator; changing its password makes
        // the server refuse the app's next request, which still uses the old password.
        JSONObject admin = server.findStaff("admin@school.test", "admin123");
        ActivitySendMessage send = openKind(home, 4);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) send.findViewById(R.id.swipeRefreshList);
        // the kind's rows come with a pull; the server refuses the first
        admin.put("Password", "changed");
        try {
            FeesTest.pullToRefresh(swipe);
            // The spinner stopping is the sign that the refused load has ended.
            waitUntil("the refusal", () -> !swipe.isRefreshing());
        } finally {
            // The password is restored even when the wait fails, so later requests and tests
            // succeed.
            admin.put("Password", "admin123");
        }
        // After a refused load, the no-data layout shows and the list is GONE.
        assertShown(send.findViewById(R.id.layoutNoData));
        assertEquals(View.GONE, send.findViewById(R.id.listViewCommon).getVisibility());
        shadowOf(app()).denyPermissions(Manifest.permission.SEND_SMS);
        FeesTest.pullToRefresh(swipe);
        // The pull asks for SEND_SMS, and feeding back a denied result is expected to stop the
        // spinner without a load.
        ShadowActivity.PermissionsRequest asked = shadowOf(send).getLastRequestedPermission();
        send.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(swipe.isRefreshing());

        // Once the permission is granted, the next pull loads the defaulters.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        FeesTest.pullToRefresh(swipe);
        ListView list = (ListView) send.findViewById(R.id.listViewCommon);
        waitUntil("the defaulters", () -> list.getAdapter() != null);
        // A load that succeeds shows the list and hides the no-data layout again.
        assertShown(list);
        assertEquals(View.GONE, send.findViewById(R.id.layoutNoData).getVisibility());
        assertFalse(swipe.isRefreshing());
    }
}
