/*
 * Robolectric tests that sign in as different staff, tap a home-screen tile and check the screens
 * for people: the staff contacts list, students filtered by a chosen class and section, the
 * signed-in user's own profile, and the image loader's file cache. The static helpers openTile,
 * pick, row and text are shared with other test classes. openTile finds a tile by its label and
 * builds the screen it starts. pick drives the choice dialog that a screen starts for a result and
 * hands that result back. The tests rely on the test server, the sign-in and wait helpers, and the
 * shared home controller from AppTestSupport.
 */
package com.soltaro.sms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.app_global.ActivityCustomDialog;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.bitmap_utility.ImageLoader;
import com.soltaro.sms.user_interface.ActivityContactsDirectory;
import com.soltaro.sms.user_interface.ActivityMain;
import com.soltaro.sms.user_interface.ActivityStudents;
import com.soltaro.sms.user_interface.ActivityUserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends AppTestSupport {

    /** Taps the home tile with the given label and opens the screen it starts. */
    static <T extends Activity> T openTile(ActivityMain home, String label, Class<T> screen) {
        GridView grid = (GridView) home.findViewById(R.id.gridViewCatagory);
        // Each cell is built fresh from the adapter with no recycled view, so the label is read
        // from the same layout the grid would show, even under Robolectric where no cells are laid
        // out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (((TextView) cell.findViewById(R.id.txtCatTitle)).getText().toString().equals(label)) {
                // The cell's index is passed as both position and row id, and the grid's item
                // listener starts the screen.
                grid.performItemClick(cell, i, i);
                // The Intent that the tap started for the expected screen class is handed to open,
                // which builds that screen from it.
                Intent started = waitForStarted(home, screen);
                // the new screen covers the home screen, as on a phone
                if (AppTestSupport.home.get() == home && home.getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED)) {
                    AppTestSupport.home.pause();
                }
                return open(screen, started);
            }
        }
        // Matching uses equals on the whole title, so a label that differs in case or spacing ends
        // up here.
        throw new AssertionError("no tile " + label);
    }

    /**
     * A new row view is built on each call with no convert view, so it shows the adapter's data at
     * that moment; waits that watch for changed data call it again on every check.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The id must name a TextView in the row; a missing id fails with a NullPointerException and
     * another view type with a ClassCastException.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks the row of ActivityCustomDialog that the screen opened, and hands its result back. */
    static void pick(Activity screen, String name) {
        // peek reads the started request without consuming it, and the get on the next line then
        // consumes that same entry for its request code; two gets would read two different
        // requests.
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        int requestCode = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        ActivityCustomDialog dialog = open(ActivityCustomDialog.class, request);
        ListView list = (ListView) dialog.findViewById(R.id.listViewDialog);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (text(row, R.id.txtObjectName).equals(name)) {
                // The click on the row is what sets the dialog's result, and receiveResult then
                // delivers it to the screen as the system would once the dialog closes.
                row.performClick();
                shadowOf(screen).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
                return;
            }
        }
        throw new AssertionError("no choice " + name);
    }

    /** A downloaded or cached photo, not the bundled default picture. */
    static boolean showsPhoto(ImageView view) {
        // A drawable decoded from a file has no source resource id, so it passes; the bundled
        // default carries the profile_default id and fails.
        return view.getDrawable() instanceof BitmapDrawable && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.profile_default;
    }

    @Test
    public void contactsAreListedByGroupAndOpenTheirProfile() throws Exception {
        ActivityContactsDirectory contacts = openTile(signIn("admin@school.test", "admin123"), "Contacts", ActivityContactsDirectory.class);
        ListView list = (ListView) contacts.findViewById(R.id.listViewCommon);
        // A non-null adapter is taken as the sign that the contacts have loaded.
        waitUntil("the contacts", () -> list.getAdapter() != null);
        // administrator, vice principal, teacher and clerk; students and parents are not staff contacts
        assertEquals(4, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Administrator", text(first, R.id.txtRoleName));
        assertEquals("Amina Khan", text(first, R.id.txtContactName));
        assertEquals("03001110001", text(first, R.id.txtContactPhone));
        // The third contact is the teacher, whose profile should open.
        row(list, 2).performClick();
        ActivityUserProfile profile = open(ActivityUserProfile.class, waitForStarted(contacts, ActivityUserProfile.class));
        assertEquals("Sara Malik", text(profile.getWindow().getDecorView(), R.id.txtUserName));

        // a pull while offline is told and ends; the next pull online reloads the list
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) contacts.findViewById(R.id.swipeRefreshList);
        FeesTest.pullWhileOffline(swipe);
        // Renaming the clerk in the server's data means row 3 can only show the new name after a
        // real reload from the server.
        server.findStaff("clerk@school.test", "clerk123").put("Name", "Omar Farooq Khan");
        FeesTest.pullToRefresh(swipe);
        // Row 3 is rebuilt on every check, so the wait sees the adapter's current data, not a
        // stale view.
        waitUntil("the reloaded contacts", () -> list.getAdapter() != null && text(row(list, 3), R.id.txtContactName).equals("Omar Farooq Khan"));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void studentsOfAChosenSectionOpenWithTheirParents() {
        ActivityStudents students = openTile(signIn("admin@school.test", "admin123"), "Students", ActivityStudents.class);
        // Tapping the class field starts the choice dialog for a result, and pick completes it.
        students.findViewById(R.id.txtClasses).performClick();
        pick(students, "Class 1");
        assertEquals("Class 1", ((TextView) students.findViewById(R.id.txtClasses)).getText().toString());
        students.findViewById(R.id.txtSections).performClick();
        pick(students, "A");
        ListView list = (ListView) students.findViewById(R.id.listViewCommon);
        waitUntil("the students", () -> list.getAdapter() != null);
        // Three students are in section A of Class 1.
        assertEquals(3, list.getAdapter().getCount());
        View zara = row(list, 1);
        assertEquals("Zara Shah", text(zara, R.id.txtStudentName));
        // Row 1 is rebuilt on each check instead of reusing zara, because the photo is set on the
        // row after it has been built.
        waitUntil("the photo", () -> showsPhoto((ImageView) row(list, 1).findViewById(R.id.imgUserImage)));

        zara.performClick();
        ActivityUserProfile profile = open(ActivityUserProfile.class, waitForStarted(students, ActivityUserProfile.class));
        assertEquals("Zara Shah", ((TextView) profile.findViewById(R.id.txtUserName)).getText().toString());
        assertShown(profile.findViewById(R.id.layoutParentsInfo));
        assertEquals("Kamran Shah", ((TextView) profile.findViewById(R.id.txtFatherName)).getText().toString());

        // the class and section chosen here are the filters that the next screen starts with
        assertEquals(1, new AppGlobal().getClassFilters(app()).optInt("ID"));
        assertEquals(1, new AppGlobal().getSectionFilters(app()).optInt("ID"));
    }

    @Test
    public void aSectionWithoutStudentsSaysSo() {
        // The vice principal gets the same class and section choosers as the administrator.
        ActivityStudents students = openTile(signIn("vp@school.test", "vp123"), "Students", ActivityStudents.class);
        students.findViewById(R.id.txtClasses).performClick();
        pick(students, "Class 2");
        students.findViewById(R.id.txtSections).performClick();
        pick(students, "B");
        // swipeRefreshList1 holds the empty-list message; it becomes visible while the list itself
        // is hidden.
        waitUntil("the empty list", () -> students.findViewById(R.id.swipeRefreshList1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, students.findViewById(R.id.swipeRefreshList).getVisibility());
    }

    @Test
    public void teacherSeesOwnClassAndOwnProfile() throws Exception {
        ActivityMain home = signIn("teacher@school.test", "teacher123");
        // No class is picked here; the teacher's own class loads directly and the filter bar stays
        // hidden.
        ActivityStudents students = openTile(home, "Students", ActivityStudents.class);
        ListView list = (ListView) students.findViewById(R.id.listViewCommon);
        waitUntil("the students", () -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, students.findViewById(R.id.layoutFilters).getVisibility());

        // The same home opens the second tile, and openTile skips pausing it because the first
        // tile already did.
        ActivityUserProfile profile = openTile(home, "Settings", ActivityUserProfile.class);
        assertEquals("Sara Malik", ((TextView) profile.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals("teacher@school.test", ((TextView) profile.findViewById(R.id.txtEmail)).getText().toString());
    }

    @Test
    public void aClosedProfileIsFreedAndTheDrawerOfTheOneBelowStillOpensItsItems() throws Exception {
        ActivityMain home = signIn("teacher@school.test", "teacher123");
        ActivityUserProfile first = openTile(home, "Settings", ActivityUserProfile.class);
        Menu drawer = ((NavigationView) first.findViewById(R.id.nav_view)).getMenu();
        // From the first profile's drawer, Settings starts a second profile screen.
        drawer.performIdentifierAction(R.id.nav_settings, 0);
        ActivityController<ActivityUserProfile> second = Robolectric.buildActivity(ActivityUserProfile.class,
                waitForStarted(first, ActivityUserProfile.class)).setup();
        // The second screen is taken through the full teardown before only a weak reference to it
        // is kept.
        second.pause().stop().destroy();
        WeakReference<ActivityUserProfile> closed = new WeakReference<ActivityUserProfile>(second.get());
        // Dropping the controller leaves the weak reference as the only path to the closed screen.
        second = null;
        // The first screen's drawer must still start Students after the screen above it is gone.
        drawer.performIdentifierAction(R.id.nav_students, 0);
        waitForStarted(first, ActivityStudents.class);
        // Up to 20 rounds each advance the main looper's clock by a second, request a collection
        // and sleep briefly; the loop ends early once the screen has been freed.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            // the closed screen's last posts (a scroll bar's fade) run out, as time passes on a phone
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.gc();
            Thread.sleep(50);
        }
        assertNull(closed.get());
    }

    @Test
    public void imagesAreCachedUnderTheirNameAndTheDefaultIsBundled() throws Exception {
        ImageLoader loader = new ImageLoader(app(), true, 0);
        ImageView view = new ImageView(app());
        // Port 8765 on localhost is the test server's address; this file is served there.
        String url = "http://localhost:8765/files/photos/staff2.png";
        loader.DisplayUserImage(app(), url, view, "staff2.png");
        waitUntil("the download", () -> showsPhoto(view));
        // The cache file is named by the last argument, not by the URL, which is how the next step
        // can plant a copy under another name.
        assertTrue(loader.getCacheFile("staff2.png").length() > 0);

        // a cached name is shown without any download: this address serves nothing
        Files.copy(loader.getCacheFile("staff2.png").toPath(), loader.getCacheFile("cached.png").toPath());
        ImageView cached = new ImageView(app());
        loader.DisplayUserImage(app(), "http://localhost:8765/files/none/cached.png", cached, "cached.png");
        // Checked at once without waiting, so the cached file has to be shown during the call
        // itself.
        assertTrue(showsPhoto(cached));

        ImageView fallback = new ImageView(app());
        loader.DisplayUserImage(app(), "profile_default.png", fallback, "profile_default.png");
        // The name profile_default.png yields the bundled resource rather than a download.
        assertEquals(R.drawable.profile_default, shadowOf(fallback.getDrawable()).getCreatedFromResId());
        assertNotNull(new File(app().getExternalCacheDir(), "images"));
    }
}
