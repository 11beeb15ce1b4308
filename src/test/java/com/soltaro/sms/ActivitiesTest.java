/*
 * Robolectric tests of the Activities screen. The admin test picks a class and a section, checks
 * the rows, and flips the publish switch, which writes to the test server and survives a
 * pull-to-refresh. It then opens an image row through an external viewer and a video row in the
 * app's player. The teacher test reaches the class list through the profile's section, sees no
 * publish switch, and checks that a date range with no entries shows the no-data layout. Helpers
 * from FeesTest and PeopleTest drive the pickers, rows and dates.
 */
package com.soltaro.sms;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.soltaro.sms.user_interface.ActivityActivities;
import com.soltaro.sms.user_interface.ActivityOfflineGalleryDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.soltaro.sms.FeesTest.pullToRefresh;
import static com.soltaro.sms.FeesTest.setDates;
import static com.soltaro.sms.PeopleTest.openTile;
import static com.soltaro.sms.PeopleTest.pick;
import static com.soltaro.sms.PeopleTest.row;
import static com.soltaro.sms.PeopleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest extends AppTestSupport {

    /**
     * Signs in, opens the Activities tile, and sets a range covering all of 2026, so seeded
     * entries with 2026 dates fall inside the filter.
     */
    static ActivityActivities openActivities(String email, String password) {
        ActivityActivities screen = openTile(signIn(email, password), "Activities", ActivityActivities.class);
        setDates(screen, "2026-01-01", "2026-12-31");
        return screen;
    }

    @Test
    public void aClassesActivitiesAreListedPublishedAndOpened() throws Exception {
        ActivityActivities screen = openActivities("admin@school.test", "admin123");
        screen.findViewById(R.id.txtClasses).performClick();
        pick(screen, "Class 1");
        screen.findViewById(R.id.txtSections).performClick();
        pick(screen, "A");
        ListView list = (ListView) screen.findViewById(R.id.listViewCommon);
        waitUntil("the activities", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View science = row(list, 0);
        assertEquals("science.mp4", text(science, R.id.txt_filename));
        assertEquals("2026-12-12", text(science, R.id.txtStringDate));
        assertShown(science.findViewById(R.id.img_playround));

        Switch publish = (Switch) science.findViewById(R.id.switchIsPublish);
        assertFalse(publish.isChecked());
        publish.performClick();
        // The switch on row 0 is checked against entry 1 of the server's activities array, which
        // is the record that tap updates.
        JSONObject activity = server.data.getJSONArray("activities").getJSONObject(1);
        try {
            waitUntil("the publish", () -> activity.optInt("IsPublished") == 1);
            // The refresh reloads from the server, so a checked switch afterwards shows the
            // server's flag rather than the local toggle alone.
            pullToRefresh((android.support.v4.widget.SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshList));
            waitUntil("the reloaded state", () -> ((Switch) row(list, 0).findViewById(R.id.switchIsPublish)).isChecked());
        } finally {
            // The flag is reset even when a wait fails or times out.
            activity.put("IsPublished", 0);
        }

        // Row 1 holds an image, which leaves the app as an ACTION_VIEW intent carrying the file's
        // URL.
        row(list, 1).performClick();
        Intent photo = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, photo.getAction());
        assertEquals("https://sms-production-new.s3.amazonaws.com/activities/seed/sports.png", photo.getDataString());

        row(list, 0).performClick();
        // The video row opens the in-app detail screen; waitForStarted skips any other starts
        // queued before it.
        ActivityOfflineGalleryDetail video = open(ActivityOfflineGalleryDetail.class, waitForStarted(screen, ActivityOfflineGalleryDetail.class));
        VideoView player = (VideoView) video.findViewById(R.id.videoView);
        assertEquals("https://sms-production-new.s3.amazonaws.com/activities/seed/science.mp4", shadowOf(player).getVideoURIString());
        // The list row shows only the date, while the detail screen shows the full date and time.
        assertEquals("2026-12-12 11:00:00", ((TextView) video.findViewById(R.id.txtVideoDate)).getText().toString());
    }

    @Test
    public void teacherSeesOwnClassAndAnEmptyRangeSaysSo() {
        ActivityActivities screen = openActivities("teacher@school.test", "teacher123");
        screen.findViewById(R.id.txtClasses).performClick();
        // the section comes from the teacher's profile
        pick(screen, "Class Activities");
        ListView list = (ListView) screen.findViewById(R.id.listViewCommon);
        waitUntil("the class's activities", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // a teacher does not publish
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.switchIsPublish).getVisibility());

        // No seeded entry falls in 2020, and picking a category again runs a new query with the
        // new dates.
        setDates(screen, "2020-01-01", "2020-12-31");
        screen.findViewById(R.id.txtClasses).performClick();
        pick(screen, "General Activities");
        waitUntil("the empty range", () -> screen.findViewById(R.id.layoutNoData).getVisibility() == View.VISIBLE);
        // When no data comes back, the list is hidden and the no-data layout takes its place.
        assertTrue(list.getVisibility() != View.VISIBLE);
    }
}
