/*
 * Downloads thumbnails listed in an AppGlobal list of maps. For each entry it fetches the URL,
 * decodes it to a Bitmap, writes a PNG under the entry's file name in the external cache
 * directory, and broadcasts the entry's position and file path. A notification under WS_SERVICE_ID
 * is refreshed after each entry. When the loop ends for any reason, the notification is cancelled
 * and a completion broadcast is sent.
 */
package com.soltaro.sms.system_services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.soltaro.sms.app_global.AppGlobal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class ThumbnailDownloadService extends IntentService {

    Context context;
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    boolean file_found;
    ArrayList<HashMap<String, String>> arrayListThumbs;
    public static final int WS_SERVICE_ID = 0xFFFF;
    /**
     * The list comes from this separately constructed AppGlobal, not from the application
     * context's instance.
     */
    static AppGlobal objGlobalFunctions = new AppGlobal();
    /**
     * img_counter is never reset in onHandleIntent, so a later intent handled by the same instance
     * continues from where the earlier one stopped.
     */
    int result_value = 1, img_counter = 0;

    public ThumbnailDownloadService() {
        super("com.ipalmdev.smart_iptv.ThumbnailDownloadService");
        // This stores a reference to the list at construction, so the loop sees the list as it
        // stands while it runs.
        arrayListThumbs = objGlobalFunctions.arrayListThumbs;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(Intent intent) {
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);
        try {
            while (img_counter < arrayListThumbs.size()) {
                InputStream in = null;

                HashMap<String, String> map = arrayListThumbs.get(img_counter);

                // Each map needs Position, ThumbnailUrl and ImageFileName. A missing or
                // non-numeric Position throws here, and the outer catch ends the whole loop.
                final int position = Integer.parseInt(map.get("Position"));
                final String thumbnail_url = map.get("ThumbnailUrl");
                final String fileName = map.get("ImageFileName");

                file_found = true;

                try {
                    URL url = new URL(Uri.parse(thumbnail_url).toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    in = urlConnection.getInputStream();
                } catch (FileNotFoundException fnfE) {
                    // A missing resource or a malformed URL skips only this entry; the counter
                    // still advances below.
                    file_found = false;
                } catch (MalformedURLException mfUrlE) {
                    file_found = false;
                } catch (UnknownHostException ue_ex) {
                    // An unknown host stops the whole loop and falls through to the completion
                    // broadcast.
                    mNotifyManager.cancel(WS_SERVICE_ID);
                    break;
                }

                // getExternalCacheDir can return null when storage is unavailable. The resulting
                // exception is caught by the outer handler and ends the downloads.
                final String dir_path = getBaseContext().getExternalCacheDir().getAbsolutePath();
                File saveDir = new File(dir_path);
                if (!saveDir.exists()) {
                    saveDir.mkdir();
                }

                if (file_found) {
                    // decodeStream returns null for data that is not an image. In that case the
                    // file is still created empty and its path is still broadcast.
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();

                    File myFile = new File(getExternalCacheDir(), fileName);
                    FileOutputStream fos = new FileOutputStream(myFile);
                    if (bmp != null) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }

                    fos.flush();
                    fos.close();

                    Intent i = new Intent();
                    i.setAction("com.ipalmdev.smart_iptv.broadcast.download_thumbnail");
                    i.putExtra("POSITION", position);
                    i.putExtra("IMGPATH", myFile.toString());
                    // DOWNSTATUS false marks a single finished image; the final broadcast sends
                    // true.
                    i.putExtra("DOWNSTATUS", false);
                    sendBroadcast(i);

                }
                // The counter advances whether or not this entry's file was found.
                img_counter++;

                mBuilder.setContentTitle("SMS")
                        .setContentText("Loading Thumbnails")
                        .setSmallIcon(android.R.drawable.stat_sys_download);
                mNotifyManager.notify(WS_SERVICE_ID, mBuilder.build());
            }


        } catch (Exception ex) {
            // Any other failure, such as an I/O error, ends the loop with result_value 0.
            result_value = 0;
            mNotifyManager.cancel(WS_SERVICE_ID);
        }

        // This is reached after a normal finish, an unknown-host break or an exception. The final
        // broadcast carries position 0 and an empty path.
        mNotifyManager.cancel(WS_SERVICE_ID);
        Intent i = new Intent();
        i.setAction("com.ipalmdev.smart_iptv.broadcast.download_thumbnail");
        i.putExtra("POSITION", 0);
        i.putExtra("IMGPATH", "");
        i.putExtra("DOWNSTATUS", true);
        sendBroadcast(i);

    }
}
