/*
 * Declares an activity that adds nothing to AppCompatActivity's default behavior.
 */
package com.soltaro.sms.user_interface;

import android.support.v7.app.AppCompatActivity;

public class ActivityCaptureEvents extends AppCompatActivity {
}
