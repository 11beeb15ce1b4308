package com.soltaro.sms;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltaro.sms.user_interface.ActivityLogin;
import com.soltaro.sms.user_interface.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.server.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in school server and drives the app from its launcher activity. */
public abstract class AppTestSupport {

    protected SchoolServer server;
    /** The home screen that the last signIn opened, to pause and resume it as Android does. */
    protected static ActivityController<ActivityMain> home;

    private String dataBefore;

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start();
        dataBefore = server.data.toString();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.SEND_SMS, Manifest.permission.CAMERA);
        // FileProvider keeps its roots across tests, while each test has new storage folders
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // a new app process: no S3 transfer runs
        new com.soltaro.sms.app_global.AppGlobal().SetRunningTask(app(), 0);
        // a phone that can send SMS
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
    }

    /** What a test's app sent the stand-in server is forgotten, so that the next test starts from the seed data. */
    @After
    public void restoreServerData() throws Exception {
        if (dataBefore != null) {
            org.json.JSONObject before = new org.json.JSONObject(dataBefore);
            for (java.util.Iterator<String> keys = before.keys(); keys.hasNext(); ) {
                String key = keys.next();
                server.data.put(key, before.get(key));
            }
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; the server answers on its own threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // the clock moves on too, so delayed posts (the drawer's 200 ms) run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ActivityLogin openLogin() {
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    /** Types the credentials into the sign-in screen and taps Sign in. */
    protected static void typeAndSignIn(ActivityLogin login, String email, String password) {
        ((EditText) login.findViewById(R.id.txt_userEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.txtSignin).performClick();
    }

    /** Signs in from the launcher, as another user if need be, and opens the home screen that the sign-in starts. */
    protected static ActivityMain signIn(String email, String password) {
        ActivityLogin login = openLogin();
        typeAndSignIn(login, email, password);
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing() && String.valueOf(latestDialogMessage()).startsWith("Email is different")) {
            ((android.app.AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Intent next = waitForStarted(login, ActivityMain.class);
        home = Robolectric.buildActivity(ActivityMain.class, next).setup();
        return home.get();
    }

    /** Hands the camera's, gallery's or picker's answer back while the screen is covered, as Android does. */
    protected static void answer(ActivityController<? extends Activity> screen, Intent request, Intent data) {
        screen.pause();
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, data);
        screen.resume();
    }

    /** Waits until the activity starts the given screen and returns the intent that starts it. */
    protected static Intent waitForStarted(Activity activity, Class<?> screen) {
        waitUntil(screen.getSimpleName() + " to start", () -> {
            // starts of other screens (a camera, a picker) are passed over
            Intent intent;
            while ((intent = shadowOf(activity).peekNextStartedActivity()) != null
                    && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(screen.getName()))) {
                shadowOf(activity).getNextStartedActivity();
            }
            return intent != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next start of the given service, past the starts of other services. */
    protected static Intent startedService(Class<?> service) {
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The message of the dialog shown last. */
    protected static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static void assertShown(View view) {
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
