/*
 * Launches the sign-in screen from the package's launch intent and grants any permissions it
 * requests. When an email is given, it signs in, waits out the home sync and runs each queued
 * IntentService in turn. Finally it renders whichever screen is current to a 480 by 800 PNG.
 */
package com.soltaro.sms;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.soltaro.sms.user_interface.ActivityLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import stub.server.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as README says: the launcher activity under Robolectric against the stand-in
 * server (the one already running on this machine, else one started here). It grants the
 * permissions that the app asks for, signs in when -Dsms.email and -Dsms.password are given, and
 * saves the screen it shows to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestSupport {

    /**
     * Replaces the base setup without calling it. No permissions are granted up front, the
     * FileProvider cache is not cleared and the telephony feature is not set. If starting fails
     * with an IOException, server stays null and dataBefore is never set, so the base teardown
     * restores nothing.
     */
    @Before
    @Override
    public void startServer() throws Exception {
        try {
            server = SchoolServer.start();
        } catch (IOException alreadyRunning) {
            System.out.println("Using the stand-in server that runs on this machine");
        }
    }

    @Test
    public void start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity screen = Robolectric.buildActivity(ActivityLogin.class, launch).setup().get();
        // Only the last permission request is answered. It is granted in the shadow and delivered
        // to the activity as if the user had accepted.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request != null) {
            System.out.println("The app asks for " + Arrays.toString(request.requestedPermissions) + ": granted");
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            // One PERMISSION_GRANTED per requested permission keeps the results array the same
            // length as the permissions, as onRequestPermissionsResult expects.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Without the sms.email property, the saved screen is the sign-in screen itself.
        String email = System.getProperty("sms.email");
        if (email != null) {
            signInAndWait((ActivityLogin) screen, email, System.getProperty("sms.password", ""));
            screen = open(com.soltaro.sms.user_interface.ActivityMain.class,
                    shadowOf(screen).getNextStartedActivity());
            // the home sync runs against the server, then the services it starts run as Android runs them
            long end = System.currentTimeMillis() + 3000;
            // The main looper keeps idling for three seconds of wall-clock time, so the server's
            // replies on other threads are handled.
            waitUntil("the home sync", () -> System.currentTimeMillis() > end);
            // Services started by handleIntent join the same queue and are picked up by this loop.
            // A started service that is not an IntentService is taken off the queue and not run.
            for (Intent service; (service = shadowOf(app()).getNextStartedService()) != null; ) {
                Class<?> type = Class.forName(service.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), service).create().handleIntent();
                }
            }
            // The condition holds at once, so this call only runs one idle of the main looper,
            // handling whatever the services posted.
            waitUntil("the screen", () -> true);
        }
        save(screen, "target/screen.png");
        System.out.println("Screen of " + screen.getClass().getSimpleName() + " saved to target/screen.png");
    }

    /**
     * Peeking leaves the started intent in the queue, so the caller's getNextStartedActivity still
     * finds it.
     */
    private static void signInAndWait(ActivityLogin login, String email, String password) {
        typeAndSignIn(login, email, password);
        waitUntil("the sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
    }

    private static void save(Activity activity, String path) throws IOException {
        // The decor view is measured and laid out at exactly 480 by 800, so it fills a bitmap of
        // the same size when drawn.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
