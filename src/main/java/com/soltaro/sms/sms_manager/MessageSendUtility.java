/*
 * Works through the SMS_SENDQUEUE table one row at a time. CheckForNextAvailableMessageInQueue
 * reads a single row with SyncFlag 0 and normalises its phone number. It deletes rows whose number
 * fails the prefix and length checks and moves on to the next, and it hands valid rows to
 * InitSendMessageProcess. That method sends the body with sent and delivered intents carrying the
 * row ID, then marks the row SyncFlag 1. The queue moves on when MessageSentReceiver handles the
 * sent result and schedules the restart alarm, which lands in MessageRestartReceiver.
 */
package com.soltaro.sms.sms_manager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.soltaro.sms.app_global.AppGlobal;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageSendUtility {

    /**
     * Hold the current row's number and body between the queue check and the send.
     */
    String PhoneNumber, Message;
    AppGlobal objAppGlobal = null;
    Context appContext;
    /**
     * record_id is the ID of the row in progress. InitSendMessageProcess reads it from this field
     * rather than from a parameter, so it must be set before that call.
     */
    int record_id = 0, overallCounter = 0;
    Notification.Builder mBuilder;
    String notification_title;

    public MessageSendUtility(Context context) {
        appContext = context;
        objAppGlobal = (AppGlobal) context.getApplicationContext();
    }

    public void CheckForNextAvailableMessageInQueue() {
        objAppGlobal.SetMessageTask(appContext, 1);

        // LIMIT 1 takes only one pending row, and rows already flagged 1 or 4 are never selected.
        // A null result ends the method with nothing sent. A non-null result is read with get(0),
        // so it is taken to hold at least one row.
        ArrayList<HashMap<String, String>> recordSet = objAppGlobal.SelectRecord(appContext, "SELECT * FROM SMS_SENDQUEUE WHERE SyncFlag = 0 LIMIT 1;");

        if (recordSet != null) {
            objAppGlobal.isThreadCanceled = false;
            // A non-numeric ID would throw NumberFormatException here.
            record_id = Integer.parseInt(recordSet.get(0).get("ID"));
            PhoneNumber = recordSet.get(0).get("PhoneNumber").trim();
            // Example: " 0300-123 4567 " is trimmed, then loses its spaces and then its hyphens,
            // giving "03001234567", which is 11 characters and passes the check below.
            PhoneNumber = PhoneNumber.replaceAll(" ", "");
            PhoneNumber = PhoneNumber.replaceAll("-", "");

            /*Check for valid phone number*/
            if (PhoneNumber.startsWith("0")) {
                // A local number starting with 0 must be exactly 11 characters. Any other length
                // is deleted, not flagged, and the method recurses, so each bad row in a run adds
                // one stack frame.
                if (PhoneNumber.length() != 11) {
                    objAppGlobal.ExecuteQuery(appContext, "DELETE FROM SMS_SENDQUEUE WHERE ID =" + record_id + ";");
                    CheckForNextAvailableMessageInQueue();
                } else {
                    Message = recordSet.get(0).get("Message");
                    record_id = Integer.parseInt(recordSet.get(0).get("ID"));
                    InitSendMessageProcess(PhoneNumber, Message);
                }
            } else if (PhoneNumber.startsWith("+92")) {
                // The "+92" form must be exactly 13 characters; for example "+923001234567" has
                // the plus, 92 and ten more digits.
                if (PhoneNumber.length() != 13) {
                    objAppGlobal.ExecuteQuery(appContext, "DELETE FROM SMS_SENDQUEUE WHERE ID =" + record_id + ";");
                    CheckForNextAvailableMessageInQueue();
                } else {
                    Message = recordSet.get(0).get("Message");
                    record_id = Integer.parseInt(recordSet.get(0).get("ID"));
                    InitSendMessageProcess(PhoneNumber, Message);
                }
            } else {
                // Any other prefix is deleted, including "92..." without the plus.
                objAppGlobal.ExecuteQuery(appContext, "DELETE FROM SMS_SENDQUEUE WHERE ID =" + record_id + ";");
                CheckForNextAvailableMessageInQueue();
            }
        }
    }

    private void InitSendMessageProcess(String PhoneNumber, String smsBody) {

        SmsManager smsManager = SmsManager.getDefault();
        // Bodies over 125 characters, or that the phone divides into parts (a shorter text in a
        // non-Latin script), go through divideMessage and a multipart send with one sent and one
        // delivered intent per part.
        ArrayList<String> parts = smsManager.divideMessage(smsBody);
        if (smsBody.length() > 125 || parts.size() > 1) {
            ArrayList<PendingIntent> sms_pending_intent = new ArrayList<>();
            ArrayList<PendingIntent> delv_pending_intent = new ArrayList<>();

            for (int i = 0; i < parts.size(); i++) {
                Intent iSentAction = new Intent(appContext, MessageSentReceiver.class);
                iSentAction.putExtra("RecordID", record_id);

                Intent iDelveredAction = new Intent(appContext, MessageDeliveredReceiver.class);
                iDelveredAction.putExtra("RecordID", record_id);

                // All parts use the same request code and an equal intent with flags 0.
                // getBroadcast therefore returns the same PendingIntent for every part, and
                // MessageSentReceiver can be called once per part for the same row ID.
                PendingIntent piSentAction = PendingIntent.getBroadcast(appContext, record_id, iSentAction, 0);
                PendingIntent piDelveredtAction = PendingIntent.getBroadcast(appContext, record_id, iDelveredAction, 0);

                sms_pending_intent.add(piSentAction);
                delv_pending_intent.add(piDelveredtAction);
            }
            // A null service-centre address uses the default.
            smsManager.sendMultipartTextMessage(PhoneNumber, null, parts, sms_pending_intent, delv_pending_intent);

        } else {
            Intent iSentAction = new Intent(appContext, MessageSentReceiver.class);
            iSentAction.putExtra("RecordID", record_id);

            Intent iDelveredAction = new Intent(appContext, MessageDeliveredReceiver.class);
            iDelveredAction.putExtra("RecordID", record_id);

            PendingIntent piSentAction = PendingIntent.getBroadcast(appContext, record_id, iSentAction, 0);
            PendingIntent piDelveredtAction = PendingIntent.getBroadcast(appContext, record_id, iDelveredAction, 0);
            smsManager.sendTextMessage(PhoneNumber, null, smsBody, piSentAction, piDelveredtAction);
        }
        // The row stays as sending (SyncFlag 1) until MessageSentReceiver deletes it on success or
        // flags it 4 on failure.
        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_SENDQUEUE SET SyncFlag = 1 WHERE ID =" + record_id + ";");
    }

    /**
     * Schedules a restart broadcast to MessageRestartReceiver 2000 ms from now with an RTC_WAKEUP
     * alarm. Request code 251 is the one MessageSentReceiver's copy uses, so both share one alarm.
     */
    public void ScheduleMessageRestart() {
        try {

            Intent alarmIntent = new Intent(appContext, MessageRestartReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 251, alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first replaces any pending restart, so repeated calls push the time back
            // rather than stacking alarms.
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 2), pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends each divided part as its own single text to implicit "SMS_SENT" and "SMS_DELIVERED"
     * broadcasts, without using or updating the queue table.
     */
    public void sendMySMS(String phoneNumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(message);
        for (String s : parts)
            smsManager.sendTextMessage(phoneNumber, null, s,
                    PendingIntent.getBroadcast(appContext, 0, new Intent("SMS_SENT"), 0),
                    PendingIntent.getBroadcast(appContext, 0, new Intent("SMS_DELIVERED"), 0));
    }
}
