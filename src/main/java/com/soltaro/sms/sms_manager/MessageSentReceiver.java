/*
 * Handles the sent result for a queued SMS. On RESULT_OK it deletes the row, and on any other code
 * it sets SyncFlag 4, so the SyncFlag 0 query never picks the row again. Every branch schedules
 * the restart alarm, which keeps the queue moving.
 */
package com.soltaro.sms.sms_manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

import com.soltaro.sms.app_global.AppGlobal;

public class MessageSentReceiver extends BroadcastReceiver {

    AppGlobal objAppGlobal = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        objAppGlobal = (AppGlobal) context.getApplicationContext();
        // If the extra is missing, the ID falls back to 0, and the queries below then target row
        // 0.
        int record_id = intent.getIntExtra("RecordID", 0);

        // This is the code the platform set when it fired the sent PendingIntent.
        int resultCode = getResultCode();
        switch (resultCode) {
            // Deleting on success means the row cannot be selected and sent again.
            case Activity.RESULT_OK:
                objAppGlobal.ExecuteQuery(context, "DELETE FROM SMS_SENDQUEUE WHERE ID =" + record_id + ";");
                Log.d("SMS_TESTING", "Message Sent Successfully !!: " + record_id);
                ScheduleMessageRestart(context);
                break;

            // Unlisted result codes are errors too: the row is flagged, not deleted.
            default:
                objAppGlobal.ExecuteQuery(context, "UPDATE SMS_SENDQUEUE SET SyncFlag = 4 WHERE ID =" + record_id + ";");
                Log.d("SMS_TESTING", "Default: " + record_id);
                ScheduleMessageRestart(context);
                break;
            // The four listed errors act just like default and differ only in the log text.
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Log.d("SMS_TESTING", "Generic Failure Error: " + record_id);
                objAppGlobal.ExecuteQuery(context, "UPDATE SMS_SENDQUEUE SET SyncFlag = 4 WHERE ID =" + record_id + ";");
                ScheduleMessageRestart(context);
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Log.d("SMS_TESTING", "Error : No Service Available: " + record_id);
                objAppGlobal.ExecuteQuery(context, "UPDATE SMS_SENDQUEUE SET SyncFlag = 4 WHERE ID =" + record_id + ";");
                ScheduleMessageRestart(context);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Log.d("SMS_TESTING", "Error : Null PDU: " + record_id);
                objAppGlobal.ExecuteQuery(context, "UPDATE SMS_SENDQUEUE SET SyncFlag = 4 WHERE ID =" + record_id + ";");
                ScheduleMessageRestart(context);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Log.d("SMS_TESTING", "Error : Radio is off: " + record_id);
                objAppGlobal.ExecuteQuery(context, "UPDATE SMS_SENDQUEUE SET SyncFlag = 4 WHERE ID =" + record_id + ";");
                ScheduleMessageRestart(context);
                break;
        }
    }

    /**
     * Sets the same alarm as MessageSendUtility.ScheduleMessageRestart: request code 251 and the
     * same target, so cancel then set leaves a single pending restart.
     */
    public void ScheduleMessageRestart(Context context) {
        try {

            Intent alarmIntent = new Intent(context, MessageRestartReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 251, alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // The delay is 1000 * 2 = 2000 ms.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 2), pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
