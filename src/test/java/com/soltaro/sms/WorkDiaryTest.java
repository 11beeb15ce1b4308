/*
 * Robolectric tests of the work diary: a class and section are chosen, text, audio, camera and
 * gallery notes are added as rows of SMS_ACTIVITIES, rows are uploaded to the test server, and
 * entries are deleted. openOwnDiary signs in the teacher and builds the add screen from the intent
 * the chooser starts. It keeps that controller in diaryScreen, so answer can later hand camera and
 * gallery results to the same screen. rows reads the diary rows in ascending ID order while the
 * screen's list shows the newest first, so list position 0 is the last element of rows.
 */
package com.soltaro.sms;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.user_interface.ActivityMain;
import com.soltaro.sms.user_interface.ActivityWorkDiary;
import com.soltaro.sms.user_interface.ActivityWorkDiaryAdd;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import static com.soltaro.sms.CaptureUploadTest.photo;
import static com.soltaro.sms.CaptureUploadTest.runUpload;
import static com.soltaro.sms.PeopleTest.openTile;
import static com.soltaro.sms.PeopleTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkDiaryTest extends AppTestSupport {

    /** The teacher's own diary, opened from the home tile. */
    static ActivityWorkDiaryAdd openOwnDiary() {
        ActivityWorkDiary chooser = openTile(signIn("teacher@school.test", "teacher123"), "Work Diary", ActivityWorkDiary.class);
        // For the teacher the chooser starts the add screen at once, with the teacher's own class
        // and section, both ID 1, and with no picking.
        Intent add = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(1, add.getLongExtra("ClassID", 0));
        assertEquals(1, add.getLongExtra("SectionID", 0));
        diaryScreen = Robolectric.buildActivity(ActivityWorkDiaryAdd.class, add).setup();
        return diaryScreen.get();
    }

    /**
     * Static, so it is overwritten by each call to openOwnDiary, and tests read it after that
     * call.
     */
    static ActivityController<ActivityWorkDiaryAdd> diaryScreen;

    static JSONArray rows() {
        // FileType above 2 keeps only diary entries, so a row of type 1, like the capture-tab row
        // inserted below, is not counted.
        JSONArray rows = new AppGlobal().SelectRecordFromDatabse(app(), "SELECT * FROM SMS_ACTIVITIES WHERE FileType > 2 ORDER BY ID");
        return rows;
    }

    static void writeNote(ActivityWorkDiaryAdd diary, String text) {
        diary.findViewById(R.id.btnTextNote).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtxtMessage)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that saves the note, so the row exists
        // before the test moves on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapUpload(ActivityWorkDiaryAdd diary, int position) {
        ListView list = (ListView) diary.findViewById(R.id.listViewCommon);
        // The upload icon's click listener is attached while the adapter builds the row, so a
        // freshly built row view is enough to tap.
        list.getAdapter().getView(position, null, list).findViewById(R.id.img_upload).performClick();
    }

    @Test
    public void anAdministratorChoosesTheClassOfTheDiary() {
        ActivityMain home = signIn("admin@school.test", "admin123");
        ActivityWorkDiary chooser = openTile(home, "Work Diary", ActivityWorkDiary.class);
        chooser.findViewById(R.id.txtClasses).performClick();
        pick(chooser, "Class 2");
        chooser.findViewById(R.id.txtSections).performClick();
        pick(chooser, "A");
        Intent add = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(ActivityWorkDiaryAdd.class.getName(), add.getComponent().getClassName());
        assertEquals(2, add.getLongExtra("ClassID", 0));
        // Section A of Class 2 has ID 3.
        assertEquals(3, add.getLongExtra("SectionID", 0));
    }

    @Test
    public void textNotesArePostedAndAnEmptyOneIsRefused() throws Exception {
        ActivityWorkDiaryAdd diary = openOwnDiary();
        // kept is the server's live array, so its length grows as posts arrive.
        JSONArray kept = server.data.getJSONArray("diary");
        int before = kept.length();
        writeNote(diary, "Chapter 4 exercises for homework.");
        // An empty note still makes a local row, so two rows follow.
        writeNote(diary, "");
        assertEquals(2, rows().length());
        // the list shows the newest first: the empty note, then the text
        tapUpload(diary, 1);
        waitUntil("the posted note", () -> kept.length() == before + 1);
        assertEquals("Chapter 4 exercises for homework.", kept.getJSONObject(before).getString("diary_text"));
        assertEquals(1, kept.getJSONObject(before).getLong("class_id"));
        // A SyncFlag of 5 is what the tests read as uploaded.
        waitUntil("the note marked done", () -> rows().optJSONObject(0).optInt("SyncFlag") == 5);

        tapUpload(diary, 0);
        // Nothing signals that the empty note was refused, so the test waits a fixed second and
        // then checks that the server kept nothing more and the row's flag is still 0.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("the server's answer", () -> System.currentTimeMillis() > end);
        assertEquals(before + 1, kept.length());
        assertEquals(0, rows().optJSONObject(1).optInt("SyncFlag"));
        // The post this test made is taken back out of the server's list.
        kept.remove(before);
    }

    @Test
    public void anAudioNoteIsRecordedThroughCustomAudioRecorder() throws Exception {
        ActivityWorkDiaryAdd diary = openOwnDiary();
        diary.findViewById(R.id.btnAudioNote).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View record = dialog.findViewById(R.id.record_btn);
        long now = SystemClock.uptimeMillis();
        // Pressing record starts a recording whose file AppGlobal.prRecordedAudioFile then names.
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        File recording = AppGlobal.prRecordedAudioFile;
        assertTrue(recording.getName().endsWith(".m4a"));
        // the phone's encoder writes what the microphone hears
        Files.write(recording.toPath(), new byte[2048]);
        // Releasing 3000 ms after the press ends a three-second recording and shows the audio bar.
        record.dispatchTouchEvent(MotionEvent.obtain(now, now + 3000, MotionEvent.ACTION_UP, 5, 5, 0));
        assertShown(dialog.findViewById(R.id.audio_bar_layout));
        // Posting saves one row with the audio type and the recording's path.
        dialog.findViewById(R.id.btn_post_comment).performClick();
        assertEquals(1, rows().length());
        assertEquals(AppGlobal.TYPE_DIARY_AUDIO, rows().optJSONObject(0).optInt("FileType"));
        assertEquals(recording.getPath(), rows().optJSONObject(0).optString("FilePath"));
    }

    @Test
    public void cameraAndGalleryNotesUploadToTheBucketAndPostTheirKeys() throws Exception {
        ActivityWorkDiaryAdd diary = openOwnDiary();
        diary.findViewById(R.id.btnImageNote).performClick();
        Intent camera = shadowOf(diary).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's result carries no data, so the photo is put at the external cache path
        // capturedImage.jpg before the result is answered.
        Files.copy(photo("taken.jpg").toPath(), new File(app().getExternalCacheDir(), "capturedImage.jpg").toPath());
        answer(diaryScreen, camera, null);

        diary.findViewById(R.id.btnGallaryNote).performClick();
        Intent gallery = shadowOf(diary).getNextStartedActivityForResult().intent;
        answer(diaryScreen, gallery, new Intent().setData(Uri.fromFile(photo("board.jpg"))));
        assertEquals(2, rows().length());
        // Row 0 in ID order is the camera photo, added before the gallery one.
        assertEquals(AppGlobal.TYPE_DIARY_IMAGE, rows().optJSONObject(0).optInt("FileType"));

        JSONArray kept = server.data.getJSONArray("diary");
        int before = kept.length();
        // the gallery's photo is the first row of the list
        tapUpload(diary, 0);
        // runUpload runs the queued upload of board.jpg and returns its record, whose SyncFlag of
        // 5 marks it as done.
        HashMap<String, String> uploaded = runUpload("board.jpg");
        assertEquals("5", uploaded.get("SyncFlag"));
        // The object key is made of diary, the teacher's email and the file name; the bucket name
        // is prefixed in the server's store.
        String key = "diary/teacher@school.test/board.jpg";
        assertTrue(server.s3.objects.containsKey("sms-production-new/" + key));
        assertEquals(key, kept.getJSONObject(before).getString("diary_text"));
        assertEquals(AppGlobal.TYPE_DIARY_IMAGE, kept.getJSONObject(before).getInt("diary_type"));
        waitUntil("the upload's message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the upload's message closes the diary with RESULT_OK.
        waitUntil("the diary's result", diary::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(diary).getResultCode());
        kept.remove(before);
    }

    @Test
    public void anotherScreensUploadIsHeardAndADeletedEntryTakesOnlyTheAppsOwnFiles() throws Exception {
        ActivityWorkDiaryAdd diary = openOwnDiary();
        // with no entry yet, an upload of the capture tab finishes
        File tabPhoto = photo("tab.jpg");
        // the thumbnail that the tab writes when it shows the row
        new File(app().getExternalCacheDir(), "tab.png").createNewFile();
        AppGlobal global = new AppGlobal();
        // A capture-tab row of FileType 1 with ID 1 is inserted and queued, so its upload
        // completes while the diary has no entry yet.
        global.ExecuteQuery(app(), "INSERT INTO SMS_ACTIVITIES (ID, FilePath, FileName, FileType, ThumbnailUrl, SyncFlag) VALUES (1, ?, 'tab.jpg', 1, '', 1)", tabPhoto.getPath());
        global.AddToQueue(app(), 1, "tab.jpg", tabPhoto.getPath(), "tab.jpg", "tab.jpg", "", AppGlobal.ACTION_UPLOAD, AppGlobal.TYPE_IMAGES, 1, 1);
        assertEquals("5", runUpload("tab.jpg").get("SyncFlag"));
        waitUntil("the upload's message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The upload's message is dismissed so that later dialogs can be told apart from it.
        ShadowDialog.getLatestDialog().dismiss();

        writeNote(diary, "ok");
        // The public Pictures folder stands for a photo that belongs to the user, not to the app.
        File inGallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "class.jpg");
        inGallery.getParentFile().mkdirs();
        Files.copy(photo("class.jpg").toPath(), inGallery.toPath());
        diary.findViewById(R.id.btnGallaryNote).performClick();
        answer(diaryScreen, shadowOf(diary).getNextStartedActivityForResult().intent, new Intent().setData(Uri.fromFile(inGallery)));
        diary.findViewById(R.id.btnImageNote).performClick();
        Files.copy(photo("taken.jpg").toPath(), new File(app().getExternalCacheDir(), "capturedImage.jpg").toPath());
        answer(diaryScreen, shadowOf(diary).getNextStartedActivityForResult().intent, null);
        // In ID order the third diary row is the camera photo, after the note and the gallery
        // photo.
        File taken = new File(rows().optJSONObject(2).optString("FilePath"));
        assertTrue(taken.exists());

        // The top row, the newest, is deleted three times, each deletion confirmed and its posted
        // work run, and the count drops by one each time.
        for (int left = 3; left > 0; left--) {
            ListView list = (ListView) diary.findViewById(R.id.listViewCommon);
            list.getAdapter().getView(0, null, list).findViewById(R.id.img_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left - 1, rows().length());
        }
        // the camera's photo was the app's own; the gallery's stays the user's
        assertFalse(taken.exists());
        assertTrue(inGallery.exists());
    }
}
