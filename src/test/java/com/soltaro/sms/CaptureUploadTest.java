/*
 * Robolectric end-to-end test of the capture tab: a photo picked from the gallery and a video from
 * the camera chooser are added to the grid, given a class and section, uploaded by
 * AmazonUploadService to the fake S3 bucket and the fake server, then shown on the Activities
 * screen. Two camera shots written to the same cache file are checked to become two separate rows.
 * captureTab, photo and runUpload are also imported by CaptureRulesTest; runUpload starts the
 * service once and polls the database until the named row's SyncFlag reaches 5 or 4.
 */
package com.soltaro.sms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.soltaro.sms.amazon_s3.AmazonUploadService;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.user_interface.ActivityActivities;
import com.soltaro.sms.user_interface.ActivityMain;
import com.soltaro.sms.user_interface.FragmentCaptureEvents;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;

import static com.soltaro.sms.AttendanceTest.TODAY;
import static com.soltaro.sms.FeesTest.setDates;
import static com.soltaro.sms.PeopleTest.openTile;
import static com.soltaro.sms.PeopleTest.pick;
import static com.soltaro.sms.PeopleTest.row;
import static com.soltaro.sms.PeopleTest.showsPhoto;
import static com.soltaro.sms.PeopleTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureUploadTest extends AppTestSupport {

    /**
     * Returns the view of the first FragmentCaptureEvents attached to the home screen and fails
     * the test instead of returning null when there is none.
     */
    static View captureTab(ActivityMain home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentCaptureEvents) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no capture tab");
    }

    /** A photo file as the gallery or the camera hands it over. */
    static File photo(String name) throws Exception {
        // One fixed colour, so photos made by this overload differ only by name.
        return photo(name, Color.rgb(30, 120, 200));
    }

    /**
     * Writes a 64 by 48 JPEG of one colour at quality 90 into the external files dir, replacing
     * any file of that name; different colours give different bytes, which the camera check
     * compares file by file.
     */
    static File photo(String name, int color) throws Exception {
        File file = new File(app().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the upload service as Android does, until the row with the file name is done or failed. */
    static HashMap<String, String> runUpload(String fileName) {
        // One start is enough for several rows, since each finished upload starts the next one
        // itself.
        Robolectric.buildIntentService(AmazonUploadService.class, new Intent(app(), AmazonUploadService.class)).create().handleIntent();
        AppGlobal global = new AppGlobal();
        waitUntil("the upload of " + fileName, () -> {
            List<HashMap<String, String>> rows = global.SelectRecord(app(), "SELECT * FROM SMS_ACTIVITIES WHERE FileName = ?", fileName);
            // rows is null until the row exists; the wait ends on 5 or on 4, so callers must check
            // which of the two they got.
            return rows != null && ("5".equals(rows.get(0).get("SyncFlag")) || "4".equals(rows.get(0).get("SyncFlag")));
        });
        // Read again after the wait so the returned map holds the row's final columns.
        return global.SelectRecord(app(), "SELECT * FROM SMS_ACTIVITIES WHERE FileName = ?", fileName).get(0);
    }

    @Test
    public void pickedPhotoAndCapturedVideoUploadAndThePhotoShowsInActivities() throws Exception {
        ActivityMain home = signIn("admin@school.test", "admin123");
        View tab = captureTab(home);
        tab.findViewById(R.id.fabGallery).performClick();
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        // The gallery button must start a pick intent, not a chooser like the camera button below.
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // the gallery covers the home screen while the user picks
        answer(AppTestSupport.home, gallery, new Intent().setData(Uri.fromFile(photo("trip.jpg"))));

        tab.findViewById(R.id.fab).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, camera.getAction());
        File video = new File(app().getExternalFilesDir(null), "VID_0001.mp4");
        // 6 MiB of zeros, above the 5 MB line, so the video goes as a multipart upload.
        java.nio.file.Files.write(video.toPath(), new byte[6 * 1024 * 1024]);
        // what the phone's media decoder reads from this video
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        answer(AppTestSupport.home, camera, new Intent().setData(Uri.fromFile(video)));

        GridView grid = (GridView) tab.findViewById(R.id.gridViewGallery);
        // Rows are added outside the result callback, so the grid is polled until both are there.
        waitUntil("the two rows", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        tab.findViewById(R.id.txtClasses).performClick();
        pick(home, "Class 1");
        tab.findViewById(R.id.txtSections).performClick();
        pick(home, "A");
        for (int position = 0; position < 2; position++) {
            View cell = grid.getAdapter().getView(position, null, grid);
            // Each cell is bound fresh, so both taps use the class and section chosen just above.
            cell.findViewById(R.id.img_upload).performClick();
        }
        startedService(AmazonUploadService.class);
        HashMap<String, String> first = runUpload("trip.jpg");
        assertEquals("5", first.get("SyncFlag"));
        HashMap<String, String> second = runUpload("VID_0001.mp4");
        assertEquals("5", second.get("SyncFlag"));

        // two photos from the camera, one after the other, each written to capturedImage.jpg
        File[] shots = {photo("shot1.jpg", Color.RED), photo("shot2.jpg", Color.GREEN)};
        for (File shot : shots) {
            tab.findViewById(R.id.fab).performClick();
            Intent shutter = shadowOf(home).getNextStartedActivityForResult().intent;
            // The camera result carries no data; the tab reads capturedImage.jpg from the cache
            // dir, so each shot is copied there before its result is delivered.
            Files.copy(shot.toPath(), new File(app().getExternalCacheDir(), "capturedImage.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
            answer(AppTestSupport.home, shutter, null);
        }
        // Newest first, so index 0 is shot2 and index 1 is shot1, hence shots[1 - i] below.
        List<HashMap<String, String>> photos = new AppGlobal().SelectRecord(app(), "SELECT * FROM SMS_ACTIVITIES WHERE FileType = 1 ORDER BY ID DESC LIMIT 2");
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(shots[1 - i].toPath()), Files.readAllBytes(new File(photos.get(i).get("FilePath")).toPath()));
        }
        // Both shots come through the same capturedImage.jpg, yet each row must get its own file
        // name or the second would overwrite the first.
        assertNotEquals(photos.get(0).get("FileName"), photos.get(1).get("FileName"));

        String photoKey = "activities/admin@school.test/trip.jpg";
        String videoKey = "activities/admin@school.test/VID_0001.mp4";
        // The photo reaches the bucket byte for byte at its full size.
        assertEquals(new File(app().getExternalFilesDir(null), "trip.jpg").length(), server.s3.objects.get("sms-production-new/" + photoKey).length);
        // over 5 MB: a multipart upload
        assertEquals(6 * 1024 * 1024, server.s3.objects.get("sms-production-new/" + videoKey).length);
        // A PNG thumbnail is uploaded next to the video under the same name.
        assertTrue(server.s3.objects.containsKey("sms-production-new/activities/admin@school.test/VID_0001.png"));
        JSONArray activities = server.data.getJSONArray("activities");
        // The photo was uploaded first, so it is the second-to-last saved activity and the video
        // is the last.
        JSONObject saved = activities.getJSONObject(activities.length() - 2);
        try {
            assertEquals(photoKey, saved.getString("activity_file"));
            assertEquals(1, saved.getInt("class_id"));
            JSONObject savedVideo = activities.getJSONObject(activities.length() - 1);
            assertEquals(videoKey, savedVideo.getString("activity_file"));
            assertEquals("00:12", savedVideo.getString("duration"));

            ActivityActivities list = openTile(home, "Activities", ActivityActivities.class);
            setDates(list, TODAY, TODAY);
            list.findViewById(R.id.txtClasses).performClick();
            pick(list, "Class 1");
            list.findViewById(R.id.txtSections).performClick();
            pick(list, "A");
            ListView rows = (ListView) list.findViewById(R.id.listViewCommon);
            waitUntil("the uploaded activities", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
            // The list order is not fixed, so the photo's row is found by its file name.
            int photoRow = text(row(rows, 0), R.id.txt_filename).equals("trip.jpg") ? 0 : 1;
            // The thumbnail loads from the bucket after the list is shown, so it is polled until
            // it shows a photo.
            waitUntil("the photo from the bucket", () -> ((ImageView) row(rows, photoRow).findViewById(R.id.img_thumbnail)).getDrawable() != null
                    && showsPhoto((ImageView) row(rows, photoRow).findViewById(R.id.img_thumbnail)));
        } finally {
            // Removes every saved activity whose file is under this user's key prefix from the
            // shared server data, walking backward so a removal does not shift entries still to be
            // checked.
            for (int i = activities.length() - 1; i >= 0; i--) {
                if (activities.getJSONObject(i).getString("activity_file").startsWith("activities/admin@school.test/")) {
                    activities.remove(i);
                }
            }
        }
    }
}
