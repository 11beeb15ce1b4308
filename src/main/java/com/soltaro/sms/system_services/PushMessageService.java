package com.soltaro.sms.system_services;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soltaro.sms.app_global.AppGlobal;

/**
 * Receives the school's push messages and keeps each as an unread row of SMS_NOTIFICATION, which
 * the notifications screen lists.
 */
public class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        ContentValues values = new ContentValues();
        values.put("Title", message.getData().containsKey("title") ? message.getData().get("title") : "SMS");
        values.put("Message", message.getData().get("message"));
        values.put("SyncFlag", 0);
        SQLiteDatabase db = openOrCreateDatabase(AppGlobal.DATABASE_NAME, MODE_PRIVATE, null);
        db.insert("SMS_NOTIFICATION", null, values);
        db.close();
    }
}
