/*
 * Sticky service that starts queue processing on each start command, after trying to set the Wi-Fi
 * sleep policy to never. When it is destroyed or its task is removed, it broadcasts the
 * "com.soltaro.sms.service.restart" action for whatever listens for it.
 */
package com.soltaro.sms.sms_manager;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

public class SendMessageService extends Service {
    public int counter = 0;
    /**
     * The service is its own Context, and this field is what is passed to MessageSendUtility.
     */
    Context context = this;


    public SendMessageService() {
        super();
        Log.i("HERE", "here service created!");
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        setNeverSleepPolicy();
        MessageSendUtility objSendMessage = new MessageSendUtility(context);
        objSendMessage.CheckForNextAvailableMessageInQueue();
        // START_STICKY asks the system to recreate the service after it is killed. The intent can
        // then be null, which is harmless because it is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
        Intent broadcastIntent = new Intent("com.soltaro.sms.service.restart");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Intent restartService = new Intent("com.soltaro.sms.service.restart");
        sendBroadcast(restartService);
    }

    private void setNeverSleepPolicy() {
        // Writing Settings.System can throw, for example without permission to change system
        // settings. The catch only prints, so onStartCommand still goes on to the queue.
        try {
            final ContentResolver cr = this.getContentResolver();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_NEVER);
            } else {
                Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_NEVER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
