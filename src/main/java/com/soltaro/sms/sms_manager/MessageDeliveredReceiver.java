package com.soltaro.sms.sms_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delivery report broadcast for each sent SMS part; nothing acts on it.
 */
public class MessageDeliveredReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
