/*
 * Robolectric tests of the sign-in screen. A good sign-in fills the local class and section tables
 * and stores the user. A wrong password, a blank field and a student account are refused. Signing
 * in as a different user asks first and then clears local data. Remember-me refills the fields,
 * the eye icon toggles password masking, and a long press backs up the database into the app's own
 * external folder.
 */
package com.soltaro.sms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.user_interface.ActivityLogin;
import com.soltaro.sms.user_interface.ActivityMain;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

    @Test
    public void signInStoresClassesAndUserAndOpensHome() throws Exception {
        signIn("admin@school.test", "admin123");
        AppGlobal global = new AppGlobal();
        // The counts come from the test server's data: two classes with four sections between
        // them.
        assertEquals(2, global.SelectRecord(app(), "SELECT * FROM SMS_CLASSES").size());
        assertEquals(4, global.SelectRecord(app(), "SELECT * FROM SMS_SECTIONS").size());
        // The stored user is read back as JSON text from the key userObject, with an empty string
        // as the fallback.
        JSONObject user = new JSONObject(AppGlobal.readString(app(), "userObject", ""));
        assertEquals(AppGlobal.Role_Administrator, user.getInt("role_id"));
        assertEquals("Amina Khan", user.getString("Name"));
        // the push token reached the server inside the sign-in token
        assertTrue(server.findStaff("admin@school.test", "admin123").getString("push_token").length() > 10);
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        ActivityLogin login = openLogin();
        typeAndSignIn(login, "admin@school.test", "wrong");
        // The refusal comes back from the server, so the test waits for the toast; the blank
        // password on the next step is refused at once without any wait.
        waitUntil("the refusal", () -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        typeAndSignIn(login, "admin@school.test", "");
        assertEquals("Fields can't left blank.", ShadowToast.getTextOfLatestToast());
        // No started activity means the home screen was never opened.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void studentAccountIsTold() {
        ActivityLogin login = openLogin();
        typeAndSignIn(login, "student@school.test", "student123");
        // The message is checked for null first because no dialog may be showing yet while the
        // wait polls.
        waitUntil("the dialog", () -> latestDialogMessage() != null && latestDialogMessage().startsWith("Login not supported"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anotherUserIsAskedThenLocalDataIsWiped() {
        signIn("admin@school.test", "admin123");
        AppGlobal global = new AppGlobal();
        // The local attendance row lets the test see whether local data is wiped.
        global.ExecuteQuery(app(), "INSERT INTO SMS_LOCAL_ATTENDANCE (StudentID, Status) VALUES (101, 'Present')");
        ActivityLogin login = openLogin();
        typeAndSignIn(login, "teacher@school.test", "teacher123");
        Dialog warning = ShadowDialog.getLatestDialog();
        // The warning shows as soon as the different email is submitted, before any reply from the
        // server.
        assertTrue(latestDialogMessage().startsWith("Email is different"));
        ((android.app.AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(login, ActivityMain.class);
        // An empty result comes back as null from SelectRecord, as asserted here.
        assertNull(global.SelectRecord(app(), "SELECT * FROM SMS_LOCAL_ATTENDANCE"));
        assertEquals("teacher@school.test", AppGlobal.readString(app(), "userEmail", ""));
    }

    @Test
    public void rememberMeFillsTheFieldsAndTheEyeShowsThePassword() {
        ActivityLogin login = openLogin();
        ((CheckBox) login.findViewById(R.id.chkRemember)).setChecked(true);
        typeAndSignIn(login, "admin@school.test", "admin123");
        waitForStarted(login, ActivityMain.class);

        // A fresh login screen should read the remembered email and password back into its fields.
        ActivityLogin again = openLogin();
        EditText password = (EditText) again.findViewById(R.id.txt_password);
        assertEquals("admin@school.test", ((EditText) again.findViewById(R.id.txt_userEmail)).getText().toString());
        assertEquals("admin123", password.getText().toString());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        again.findViewById(R.id.imageEye).performClick();
        // A null transformation method shows the password as plain text; the second tap masks it
        // again.
        assertNull(password.getTransformationMethod());
        again.findViewById(R.id.imageEye).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void longPressOnSignInBacksUpTheDatabaseIntoTheAppsOwnFolder() {
        ActivityLogin login = openLogin();
        File backup = new File(app().getExternalFilesDir(null), "dbSchoolSystem.db");
        // A directory made at the backup's path makes the copy fail, which gives the failure
        // toast.
        assertTrue(backup.mkdirs());
        // a copy that fails is told as a failure
        login.findViewById(R.id.txtSignin).performLongClick();
        waitUntil("the failed backup", () -> "Backup failed".equals(ShadowToast.getTextOfLatestToast()));
        // Once the empty directory is deleted, the second long press can write the file.
        assertTrue(backup.delete());
        login.findViewById(R.id.txtSignin).performLongClick();
        waitUntil("the backup", () -> "Backup Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backup.length() > 0);
        // The backup must match the live database file in length.
        assertEquals(app().getDatabasePath("dbSchoolSystem.db").length(), backup.length());
        // not in the storage that all apps share
        assertFalse(new File(Environment.getExternalStorageDirectory(), "dbSchoolSystem.db").exists());
    }
}
