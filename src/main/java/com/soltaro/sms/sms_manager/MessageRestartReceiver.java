/*
 * Resumes queue processing when the restart alarm fires: each broadcast builds a fresh
 * MessageSendUtility and has it pick the next pending row.
 */
package com.soltaro.sms.sms_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MessageSendUtility objSendMessage = new MessageSendUtility(context);
        objSendMessage.CheckForNextAvailableMessageInQueue();
    }
}
