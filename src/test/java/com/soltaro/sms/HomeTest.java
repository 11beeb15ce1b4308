/*
 * Robolectric tests of the home screen check the tile grid and the navigation drawer for each
 * role, and the sync at sign-in that starts the message and thumbnail services and stores banners.
 * They also check that banner timer threads end with the screen and that the start-up prompts come
 * in order: a new version first, then today's birthdays, then local fee records. Each test signs
 * in through signIn, which returns the home activity, and polls with waitUntil for asynchronous
 * work. Server JSON that a test changes is restored in a finally block, and the static
 * AppGlobal.jsonArrayBirthday is cleared where a test needs the birthday list loaded again.
 */
package com.soltaro.sms;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.sms_manager.SendMessageService;
import com.soltaro.sms.system_services.ThumbnailDownloadService;
import com.soltaro.sms.user_interface.ActivityBirthdayDialog;
import com.soltaro.sms.user_interface.ActivityMain;
import com.soltaro.sms.user_interface.ActivityMessageOptions;
import com.soltaro.sms.user_interface.ActivityStudents;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    /**
     * Counts the tiles through the grid's adapter rather than its child views, so tiles that are
     * not laid out are counted too.
     */
    private static int tileCount(ActivityMain home) {
        return ((GridView) home.findViewById(R.id.gridViewCatagory)).getAdapter().getCount();
    }

    @Test
    public void administratorSeesTwelveTilesAndATileOpensItsScreen() {
        ActivityMain home = signIn("admin@school.test", "admin123");
        // An administrator gets all 12 tiles.
        assertEquals(12, tileCount(home));
        GridView grid = (GridView) home.findViewById(R.id.gridViewCatagory);
        // the second tile is Students
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The click only records the intent for the next activity, which Robolectric keeps for
        // inspection rather than starting it.
        assertEquals(ActivityStudents.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gridAndDrawerFollowTheRole() {
        ActivityMain clerkHome = signIn("clerk@school.test", "clerk123");
        // A clerk gets 8 tiles; the drawer hides contacts and messages but keeps accounts.
        assertEquals(8, tileCount(clerkHome));
        Menu menu = ((NavigationView) clerkHome.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_contacts).isVisible());
        assertFalse(menu.findItem(R.id.nav_messages).isVisible());
        assertTrue(menu.findItem(R.id.nav_accounts).isVisible());

        ActivityMain parentHome = signIn("parent@school.test", "parent123");
        // Parents and teachers each get 11 tiles.
        assertEquals(11, tileCount(parentHome));
        ActivityMain teacherHome = signIn("teacher@school.test", "teacher123");
        assertEquals(11, tileCount(teacherHome));
    }

    @Test
    public void drawerShowsTheUserAndOpensItsItems() {
        ActivityMain home = signIn("admin@school.test", "admin123");
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        // The drawer's first header view shows the signed-in user's name and email.
        assertEquals("Amina Khan", ((TextView) nav.getHeaderView(0).findViewById(R.id.txtNavName)).getText().toString());
        assertEquals("admin@school.test", ((TextView) nav.getHeaderView(0).findViewById(R.id.txtNavEmail)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.nav_messages).isVisible());
        // performIdentifierAction runs the drawer item's handler as a tap would, and returns true
        // when the item was handled.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_messages, 0));
        // The activity may be started after the handler returns, so this polls for it.
        waitUntil("the message options", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ActivityMessageOptions.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeSyncStoresBannersAndTheirImagesShow() {
        ActivityMain home = signIn("admin@school.test", "admin123");
        AppGlobal global = new AppGlobal();
        // SendMessageService is the first service started at sign-in; the thumbnail download is
        // started later, once the sync has answered, so it is polled for.
        assertEquals(SendMessageService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        waitUntil("the download service", () -> shadowOf(app()).peekNextStartedService() != null);
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(ThumbnailDownloadService.class.getName(), download.getComponent().getClassName());
        // The sync stores two featured banners in the local table and saves the published version
        // "1.0".
        assertEquals(2, global.SelectRecord(app(), "SELECT * FROM SMS_FEATURED").size());
        assertEquals("1.0", AppGlobal.readString(app(), "PublishedVersion", ""));

        // Runs the recorded download intent through handleIntent on the test thread, so the files
        // are written before the next line.
        Robolectric.buildIntentService(ThumbnailDownloadService.class, download).create().handleIntent();
        assertTrue(new File(app().getExternalCacheDir(), "banner1.png").length() > 0);
        // Polls until the banner pager's first page has an image drawable, which shows that the
        // downloaded file reached the screen.
        waitUntil("the banner page", () -> {
            ViewPager pager = (ViewPager) home.findViewById(R.id.page_featured);
            return pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null;
        });
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number by default, so this returns the
     * timer threads alive at the moment of the call.
     */
    private static java.util.Set<Thread> bannerTimers() {
        java.util.Set<Thread> timers = new java.util.HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void bannerTimersStopWithTheHomeScreenAlsoAfterARotation() {
        // Timers already running from earlier tests are noted so that only the ones these screens
        // start are checked.
        java.util.Set<Thread> before = bannerTimers();
        signIn("admin@school.test", "admin123");
        // a rotation while the first screen's sync runs: its answer comes after that view is gone
        home.recreate();
        // Polls until no dialog shown so far is still showing, which the test takes as the end of
        // both syncs, the first screen's and the recreated one's.
        waitUntil("both syncs", () -> {
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        // Takes the home screen through pause, stop and destroy, as closing it would.
        home.pause().stop().destroy();
        // Once the earlier timers are set aside, no new timer thread may be left.
        waitUntil("the banner timers to stop", () -> {
            java.util.Set<Thread> left = bannerTimers();
            left.removeAll(before);
            return left.isEmpty();
        });
    }

    @Test
    public void newVersionIsOfferedOtherwiseBirthdaysThenLocalRecords() throws Exception {
        // Both the school version and student 102's birthday are changed below and restored in the
        // finally block.
        JSONObject school = server.data.getJSONObject("school");
        JSONObject student = server.findStudent(102);
        String birthday = student.getString("Birthday");
        try {
            // A server version of "2.0" that differs from the stored "1.0" is expected to bring
            // the update prompt.
            school.put("version", "2.0");
            ActivityMain home = signIn("admin@school.test", "admin123");
            waitUntil("the update prompt", () -> latestDialogMessage() != null && latestDialogMessage().startsWith("New version"));

            school.put("version", "1.0");
            // The birthday is set to today's month and day in a fixed year; Locale.US keeps the
            // digits ASCII whatever the default locale is.
            student.put("Birthday", "2015-" + new SimpleDateFormat("MM-dd", Locale.US).format(new Date()));
            home = signIn("admin@school.test", "admin123");
            // home is reassigned, so the lambda below needs this effectively final copy.
            ActivityMain birthdayHome = home;
            waitUntil("the birthday dialog", () -> {
                Intent next = shadowOf(birthdayHome).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(ActivityBirthdayDialog.class.getName());
            });

            student.put("Birthday", birthday);
            // Clears the stored birthday list so that the next sign-in loads it anew without
            // student 102.
            AppGlobal.jsonArrayBirthday = null;
            // With no update and no birthday, a waiting local fee row is expected to bring the fee
            // reminder.
            new AppGlobal().ExecuteQuery(app(), "INSERT INTO SMS_LOCAL_ACCOUNT (StudentID, Amount) VALUES (101, '500')");
            signIn("admin@school.test", "admin123");
            waitUntil("the local fee reminder", () -> latestDialogMessage() != null && latestDialogMessage().startsWith("Fee record found"));
        } finally {
            // Puts the version and birthday back even when a wait above fails.
            school.put("version", "1.0");
            student.put("Birthday", birthday);
        }
    }
}
