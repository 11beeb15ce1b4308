package com.soltaro.sms.user_interface;

import android.support.v7.app.AppCompatActivity;

public class ActivityTimeTable extends AppCompatActivity {
}
