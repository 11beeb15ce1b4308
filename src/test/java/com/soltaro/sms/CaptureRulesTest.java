/*
 * Robolectric tests of the capture tab's upload rules: who may start an upload, the order in which
 * the upload service works through its queue, pausing, resuming and cancelling a transfer, and
 * retrying after an offline or refused upload. Each test signs in and picks a file through
 * tabWithPick, taps buttons on the cell that cell builds, then runs AmazonUploadService by hand.
 * It then checks the SyncFlag column of SMS_ACTIVITIES and SMS_AMAZONQUEUE, the fake server's
 * saved activities and S3 objects, and the upload broadcasts the service sent.
 */
package com.soltaro.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import com.soltaro.sms.amazon_s3.AmazonUploadService;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.user_interface.ActivityMain;
import com.soltaro.sms.user_interface.FragmentCaptureEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import static com.soltaro.sms.CaptureUploadTest.captureTab;
import static com.soltaro.sms.CaptureUploadTest.photo;
import static com.soltaro.sms.CaptureUploadTest.runUpload;
import static com.soltaro.sms.PeopleTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest extends AppTestSupport {

    /**
     * One AppGlobal shared by every helper and test here for database queries, queue entries and
     * preference writes.
     */
    static final AppGlobal global = new AppGlobal();

    /** Signs in and picks the file from the gallery into the capture tab. */
    static View tabWithPick(String email, String password, File file) throws Exception {
        // a new app process: no class chosen on the tab yet
        Field chosen = FragmentCaptureEvents.class.getDeclaredField("selectedClassID");
        chosen.setAccessible(true);
        // The field is static, as the null receiver shows, so a class chosen during an earlier
        // sign-in in the same run would otherwise stay set; the administrator test depends on it
        // being -1 to get the select-a-class message.
        chosen.set(null, -1L);
        ActivityMain home = signIn(email, password);
        View tab = captureTab(home);
        tab.findViewById(R.id.fabGallery).performClick();
        // The pick intent that the gallery tap started is answered with the file's URI, which is
        // what puts the file into the tab's grid before the tab is returned.
        answer(AppTestSupport.home, shadowOf(home).getNextStartedActivityForResult().intent, new Intent().setData(Uri.fromFile(file)));
        return tab;
    }

    /**
     * Asks the adapter to bind position 0 with no recycled view, so the tests work on a freshly
     * bound cell and its listeners rather than on a cell laid out on screen.
     */
    static View cell(View tab, int id) {
        GridView grid = (GridView) tab.findViewById(R.id.gridViewGallery);
        return grid.getAdapter().getView(0, null, grid).findViewById(id);
    }

    /**
     * Presses the positive button of the newest AlertDialog, then idles the main looper so
     * anything the click posted to the main thread has run before the next assertion.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns the SyncFlag as a string; SelectRecord gives null when nothing matches, as the
     * assertNull checks show, so a missing row ends in an exception here rather than a wrong
     * value.
     */
    static String flag(String fileName) {
        return global.SelectRecord(app(), "SELECT SyncFlag FROM SMS_ACTIVITIES WHERE FileName = ?", fileName).get(0).get("SyncFlag");
    }

    static File bigFile(String name) throws Exception {
        File file = new File(app().getExternalFilesDir(null), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Sets the length to 64 MiB without writing any bytes, so the file is large enough for
            // a transfer to be paused partway; the pause test later checks that all 64 * 1024 *
            // 1024 bytes reached the bucket.
            out.setLength(64L * 1024 * 1024);
        }
        // what the phone's media decoder reads from this video
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        return file;
    }

    /**
     * True when any broadcast recorded so far has the upload action and this STATUS. A missing
     * extra reads as 0, and old broadcasts stay recorded until clearBroadcastIntents, which is why
     * the refused-upload test clears them before waiting for a second failure.
     */
    static boolean broadcast(int status) {
        return shadowOf(app()).getBroadcastIntents().stream().anyMatch(sent ->
                "com.sibme.broadcast.UPLOAD_ACTION".equals(sent.getAction()) && sent.getIntExtra("STATUS", 0) == status);
    }

    /** The retry alarm goes off: it starts the upload service. */
    static void retryAlarm() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // taken off the alarms, as once it has gone off
        Intent retry = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Checks that the alarm's pending intent targets the upload service, so an alarm meant for
        // anything else fails here instead of being run.
        assertEquals(AmazonUploadService.class.getName(), retry.getComponent().getClassName());
        // Runs the service on the test thread with the alarm's own intent, as the system would
        // when the alarm fires.
        Robolectric.buildIntentService(AmazonUploadService.class, retry).create().handleIntent();
    }

    /**
     * An administrator without a class gets a warning and no queue entry; a parent's tap does
     * nothing at all.
     */
    @Test
    public void uploadNeedsAClassForAdministratorsAndNothingHappensForParents() throws Exception {
        View tab = tabWithPick("admin@school.test", "admin123", photo("first.jpg"));
        cell(tab, R.id.img_upload).performClick();
        assertEquals("Please select All School or Class to upload.", latestDialogMessage());
        // The warning comes before anything is queued, so SMS_AMAZONQUEUE is still empty.
        assertNull(global.SelectRecord(app(), "SELECT * FROM SMS_AMAZONQUEUE"));

        // after the general entry, a class asks for its section again
        tab.findViewById(R.id.txtClasses).performClick();
        pick(AppTestSupport.home.get(), "General Activities");
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.txtSections).getVisibility());
        tab.findViewById(R.id.txtClasses).performClick();
        pick(AppTestSupport.home.get(), "Class 1");
        assertShown(tab.findViewById(R.id.txtSections));

        // A second sign-in as a parent; tabWithPick resets the chosen class again.
        View parentTab = tabWithPick("parent@school.test", "parent123", photo("second.jpg"));
        cell(parentTab, R.id.img_upload).performClick();
        assertNull(global.SelectRecord(app(), "SELECT * FROM SMS_AMAZONQUEUE"));
        // The parent's row keeps flag 0, the same value a cancelled upload returns to.
        assertEquals("0", flag("second.jpg"));
    }

    /**
     * Four rows with different flags must be uploaded in the order of their flags: 6, 7, 0, then
     * 4.
     */
    @Test
    public void theQueueTakesWaitingThenResumedThenNewThenFailedRows() throws Exception {
        signIn("teacher@school.test", "teacher123");
        // the user has left the app while the queue is worked through
        AppTestSupport.home.pause();
        // Worked through the order array below: queued3 has 6 and goes first, queued2 has 7,
        // queued1 has 0, and queued0 has 4 and goes last.
        int[] flags = {4, 0, 7, 6};
        for (int i = 0; i < flags.length; i++) {
            File file = photo("queued" + i + ".jpg");
            // the thumbnail that the tab writes when it shows the row
            new File(app().getExternalCacheDir(), "queued" + i + ".png").createNewFile();
            // IDs 1 to 4 tie each activity row to the queue row that AddToQueue adds next with the
            // same ID.
            global.ExecuteQuery(app(), "INSERT INTO SMS_ACTIVITIES (ID, FilePath, FileName, FileType, ThumbnailUrl, SyncFlag) VALUES (?, ?, ?, 1, '', ?)",
                    i + 1, file.getPath(), file.getName(), flags[i]);
            global.AddToQueue(app(), i + 1, file.getName(), file.getPath(), file.getName(), file.getName(), "", AppGlobal.ACTION_UPLOAD, AppGlobal.TYPE_IMAGES, 1, 1);
            // Overwrites the flag that AddToQueue set, so each queue row carries the same flag as
            // its activity row.
            global.ExecuteQuery(app(), "UPDATE SMS_AMAZONQUEUE SET SyncFlag = ? WHERE ID = ?", flags[i], i + 1);
        }
        // the service starts once; each finished upload starts the next one itself
        Robolectric.buildIntentService(AmazonUploadService.class, new Intent(app(), AmazonUploadService.class)).create().handleIntent();
        // The queue is empty only after every row has been taken, so the server's saved list is
        // complete by then.
        waitUntil("the queue to empty", () -> global.SelectRecord(app(), "SELECT * FROM SMS_AMAZONQUEUE") == null);
        String[] order = {"queued3.jpg", "queued2.jpg", "queued1.jpg", "queued0.jpg"};
        org.json.JSONArray saved = server.data.getJSONArray("activities");
        for (int i = 0; i < order.length; i++) {
            assertEquals("5", flag(order[i]));
            // saved.length() - order.length + i reads the last four saved entries; with 10 saved,
            // i = 0 reads index 6, which must be queued3.jpg.
            assertEquals("activities/teacher@school.test/" + order[i], saved.getJSONObject(saved.length() - order.length + i).getString("activity_file"));
        }
    }

    @Test
    public void aTransferPausesResumesAndAnOfflineQueueWaitsForTheNetwork() throws Exception {
        File video = bigFile("long.mp4");
        View tab = tabWithPick("teacher@school.test", "teacher123", video);
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be put back after going offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        cell(tab, R.id.img_upload).performClick();
        // offline, S3 cannot be reached either
        shadowOf(manager).setActiveNetworkInfo(null);
        server.s3.unreachable = true;
        // The finally makes the bucket reachable again even if the service throws, so the later
        // steps of this test do not run against an unreachable bucket.
        try {
            Robolectric.buildIntentService(AmazonUploadService.class, startedService(AmazonUploadService.class)).create().handleIntent();
        } finally {
            server.s3.unreachable = false;
        }
        // The offline attempt leaves the queue row at 0 rather than at the failure flag 4.
        assertEquals("0", global.SelectRecord(app(), "SELECT SyncFlag FROM SMS_AMAZONQUEUE").get(0).get("SyncFlag"));

        // back online, the retry alarm starts the service again
        shadowOf(manager).setActiveNetworkInfo(network);
        retryAlarm();
        // the user pauses once the tab shows the transfer's progress
        waitUntil("the progress", () -> broadcast(1));
        cell(tab, R.id.imgPauseUploading).performClick();
        // The pause is polled for, since the transfer finishes outside the tap; the activity row
        // reads 2 once paused.
        waitUntil("the pause", () -> "2".equals(flag("long.mp4")));

        cell(tab, R.id.imgResumeUploading).performClick();
        // Resuming sets the queue row to 7, the flag that the queue-order test shows is taken
        // right after 6.
        assertEquals("7", global.SelectRecord(app(), "SELECT SyncFlag FROM SMS_AMAZONQUEUE").get(0).get("SyncFlag"));
        assertEquals("5", runUpload("long.mp4").get("SyncFlag"));
        // The whole file must arrive after the resume, not only the part sent before the pause.
        assertEquals(64 * 1024 * 1024, server.s3.objects.get("sms-production-new/activities/teacher@school.test/long.mp4").length);
        // Removes the 64 MiB object so it does not stay in the shared fake bucket.
        server.s3.objects.remove("sms-production-new/activities/teacher@school.test/long.mp4");
    }

    /**
     * A queued upload can be cancelled back to flag 0, and the row and its file can then be
     * deleted.
     */
    @Test
    public void aQueuedUploadIsCancelledAndTheRowDeleted() throws Exception {
        File picked = photo("cancelled.jpg");
        View tab = tabWithPick("teacher@school.test", "teacher123", picked);
        cell(tab, R.id.img_upload).performClick();
        // The upload tap sets the row to 1 and adds a queue entry.
        assertEquals("1", flag("cancelled.jpg"));
        cell(tab, R.id.imgCancelUpload).performClick();
        confirm();
        // The confirmed cancel puts the row back to 0 and drops its queue entry.
        assertEquals("0", flag("cancelled.jpg"));
        assertNull(global.SelectRecord(app(), "SELECT * FROM SMS_AMAZONQUEUE"));

        cell(tab, R.id.img_delete).performClick();
        confirm();
        assertNull(global.SelectRecord(app(), "SELECT * FROM SMS_ACTIVITIES"));
        // Deleting removes the picked file from storage as well as the database row.
        assertTrue(!picked.exists());
    }

    /**
     * Two failed attempts, one at the bucket and one at the school's server, leave the row at 4
     * until a third attempt succeeds.
     */
    @Test
    public void anUploadTheBucketOrTheServerRefusesFailsAndIsTriedAgainLaterUntilItGoesThrough() throws Exception {
        View tab = tabWithPick("teacher@school.test", "teacher123", photo("refused.jpg"));
        // With blockPublicAcls set, the fake bucket refuses the upload, so the first attempt
        // fails.
        server.s3.blockPublicAcls = true;
        try {
            cell(tab, R.id.img_upload).performClick();
            Robolectric.buildIntentService(AmazonUploadService.class, startedService(AmazonUploadService.class)).create().handleIntent();
            // the tab hears of the failure
            waitUntil("the failure's broadcast", () -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(sent ->
                    "com.sibme.broadcast.UPLOAD_ACTION".equals(sent.getAction()) && sent.getIntExtra("STATUS", 0) == 4
                            && "Error while uploading, Please try again.".equals(sent.getStringExtra("MESSAGE"))));
        } finally {
            // Reset in finally so the bucket accepts uploads again even if the wait above times
            // out.
            server.s3.blockPublicAcls = false;
        }
        // not at once, while the bucket still refuses, but when the retry alarm goes off
        assertEquals("4", flag("refused.jpg"));
        // Clears the first failure's broadcast so the next wait for STATUS 4 can only be met by
        // the second failure.
        shadowOf(app()).clearBroadcastIntents();
        // The number of saved activities before the retries, used to show that the failed record
        // added nothing.
        int saved = server.data.getJSONArray("activities").length();
        // the file reaches the bucket, but the school's server cannot be reached to record it
        global.writeString(app(), "domainURL", "http://localhost:1/api/");
        try {
            // Port 1 on localhost refuses connections, so the bucket upload succeeds but the
            // record call fails.
            retryAlarm();
            waitUntil("the second failure", () -> broadcast(4));
        } finally {
            // Puts the production domain back even if the wait fails, since the preference
            // outlives this block.
            global.writeString(app(), "domainURL", AppGlobal.productionServer);
        }
        assertTrue(server.s3.objects.containsKey("sms-production-new/activities/teacher@school.test/refused.jpg"));
        // An object in the bucket alone does not count: with no server record the row stays at 4
        // and the server's list is unchanged.
        assertEquals("4", flag("refused.jpg"));
        assertEquals(saved, server.data.getJSONArray("activities").length());
        // The third attempt has both the bucket and the server reachable.
        retryAlarm();
        waitUntil("the upload", () -> "5".equals(flag("refused.jpg")));
        // The new entry sits at index saved, the first position after the old length.
        assertEquals("activities/teacher@school.test/refused.jpg",
                server.data.getJSONArray("activities").getJSONObject(saved).getString("activity_file"));
    }
}
