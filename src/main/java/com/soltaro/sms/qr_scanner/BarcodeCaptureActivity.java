package com.soltaro.sms.qr_scanner;

import android.support.v7.app.AppCompatActivity;

public class BarcodeCaptureActivity extends AppCompatActivity {
}
