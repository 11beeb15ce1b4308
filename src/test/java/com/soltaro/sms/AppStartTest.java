package com.soltaro.sms;

import android.Manifest;
import android.widget.EditText;

import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.user_interface.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void signInScreenStartsWithItsFields() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppGlobal);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertNotNull((EditText) activity.findViewById(R.id.txt_userEmail));
        assertNotNull((EditText) activity.findViewById(R.id.txt_password));
    }
}
