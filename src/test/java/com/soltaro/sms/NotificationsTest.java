/*
 * Robolectric tests of the notifications screen deliver messages through PushMessageService and
 * then view, reply to and delete rows through the swipe menus of a SwipeMenuListView. swipeAndTap
 * plays a left swipe as raw touch events and taps the menu button that findText locates by its
 * label; reply fills in and confirms the reply dialog. A sent reply is detected by growth of the
 * server's notifications array, while an empty reply and an offline reply must leave its length
 * unchanged.
 */
package com.soltaro.sms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltaro.sms.system_services.PushMessageService;
import com.soltaro.sms.user_interface.ActivityNotifications;
import com.swipemenu.swipelibrary.SwipeMenuListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.soltaro.sms.ExamsAndScanTest.texts;
import static com.soltaro.sms.PeopleTest.openTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTestSupport {

    /** The push service hands a message to the app's receiver. */
    static void deliver(String title, String message) {
        // The push intent carries title and message extras and uses the messaging-event action
        // that the service is started with.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", title).putExtra("message", message);
        // startCommand runs the service's onStartCommand on the test thread, so the message is
        // handled before the screen opens.
        Robolectric.buildService(PushMessageService.class, push).create().startCommand(0, 1);
    }

    /** Swipes the row to the left and taps the menu button with the label. */
    static void swipeAndTap(SwipeMenuListView list, int position, String label) {
        // position is a child index among the rows that are laid out, not an adapter position.
        View row = list.getChildAt(position);
        // The touch runs along the row's vertical middle and starts 10 pixels in from the list's
        // right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        // Moves in 30-pixel steps down to the last positive x; with a width of 480, x runs 440,
        // 410 and on to 20.
        for (int x = list.getWidth() - 40; x > 0; x -= 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifting at x = 1 completes a swipe across nearly the whole row, which opens its menu.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, y, 0));
        // Child 1 is the row's sliding content, and a negative translationX shows that it moved
        // left to uncover the menu.
        View content = ((android.view.ViewGroup) row).getChildAt(1);
        assertTrue("the row slid aside", content.getTranslationX() < 0);
        View button = findText(row, label);
        assertTrue(label + " shows", button.isShown());
        button.performClick();
    }

    /**
     * Searches depth-first, parent before children, and returns the first TextView whose text
     * equals the given text exactly, or null when there is none.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // The instanceof check is in the loop condition, so a view that is not a group ends the
        // loop at once.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void reply(String text) {
        // The latest dialog is the one that the Reply button opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtxtMessage)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, such as starting the request or showing a message.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void deliveredNotificationsAreListedViewedRepliedToAndDeleted() throws Exception {
        deliver("Holiday", "School is closed on Monday.");
        deliver("Fees", "Please pay December fees.");
        ActivityNotifications screen = openTile(signIn("admin@school.test", "admin123"), "Notifications", ActivityNotifications.class);
        SwipeMenuListView list = (SwipeMenuListView) screen.findViewById(R.id.listViewCommon);
        // Both delivered messages must be listed before the rows are touched.
        waitUntil("the rows", () -> list.getChildCount() == 2);
        assertTrue(texts(list).containsAll(java.util.List.of("Holiday", "Please pay December fees.")));

        // A plain tap on a row at rest reaches none of its menu buttons.
        View row = list.getChildAt(0);
        // Down and up at the same point 50 ms apart form a tap with no movement, so no menu should
        // open.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The Delete button stays hidden, and no row was removed.
        assertFalse(findText(row, "Delete").isShown());
        assertEquals(2, list.getChildCount());

        swipeAndTap(list, 0, "View");
        // Viewing shows the full message text in a dialog.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("School is closed on Monday."));
        ShadowDialog.getLatestDialog().dismiss();

        JSONArray replies = server.data.getJSONArray("notifications");
        int before = replies.length();
        swipeAndTap(list, 1, "Reply");
        reply("We will pay on Friday.");
        // The reply is appended to the server's array at index before.
        waitUntil("the reply at the server", () -> replies.length() == before + 1);
        assertEquals("We will pay on Friday.", replies.getJSONObject(before).getString("message"));

        // Deleting the first row leaves the one titled "Fees".
        swipeAndTap(list, 0, "Delete");
        waitUntil("the deleted row", () -> list.getChildCount() == 1);
        assertTrue(texts(list).contains("Fees"));
    }

    @Test
    public void anEmptyReplyIsRefusedAndNoNetworkIsTold() throws Exception {
        deliver("Meeting", "Staff meeting at 2 pm.");
        // The teacher sees the single message delivered before signing in.
        ActivityNotifications screen = openTile(signIn("teacher@school.test", "teacher123"), "Notifications", ActivityNotifications.class);
        SwipeMenuListView list = (SwipeMenuListView) screen.findViewById(R.id.listViewCommon);
        waitUntil("the row", () -> list.getChildCount() == 1);
        JSONArray replies = server.data.getJSONArray("notifications");
        int before = replies.length();
        swipeAndTap(list, 0, "Reply");
        reply("");
        // Waits one second of wall-clock time so that any request from the empty reply would have
        // reached the server before the count is checked.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("the server's answer", () -> System.currentTimeMillis() > end);
        assertEquals(before, replies.length());

        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, the reply is expected to stop at the connectivity check.
        shadowOf(manager).setActiveNetworkInfo(null);
        swipeAndTap(list, 0, "Reply");
        reply("Noted.");
        // Here the message comes in a dialog, with no full stop, rather than the toast used on the
        // fee screens.
        assertEquals("Network not available", latestDialogMessage());
        // Restores the saved network for the tests that follow.
        shadowOf(manager).setActiveNetworkInfo(network);
        assertEquals(before, replies.length());
    }
}
