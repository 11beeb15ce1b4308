/*
 * Moves files between the device and an S3 bucket one queue row at a time, driven by the
 * SMS_AMAZONQUEUE table. CheckForNextAvailableFileInQueue picks the next row by SyncFlag and
 * copies its columns into instance fields. InitUploadProcess then marks the row running, posts a
 * notification, and starts or resumes a transfer through the shared static TransferUtility. The
 * listener attached in transferObserverListener turns state changes into SyncFlag updates,
 * notification changes and broadcasts, and it calls back into the queue check either directly or
 * after the server call, so one instance chains through the queue. When offline, failed or waiting
 * for network, the work is handed to an alarm that starts AmazonUploadService.
 */
package com.soltaro.sms.amazon_s3;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.BucketAccelerateConfiguration;
import com.amazonaws.services.s3.model.BucketAccelerateStatus;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GetBucketAccelerateConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketAccelerateConfigurationRequest;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.web_services.OnTaskCompleted;
import com.soltaro.sms.web_services.WebServicesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds the current row's data in its fields and reuses them for each next row. The
 * client, keys and TransferUtility are static, so each new instance or InitUploadProcess call
 * replaces what the static UploadPause and UploadCancel act on.
 */
public class AmazonS3TransferUtility {

    AppGlobal objAppGlobal=null;
    Context appContext=null;

    File file = null;
    File thumbnail = null;

    File audioComment=null;
    /**
     * Per-record preferences opened in InitUploadProcess. They hold the transfer id, S3 key, local
     * path, position and record id, so a later run for the same record can resume instead of
     * restarting.
     */
    SharedPreferences settings = null;
    SharedPreferences.Editor editor = null;

    long timestampKey=0;
    String file_path=null,file_name=null,file_title=null;
    /**
     * Row ID of the current queue entry. It is also the notification id and the suffix of the
     * progress and preferences keys, so all of them refer to the same record.
     */
    int record_id=0;
    int FileType=0;
    long classID=0,sectionID=0;

    String originalFileName=null;
    String amazonKey=null;

    /**
     * Copied from the row's AmazonAction column and compared with AppGlobal.ACTION_UPLOAD to
     * choose upload or download, the icons and the broadcast's AMAZONACTION extra.
     */
    int amazonAction=0;
    private List<TransferObserver> observers;
    NotificationManager mNotifyManager;
    Notification.Builder mBuilder;
    /**
     * Static so the static pause and cancel helpers and every instance share one client; the
     * constructor and UploadAudioFiles each replace it.
     */
    public static AmazonS3Client sS3Client = null;
    String notification_title;
    static String accessKey;
    static String secretKey;
    /**
     * The utility the current transfer runs on. It is rebuilt in InitUploadProcess for each row
     * and is used by the static UploadPause and UploadCancel, which do nothing while it is still
     * null.
     */
    public static TransferUtility transferUtility;
    public static TransferObserver transferObserver;
    /**
     * S3 key for the video's thumbnail, derived from the main key by swapping its last three
     * characters for png.
     */
    String thumbnail_key;
    long contentLength;
    String key;
    long filePos;
    /**
     * Last whole-percent progress of the running transfer, shared across instances and reset to 0
     * whenever the queue is checked.
     */
    static int file_progress;
    /**
     * Id of the transfer whose events this instance handles; listener callbacks with another id
     * are ignored. It is read back from the record's preferences after the transfer is started or
     * resumed.
     */
    int uploadId;
    int abortUploadStatus=-1;//-1 = active, 0 = canceled, 2 = paused, 4 = failed, 5 = completed, 6 = waiting for network

    /**
     * Builds the client from keys stored through AppGlobal, using HTTPS, two-minute (120000 ms)
     * socket and connection timeouts, and the US East 1 region.
     */
    public AmazonS3TransferUtility(Context context)
    {
        appContext=context;
        objAppGlobal=(AppGlobal)appContext.getApplicationContext();

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setProtocol(Protocol.HTTPS);
        clientConfiguration.setSocketTimeout(120000);
        clientConfiguration.setConnectionTimeout(120000);

        // The keys are kept in static fields so UploadAudioFiles can build a second client from
        // them later.
        accessKey = objAppGlobal.readString(context, "access_key", "");
        secretKey    = objAppGlobal.readString(context, "secret_key", "");
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey,secretKey);
        sS3Client =new AmazonS3Client(credentials, clientConfiguration);
        sS3Client.setRegion(Region.getRegion(Regions.US_EAST_1));

        // Turns on transfer acceleration for the bucket. The client option set at the end routes
        // requests through the accelerate endpoint, which works only while the bucket has
        // acceleration enabled. Offline these calls fail, and the queue check still runs.
        BucketAccelerateConfiguration config = new BucketAccelerateConfiguration(
                BucketAccelerateStatus.Enabled);
        SetBucketAccelerateConfigurationRequest setBucketAccelerateConfigurationRequest = new SetBucketAccelerateConfigurationRequest("sms-production-new", config);
        try {
            sS3Client.setBucketAccelerateConfiguration(setBucketAccelerateConfigurationRequest);

            sS3Client.getBucketAccelerateConfiguration(new GetBucketAccelerateConfigurationRequest("sms-production-new"))
                    .getStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Acceleration mode is set after the bucket calls and outside the try, so it is on for
        // this client even when those calls failed.
        sS3Client.setS3ClientOptions(S3ClientOptions.builder()
                .setAccelerateModeEnabled(true)
                .build());
    }

    /**
     * Picks one row of the first SyncFlag that has any, in the order 6, 7, 0, 4. Rows with other
     * flags, such as 1 (running) or 2 (paused), are never selected here. With no network nothing
     * starts; the retry alarm is scheduled only when the queue table has at least one row.
     */
    public void CheckForNextAvailableFileInQueue()
    {
        // Clearing the running-task flag first leaves it at 0 when no row is found;
        // InitUploadProcess sets it to 1 once a row is taken.
        file_progress=0;
        objAppGlobal.SetRunningTask(appContext,0);
        if (objAppGlobal.isNetworkAvailableForUpload(appContext))
        {
            // A non-null result is treated as holding at least one row, and get(0) relies on that.
            ArrayList<HashMap<String, String>> waitingRows = objAppGlobal.SelectRecord(appContext, "SELECT * FROM SMS_AMAZONQUEUE WHERE SyncFlag = 6 LIMIT 1;");

            if (waitingRows!=null)
            {
                objAppGlobal.isThreadCanceled=false;
                file_path = waitingRows.get(0).get("FilePath");
                file_name = waitingRows.get(0).get("FileName");
                file_title = waitingRows.get(0).get("FileTitle");
                originalFileName = waitingRows.get(0).get("OriginalFileName");
                amazonKey = waitingRows.get(0).get("AmazonKey");
                // parseInt and parseLong throw NumberFormatException on a null or non-numeric
                // value, so every queued row needs AmazonAction, ID, FileType, ClassID and
                // SectionID set.
                amazonAction = Integer.parseInt(waitingRows.get(0).get("AmazonAction"));
                record_id = Integer.parseInt(waitingRows.get(0).get("ID"));
                FileType = Integer.parseInt(waitingRows.get(0).get("FileType"));
                classID = Long.parseLong(waitingRows.get(0).get("ClassID"));
                sectionID = Long.parseLong(waitingRows.get(0).get("SectionID"));
                InitUploadProcess(amazonAction);
            }
            else
            {
                ArrayList<HashMap<String, String>> resumedRows = objAppGlobal.SelectRecord(appContext, "SELECT * FROM SMS_AMAZONQUEUE WHERE SyncFlag = 7 LIMIT 1;");
                if (resumedRows!=null)
                {
                    objAppGlobal.isThreadCanceled=false;
                    file_name = resumedRows.get(0).get("FileName");
                    file_path = resumedRows.get(0).get("FilePath");
                    file_title = resumedRows.get(0).get("FileTitle");
                    originalFileName = resumedRows.get(0).get("OriginalFileName");
                    amazonKey = resumedRows.get(0).get("AmazonKey");
                    amazonAction = Integer.parseInt(resumedRows.get(0).get("AmazonAction"));
                    record_id = Integer.parseInt(resumedRows.get(0).get("ID"));
                    FileType = Integer.parseInt(resumedRows.get(0).get("FileType"));
                    classID = Long.parseLong(resumedRows.get(0).get("ClassID"));
                    sectionID = Long.parseLong(resumedRows.get(0).get("SectionID"));
                    InitUploadProcess(amazonAction);
                }
                else
                {
                    ArrayList<HashMap<String, String>> newRows = objAppGlobal.SelectRecord(appContext, "SELECT * FROM SMS_AMAZONQUEUE WHERE SyncFlag = 0 LIMIT 1;");
                    if (newRows!=null)
                    {
                        objAppGlobal.isThreadCanceled = false;
                        file_name = newRows.get(0).get("FileName");
                        file_path = newRows.get(0).get("FilePath");
                        file_title = newRows.get(0).get("FileTitle");
                        originalFileName = newRows.get(0).get("OriginalFileName");
                        amazonKey = newRows.get(0).get("AmazonKey");
                        amazonAction = Integer.parseInt(newRows.get(0).get("AmazonAction"));
                        record_id = Integer.parseInt(newRows.get(0).get("ID"));
                        FileType = Integer.parseInt(newRows.get(0).get("FileType"));
                        classID = Long.parseLong(newRows.get(0).get("ClassID"));
                        sectionID = Long.parseLong(newRows.get(0).get("SectionID"));
                        InitUploadProcess(amazonAction);
                    }
                    else
                    {
                        ArrayList<HashMap<String, String>> failedRows = objAppGlobal.SelectRecord(appContext, "SELECT * FROM SMS_AMAZONQUEUE WHERE SyncFlag == 4 LIMIT 1;");

                        if (failedRows!=null)
                        {
                            objAppGlobal.isThreadCanceled=false;
                            file_name = failedRows.get(0).get("FileName");
                            file_path = failedRows.get(0).get("FilePath");
                            file_title = failedRows.get(0).get("FileTitle");
                            originalFileName = failedRows.get(0).get("OriginalFileName");
                            amazonKey = failedRows.get(0).get("AmazonKey");
                            amazonAction = Integer.parseInt(failedRows.get(0).get("AmazonAction"));
                            record_id = Integer.parseInt(failedRows.get(0).get("ID"));
                            FileType = Integer.parseInt(failedRows.get(0).get("FileType"));
                            classID = Long.parseLong(failedRows.get(0).get("ClassID"));
                            sectionID = Long.parseLong(failedRows.get(0).get("SectionID"));
                            InitUploadProcess(amazonAction);
                        }
                        else
                            objAppGlobal.SetRunningTask(appContext, 0);
                    }
                }
            }
        }
        else
        {
            objAppGlobal.SetRunningTask(appContext,0);
            ArrayList<HashMap<String, String>> queuedRows = objAppGlobal.SelectRecord(appContext, "SELECT * FROM SMS_AMAZONQUEUE;");
            if (queuedRows!=null)
            {
                Log.d("ScheduleCheck","ScheduleUploadServiceForNetwork");
                ScheduleUploadServiceForNetwork();
            }
        }

    }

    /**
     * Starts work on the row loaded into the fields, and the order of steps matters.
     * abortUploadStatus goes back to -1 so the listener reacts to the new transfer's states.
     * SyncFlag becomes 1 in both tables so the queue queries skip this row while it runs.
     * fileSetup must run before UploadStart because UploadStart reads file.length(). Every call
     * shown passes amazonAction as action.
     */
    private void InitUploadProcess(final int action){
        abortUploadStatus=-1;
        objAppGlobal.SetRunningTask(appContext,1);
        // Progress updates show the file name from the path (for example "/sdcard/x/clip.mp4"
        // gives "clip.mp4"), while the first notification and the final messages use the row's
        // FileTitle.
        notification_title = new File(file_path).getName();
        // For a new upload, UploadStart turns this title into the S3 path through
        // AppGlobal.getAmazonFilePath. For a download it is replaced by the row's AmazonKey, and
        // on resume by the stored key.
        key = file_title;

        // Mode 0 is Context.MODE_PRIVATE.
        settings = appContext.getSharedPreferences("sibmeUpload"+record_id, 0);
        editor = settings.edit();

        accessKey = objAppGlobal.readString(appContext, "access_key", "");
        secretKey    = objAppGlobal.readString(appContext, "secret_key", "");


        transferUtility = new TransferUtility(sS3Client, appContext);
        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_ACTIVITIES SET SyncFlag=1 WHERE ID ="+record_id+";");
        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_AMAZONQUEUE SET SyncFlag=1 WHERE ID ="+record_id+";");

        mNotifyManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(appContext);

        if (amazonAction== AppGlobal.ACTION_UPLOAD)
            mBuilder.setContentTitle(file_title)
                    .setContentText("Initiating")
                    .setSmallIcon(android.R.drawable.stat_sys_upload);
        else
            mBuilder.setContentTitle(file_title)
                    .setContentText("Initiating")
                    .setSmallIcon(android.R.drawable.stat_sys_download);


        // Posting under record_id lets every later updateNotification and cancel for this record
        // replace or remove this same notification.
        mNotifyManager.notify(record_id, mBuilder.build());

        // Screens receive status 255 with progress 0 when a transfer starts. The listener later
        // sends 1 for progress, then 5, 2, 6, 0 or 4 for completion, pause, waiting, cancel and
        // failure, matching the abortUploadStatus codes.
        sendBrodcastMesage(record_id,file_path,0,255,false,file_title,"");

        fileSetup();
        UploadStart(action);
    }

    /**
     * A non-zero uploadId in the record's preferences means an earlier transfer for this record
     * was started and not cleared, so it is resumed by id. Otherwise a new public-read upload or a
     * download is started, and its id, key and path are saved. Both paths attach the listener and
     * leave uploadId set to the id being watched.
     */
    private void UploadStart(int action)
    {
        if(settings.getInt("uploadId", 0)!=0)
        {
            filePos = settings.getLong("filePos", 0);
            objAppGlobal.writeLong(appContext, "AmazonUploadProgress_"+record_id,filePos);
            contentLength= file.length();
            key = settings.getString("uploadKey", null);
            // Drops exactly the last three characters and appends png, so "video/clip.mp4" gives
            // "video/clip.png". The stored key must be non-null and at least three characters
            // long, or substring throws.
            thumbnail_key = key.substring(0,key.length() - 3)+"png";

            uploadId=settings.getInt("uploadId", 0);
            transferObserver = transferUtility.getTransferById(uploadId);
            // TransferUtility is rebuilt for every row, so the earlier transfer is found by the id
            // kept in the preferences, not by any in-memory observer.
            transferUtility.resume(uploadId);
            transferObserverListener(transferObserver);

        }
        else
        {
            if (action== AppGlobal.ACTION_UPLOAD) {

                key = objAppGlobal.getAmazonFilePath(appContext, key, FileType);
                thumbnail_key = key.substring(0, key.length() - 3) + "png";
                transferObserver = transferUtility.upload(
                        "sms-production-new",
                        key,
                        new File(file_path),
                        CannedAccessControlList.PublicRead
                );
            }
            else
            {
                key = amazonKey;
                transferObserver=transferUtility.download("sms-production-new",key,new File(file_path));
            }

            // commit writes synchronously, so the id and key are on disk before the listener is
            // attached. If the process dies mid-transfer, the next run for this record takes the
            // resume branch.
            editor.putInt("uploadId", transferObserver.getId());
            editor.putString("uploadKey", key);
            editor.putString("fileLoc", file_path);
            editor.putLong("filePos", 0);
            editor.putInt("recordId", record_id);
            editor.commit();

            // Reading filePos, key and uploadId back from the just-committed preferences gives
            // both branches the same source for these fields; filePos is 0 here.
            filePos = settings.getLong("filePos", 0);
            objAppGlobal.writeLong(appContext, "AmazonUploadProgress_"+record_id,filePos);
            contentLength = file.length();

            key = settings.getString("uploadKey", null);
            uploadId = settings.getInt("uploadId", 0);

            transferObserverListener(transferObserver);
        }
    }

    /**
     * Static so a screen can pause by transfer id without holding this instance; the PAUSED state
     * then reaches the listener set on that transfer's observer. It is a no-op while
     * transferUtility is null, before any row has started.
     */
    public static void UploadPause(int uploadId){
        try {
            if (transferUtility != null)
            {
                transferUtility.pause(uploadId);

            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Id 0 is skipped because it is the default read from the preferences when a record has no
     * transfer yet.
     */
    public static void UploadCancel(int uploadId){
        try {
            if (transferUtility != null)
            {
                if(uploadId!=0)
                transferUtility.cancel(uploadId);

            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the callbacks that drive the rest of the row's life. abortUploadStatus starts at
     * -1, and each terminal branch sets it before acting, so a repeated state event for the same
     * run does nothing; WAITING_FOR_NETWORK is also accepted after a pause (2). Each ending branch
     * checks the queue again, schedules the alarm, or, for a finished upload, hands off to
     * AsyncTaskSetVideoAppSuccess.
     */
    public void transferObserverListener(TransferObserver transferObserver)
    {
        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onError(int id, Exception ex) {
                // Errors are only logged; the row's outcome is decided only in onStateChanged.
                ex.printStackTrace();
                Log.e("error","error");
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {

                // Progress that arrives after a pause, cancel, failure or completion is dropped.
                // Otherwise it would redraw the progress notification and rebroadcast progress for
                // a transfer that has already ended. So is that of an earlier transfer (one paused
                // while the next runs): the fields now hold the next one's record.
                if (abortUploadStatus!=-1 || id!=uploadId)
                    return;

                double progress=current;
                double max=total;
                // Whole-percent progress by truncation: 3,500,000 of 10,000,000 bytes gives 35.0
                // and then 35. Doubles keep the division from rounding to 0 as long division
                // would. A total of 0 with current 0 gives NaN, which the int cast turns into 0.
                double result= ((progress/max)*100);
                file_progress= (int)result;

                // During a transfer this preference key holds the percentage, while UploadStart
                // writes the byte position there at the start; it is deleted when the row ends.
                objAppGlobal.writeLong(appContext, "AmazonUploadProgress_"+record_id,file_progress);

                sendBrodcastMesage(record_id,file_path,file_progress,1,false,file_title,"");

                // The two branches differ only in the icon.
                if (amazonAction== AppGlobal.ACTION_UPLOAD)
                {
                    updateNotification(
                            record_id,
                            file_path,
                            100,
                            file_progress,
                            notification_title,
                            String.valueOf(file_progress) + "% complete",
                            android.R.drawable.stat_sys_upload
                    );
                }
                else
                {
                    updateNotification(
                            record_id,
                            file_path,
                            100,
                            file_progress,
                            notification_title,
                            String.valueOf(file_progress) + "% complete",
                            android.R.drawable.stat_sys_download
                    );

                }


            }

            @Override
            public void onStateChanged(int id, TransferState state) {

                // A paused transfer canceled while the next one runs is not the current record;
                // the screen that cancels it clears its row.
                if (id!=uploadId)
                    return;

                if (state==TransferState.COMPLETED)
                {
                    if (abortUploadStatus==-1)
                    {
                        // Set before the server call starts, so a second COMPLETED event for this
                        // transfer is ignored while that call is pending.
                        abortUploadStatus=5;

                        String query="";

                        if (amazonAction== AppGlobal.ACTION_UPLOAD)
                        {


                            // The key comes from the preferences filled by UploadStart, so a
                            // resumed transfer reports the key it was started with.
                            new AsyncTaskSetVideoAppSuccess(appContext,settings.getString("uploadKey", null)).execute();

                            query=
                                            "SELECT ID, VideoFileName, Comment, Time, ForString, CreatedDate, EditedDate, IsAudioComment, Duration, DefaultTags FROM MYVIDEOSCOMMENTS"+
                                            " WHERE IsAudioComment = 6"+
                                            " AND VideoID = "+record_id+
                                            " ORDER BY ID DESC;";
                        }
                        else
                        {
                            long videoDuration = 0;

                            // fileLoc is the local path saved when the download started.
                            File fileExists=new File(settings.getString("fileLoc", null));

                            if (fileExists.exists()) {
                                //read the downloaded video's duration
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(fileExists.getPath());
                                // extractMetadata returns the duration in milliseconds as text, or
                                // null when the file has none, and parseLong throws on null.
                                videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));//in milliseconds
                                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }

                            }

                            Date date = new Date();
                            // Marks the activity done (5) with the current time in epoch
                            // milliseconds and the duration, and clears its thumbnail URL. The
                            // queue row is then deleted so it can never be selected again.
                            objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_ACTIVITIES SET SyncFlag=5, CreatedDate= '"+date.getTime()+"', Duration = '"+String.valueOf(videoDuration)+"', ThumbnailUrl = '' WHERE ID ="+record_id+";");
                            objAppGlobal.ExecuteQuery(appContext, "DELETE FROM SMS_AMAZONQUEUE WHERE ID = "+record_id+";");

                            objAppGlobal.deleteKey(appContext, "AmazonUploadProgress_" + record_id);

                            updateNotification(record_id, file_path, 0, 0, file_title, "Your video has successfully downloaded.", android.R.drawable.ic_dialog_info);
                            sendBrodcastMesage(record_id,file_path,100,5,true,file_title,"Your video has successfully downloaded.");

                            objAppGlobal.SetRunningTask(appContext,0);

                            // Deleting the transfer record and clearing the preferences means a
                            // later row with the same ID starts a fresh transfer instead of
                            // resuming this one.
                            transferUtility.deleteTransferRecord(uploadId);

                            editor.clear();
                            editor.commit();

                            AppGlobal.isForceRefreshOfflineGallery=true;
                            // Calling back into the queue from the callback reuses this instance's
                            // fields for the next row.
                            CheckForNextAvailableFileInQueue();

                        }
                    }

                }
                else if(state==TransferState.PAUSED)
                {
                    if (abortUploadStatus==-1)
                    {
                        // Flag 2 keeps the row out of every queue query. The transfer record and
                        // preferences are kept, so if the row is queued again UploadStart resumes
                        // it from the stored id.
                        abortUploadStatus=2;

                        mNotifyManager.cancel(record_id);
                        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_ACTIVITIES SET SyncFlag=2 WHERE ID ="+record_id+";");
                        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_AMAZONQUEUE SET SyncFlag=2 WHERE ID ="+record_id+";");
                        objAppGlobal.deleteKey(appContext, "AmazonUploadProgress_" + record_id);

                        sendBrodcastMesage(record_id,file_path,0,2,true,file_title,"Video paused successfully.");
                        objAppGlobal.SetRunningTask(appContext,0);

                        // Moving on at once lets other rows run while this one stays paused.
                        CheckForNextAvailableFileInQueue();
                    }

                }
                else if(state==TransferState.WAITING_FOR_NETWORK)
                {
                    // Also accepted after a pause, so a paused transfer the transfer utility moves
                    // to waiting for network becomes flag 6, the first flag the queue picks.
                    if (abortUploadStatus==-1||abortUploadStatus==2)
                    {
                        abortUploadStatus=6;

                        mNotifyManager.cancel(record_id);
                        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_ACTIVITIES SET SyncFlag=6 WHERE ID ="+record_id+";");
                        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_AMAZONQUEUE SET SyncFlag=6 WHERE ID ="+record_id+";");

                        objAppGlobal.deleteKey(appContext, "AmazonUploadProgress_" + record_id);

                        sendBrodcastMesage(record_id,file_path,0,6,true,file_title,"");
                        // The queue is not checked again here; the alarm set next starts
                        // AmazonUploadService in 30 seconds.
                        objAppGlobal.SetRunningTask(appContext,0);
                        AppGlobal.isForceRefreshOfflineGallery=true;
                        ScheduleUploadServiceForNetwork();
                    }
                }
                else if(state==TransferState.CANCELED)
                {
                    if (abortUploadStatus==-1)
                    {
                        abortUploadStatus=0;

                        mNotifyManager.cancel(record_id);
                        // The activity goes back to flag 0 while its queue row is deleted, so a
                        // cancel removes the record from the queue but keeps the activity.
                        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_ACTIVITIES SET SyncFlag=0 WHERE ID ="+record_id+";");
                        objAppGlobal.ExecuteQuery(appContext, "DELETE FROM SMS_AMAZONQUEUE WHERE ID = "+record_id+";");
                        transferUtility.deleteTransferRecord(uploadId);
                        objAppGlobal.deleteKey(appContext, "AmazonUploadProgress_" + record_id);

                        sendBrodcastMesage(record_id,file_path,0,0,true,file_title,"Video canceled successfully.");
                        // Clears the same per-record preferences file, so a later transfer of this
                        // record starts new rather than resuming the canceled id.
                        SharedPreferences settingCancel = appContext.getSharedPreferences("sibmeUpload"+record_id, 0);
                        SharedPreferences.Editor editorCancel = settingCancel.edit();
                        editorCancel.clear();
                        editorCancel.commit();

                        objAppGlobal.SetRunningTask(appContext,0);
                        CheckForNextAvailableFileInQueue();
                    }

                }
                else if(state==TransferState.FAILED)
                {
                    if (abortUploadStatus==-1)
                    {
                        abortUploadStatus=4;

                        // The row keeps SyncFlag 4 and stays queued. The queue query for flag 4
                        // retries it only after every 6, 7 and 0 row, and the queue is taken up
                        // again by the retry alarm, so a lone failed row is not retried at once.
                        AppGlobal.isForceRefreshOfflineGallery=true;
                        failQueueRow();
                    }

                }
                Log.e("statechange",state+"");
            }
        });

    }


    /**
     * Marks the current record failed (SyncFlag 4) in both tables, tells the notification and the
     * screens, and leaves the queue to the retry alarm.
     */
    private void failQueueRow()
    {
        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_ACTIVITIES SET SyncFlag=4 WHERE ID ="+record_id+";");
        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_AMAZONQUEUE SET SyncFlag=4 WHERE ID ="+record_id+";");

        updateNotification(record_id, file_path, 0, 0, file_title, "Error while uploading, Please try again.", android.R.drawable.ic_dialog_info);
        sendBrodcastMesage(record_id,file_path,0,4,true,file_title,"Error while uploading, Please try again.");

        objAppGlobal.SetRunningTask(appContext,0);
        ScheduleUploadServiceForNetwork();
    }

    /**
     * Reuses the builder from InitUploadProcess, so anything not set here keeps its earlier value.
     * setProgress(0, 0, false) removes the progress bar, which is how the completion and failure
     * calls replace the bar with a message.
     */
    private void updateNotification(int id,String filePath,int totalCount,int currentCount,String title,String content,int drawable)
    {
        mBuilder.setProgress(totalCount, currentCount, false);
        mBuilder.setContentTitle(title).setContentText(content).setSmallIcon(drawable);

        mNotifyManager.notify(id, mBuilder.build());
    }


    /**
     * Sends an implicit broadcast that screens match by its action, with status codes as listed at
     * InitUploadProcess. PROCESS is true only for the messages that end a transfer state.
     * AMAZONACTION is left out when amazonAction is neither the upload nor the download constant.
     */
    private void sendBrodcastMesage(int recordId,String fileName,int progress,int status,boolean isProcess,String title,String message)
    {
        Intent local = new Intent();
        local.setAction("com.sibme.broadcast.UPLOAD_ACTION");
        local.putExtra("PROGRESS",progress);
        local.putExtra("RECORDID",recordId);
        local.putExtra("FILETYPE",FileType);
        local.putExtra("FILENAME",fileName);
        local.putExtra("MESSAGE", message);
        local.putExtra("STATUS",status);
        local.putExtra("PROCESS",isProcess);

        if (amazonAction== AppGlobal.ACTION_UPLOAD)
            local.putExtra("AMAZONACTION","UPLOADING");
        else if (amazonAction== AppGlobal.ACTION_DOWNLOAD)
            local.putExtra("AMAZONACTION","DOWNLOADING");

        appContext.sendBroadcast(local);
    }

    /**
     * Builds the File objects for the row. The thumbnail lives in the app's external cache dir and
     * its name swaps the file name's last three characters for png, the same rule used for
     * thumbnail_key.
     */
    private void fileSetup() {
        file = new File(file_path);
        thumbnail = new File(appContext.getExternalCacheDir(), file.getName().substring(0,file.getName().length() - 3)+"png");

        if (file.exists()) {

        }
    }

    /**
     * Builds a JSON array with one object per comment row of the given video, newest first by ID,
     * each shaped for an add_video_comments request. It returns null both when there are no rows
     * and on any exception.
     */
    private JSONArray GetCommentsObject(int id)
    {
        try
        {
            String query="SELECT ID, VideoFileName, Comment, Time, ForString, CreatedDate, EditedDate, IsAudioComment, Duration, DefaultTags FROM MYVIDEOSCOMMENTS"+
                    " WHERE VideoID = "+id+
                    " ORDER BY ID DESC;";

            SQLiteDatabase db = appContext.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);

            Cursor objCursor = db.rawQuery(query, null);

            if (objCursor.getCount()==0)
                return null;

            objCursor.moveToFirst();

            JSONArray jsonObjUpload=new JSONArray();
            JSONObject jsonObject;
            do {
                String videoFileName,Time,ForString,CreatedDate,EditedDate,IsAudioComment="2",DefaultTags,Duration;

                JSONObject objData=new JSONObject();
                jsonObject= new JSONObject();
                videoFileName = objCursor.getString(objCursor.getColumnIndex("VideoFileName"));
                Time = objCursor.getString(objCursor.getColumnIndex("Time"));
                ForString = objCursor.getString(objCursor.getColumnIndex("ForString"));
                CreatedDate = objCursor.getString(objCursor.getColumnIndex("CreatedDate"));
                EditedDate = objCursor.getString(objCursor.getColumnIndex("EditedDate"));
                Duration = objCursor.getString(objCursor.getColumnIndex("Duration"));

                IsAudioComment = objCursor.getString(objCursor.getColumnIndex("IsAudioComment"));

                // A missing or empty IsAudioComment is treated as type 2 so that parseInt gets a
                // number.
                if (IsAudioComment == null || IsAudioComment.compareTo("") == 0)
                    IsAudioComment = "2";
                int isAudioComment = Integer.parseInt(IsAudioComment);

                objData.put("videoFileName",videoFileName);
                objData.put("synchro_time",Time);
                objData.put("for",ForString);
                objData.put("createdDate",CreatedDate);
                objData.put("editedDate",EditedDate);
                objData.put("audio_duration",Duration);
                objData.put("ref_type",IsAudioComment);

                // Type 6 comments hold a local audio path in Comment; the request gets the S3 path
                // made from it instead.
                if (isAudioComment== 6)
                    objData.put("comment",objAppGlobal.getAmazonAudioPath(objCursor.getString(objCursor.getColumnIndex("Comment"))));
                else
                    objData.put("comment",objCursor.getString(objCursor.getColumnIndex("Comment")));

                objData.put("access_level","nested");
                objData.put("type","add_video_comments");
                objData.put("environment_type",3);
                objData.put("support_audio_annotation",1);
                objData.put("get_all_comments",1);

                // replaceAll turns each pair of spaces into one in a single pass, so four spaces
                // become two, not one. A null DefaultTags throws here, and the method then returns
                // null.
                DefaultTags = objCursor.getString(objCursor.getColumnIndex("DefaultTags")).replaceAll("  " ," ");

                objData.put("default_tags",DefaultTags);
                jsonObject.put("Comment",objData);

                jsonObjUpload.put(objData);

            } while (objCursor.moveToNext());

            objCursor.close();

            return jsonObjUpload;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets a one-shot wake-up alarm 30 seconds of elapsed time ahead that starts
     * AmazonUploadService. The fixed request code (255) and the same intent give Android the same
     * PendingIntent each time, so a new set replaces a still-pending alarm instead of adding
     * another.
     */
    public void ScheduleUploadServiceForNetwork()
    {
        Intent intent = new Intent(appContext, AmazonUploadService.class);

        try
        {
            AlarmManager alarm = (AlarmManager) appContext.getSystemService(
                    Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(appContext, 255,
                    intent, 0);
            alarm.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 30000,
                    pendingIntent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Tells the server about a finished upload, then finishes the queue row, or fails it when the
     * server has not recorded the file. Its fields shadow the
     * outer appContext and key, while FileType, classID, sectionID and file_path are read from the
     * outer instance.
     */
    private class AsyncTaskSetVideoAppSuccess extends AsyncTask<String, Void, JSONObject> {

        Context appContext;
        String key;
        AsyncTaskSetVideoAppSuccess(Context context,String key)
        {
            appContext=context;
            this.key=key;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs off the main thread and returns the server's JSON reply, or null on any exception;
         * onPostExecute treats null as failure. The token is built from the stored email and
         * password, which are also written into AppGlobal's static fields.
         */
        @Override
        protected JSONObject doInBackground(String... param) {

            WebServicesManager objWebServicesManager=new WebServicesManager();
            String url="";
            long videoDuration=0;

            try
            {

                Map<String, Object> asyncMap=new LinkedHashMap<>();
                AppGlobal.userEmail = objAppGlobal.readString(appContext, "userEmail", "");
                AppGlobal.password = objAppGlobal.readString(appContext, "password", "");
                asyncMap.put("token",objAppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));

                // Types from TYPE_VIDEO up to but not including TYPE_DIARY_VIDEO go to
                // saveActivity with the S3 key as activity_file. All other types go to
                // saveWorkDiary with the key as diary_text. school_activity is 1 only when classID
                // is 0.
                if (FileType>= AppGlobal.TYPE_VIDEO && FileType <AppGlobal.TYPE_DIARY_VIDEO)
                {
                    asyncMap.put("class_id", classID);
                    asyncMap.put("section_id",sectionID);
                    asyncMap.put("activity_text","");
                    asyncMap.put("school_activity",(classID==0 ? 1 : 0));
                    asyncMap.put("activity_file_type", FileType);
                    asyncMap.put("activity_file", key);
                    url= objAppGlobal.getUrlFromPrefs(appContext)+"saveActivity";

                }else {
                    asyncMap.put("class_id", classID);
                    asyncMap.put("section_id", sectionID);
                    asyncMap.put("activity_text", "");
                    asyncMap.put("diary_type", FileType);
                    asyncMap.put("diary_text", key);
                    url = objAppGlobal.getUrlFromPrefs(appContext) + "saveWorkDiary";
                }


                // Only these four types get a duration, formatted by
                // AppGlobal.getCompleteTimeString from milliseconds; other types send an empty
                // string.
                if(FileType==AppGlobal.TYPE_VIDEO||FileType==AppGlobal.TYPE_AUDEO||FileType==AppGlobal.TYPE_DIARY_VIDEO||FileType==AppGlobal.TYPE_DIARY_AUDIO)
                {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(file_path);
                    videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));//in milliseconds
                    retriever.release();
                    asyncMap.put("duration",AppGlobal.getCompleteTimeString(videoDuration));

                }
                else
                asyncMap.put("duration","");

                // Types below TYPE_DIARY_TEXT send the local file's size in bytes, which is 0 if
                // the file no longer exists; the rest send "0".
                if ( FileType< AppGlobal.TYPE_DIARY_TEXT)
                {
                    File objFileAudeo = new File(file_path);

                    long fileSizeAudeo = 0;

                    if(objFileAudeo.exists())
                        fileSizeAudeo = objFileAudeo.length();

                    asyncMap.put("file_size",""+fileSizeAudeo);
                }
                else
                asyncMap.put("file_size","0");


                return objWebServicesManager.PostRequest(appContext,  asyncMap, url);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            // The transfer record and preferences are cleared before the result is checked. So
            // after a server failure, the row's retry finds uploadId 0 and starts a new upload
            // instead of resuming the completed one.
            transferUtility.deleteTransferRecord(uploadId);
            editor.clear();
            editor.commit();

            // The server has not recorded the file: the row fails as a failed transfer does, and
            // the retry alarm uploads it again.
            if (result == null || !result.optBoolean("success"))
            {
                failQueueRow();
                return;
            }

            //audio file upload
            if (FileType== AppGlobal.TYPE_AUDEO || FileType== AppGlobal.TYPE_DIARY_AUDIO)
            {
                AppGlobal.isForceRefreshOfflineGallery=true;

                Date date = new Date();
                // Finishes the row as a completed download does: flag 5 with the current time,
                // queue row deleted, progress key removed, then the next row.
                objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_ACTIVITIES SET SyncFlag=5, CreatedDate= '"+date.getTime()+"' WHERE ID ="+record_id+";");
                objAppGlobal.ExecuteQuery(appContext, "DELETE FROM SMS_AMAZONQUEUE WHERE ID = "+record_id+";");

                objAppGlobal.deleteKey(appContext, "AmazonUploadProgress_" + record_id);

                updateNotification(record_id, file_path, 0, 0, file_title, "Your image has successfully uploaded.", android.R.drawable.ic_dialog_info);
                sendBrodcastMesage(record_id,file_path,100,5,true,file_title,"Your image has successfully uploaded; you will be notified when it's ready to be viewed!");

                objAppGlobal.SetRunningTask(appContext,0);

                CheckForNextAvailableFileInQueue();
            }
            else//video file upload
            {
                // The callback finishes the row whatever its success flag says, so the thumbnail's
                // outcome does not decide the row's.
                UploadVideoThumbnail(thumbnail_key, thumbnail, new OnTaskCompleted() {

                    public void onTaskCompleted(boolean success, JSONObject json) {
                        AppGlobal.isForceRefreshOfflineGallery=true;

                        Date date = new Date();
                        objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_ACTIVITIES SET SyncFlag=5, CreatedDate= '"+date.getTime()+"' WHERE ID ="+record_id+";");
                        objAppGlobal.ExecuteQuery(appContext, "DELETE FROM SMS_AMAZONQUEUE WHERE ID = "+record_id+";");

                        objAppGlobal.deleteKey(appContext, "AmazonUploadProgress_" + record_id);

                        updateNotification(record_id, file_path, 0, 0, file_title, "Your video has successfully uploaded.", android.R.drawable.ic_dialog_info);
                        sendBrodcastMesage(record_id,file_path,100,5,true,file_title,"Your file has successfully uploaded; you will be notified when it's ready to be viewed!");

                        objAppGlobal.SetRunningTask(appContext,0);

                        CheckForNextAvailableFileInQueue();

                    }
                });
            }
        }
    }

    /**
     * Uploads the thumbnail with public-read access to the given key and calls listener on
     * completion, failure or error, deleting the transfer record each time. It overwrites the
     * outer uploadId with the thumbnail's id, so the main listener's id check now ignores any
     * further events of the finished main transfer.
     */
    private void UploadVideoThumbnail(String key,File file, final OnTaskCompleted listener) {
        {
            TransferObserver transferObserver = transferUtility.upload(
                    "sms-production-new",
                    key,
                    file,
                    CannedAccessControlList.PublicRead
            );

            uploadId=transferObserver.getId();

            transferObserver.setTransferListener(new TransferListener() {

                @Override
                public void onError(int id, Exception ex) {
                    listener.onTaskCompleted(false, null);
                    transferUtility.deleteTransferRecord(uploadId);
                }

                // The thumbnail upload shows no progress.
                @Override
                public void onProgressChanged(int id, long current, long total) {



                }

                @Override
                public void onStateChanged(int id, TransferState state) {

                    if (state == TransferState.COMPLETED) {

                        transferUtility.deleteTransferRecord(uploadId);

                        listener.onTaskCompleted(true, null);


                    }
                    else if (state == TransferState.FAILED) {
                        transferUtility.deleteTransferRecord(uploadId);
                        listener.onTaskCompleted(false, null);
                    }

                }
            });

        }

    }

    private static ArrayList<HashMap<String, String>> arrayListAudios;
    /**
     * Uploads one audio file the way UploadVideoThumbnail does. First it replaces the static
     * client and transferUtility with a new client that uses 60-second timeouts, the stored static
     * keys, and no accelerate option. Later pause and cancel calls then go to this new utility.
     */
    private void UploadAudioFiles(String key,File file, final OnTaskCompleted listener)
    {

            ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setProtocol(Protocol.HTTPS);
        clientConfiguration.setSocketTimeout(60000);
        clientConfiguration.setConnectionTimeout(60000);
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey,secretKey);
        sS3Client =new AmazonS3Client(credentials, clientConfiguration);
        sS3Client.setRegion(Region.getRegion(Regions.US_EAST_1));

        transferUtility = new TransferUtility(sS3Client, appContext);

        TransferObserver transferObserver = transferUtility.upload(
                "sms-production-new",
                key,
                file,
                CannedAccessControlList.PublicRead
        );

        uploadId=transferObserver.getId();
        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onError(int id, Exception ex) {
                listener.onTaskCompleted(false, null);
                transferUtility.deleteTransferRecord(uploadId);
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {



            }

            @Override
            public void onStateChanged(int id, TransferState state) {

                if (state == TransferState.COMPLETED) {

                    transferUtility.deleteTransferRecord(uploadId);

                    listener.onTaskCompleted(true, null);


                }
                else if (state == TransferState.FAILED) {
                    transferUtility.deleteTransferRecord(uploadId);
                    listener.onTaskCompleted(false, null);
                }

            }
        });

    }

    /**
     * Uploads the entries of arrayListAudios one at a time, head first. Each completion,
     * successful or not, removes entry 0 and recurses; once the list is empty, the server is told
     * through AsyncTaskSetVideoAppSuccess. The Comment column is the local file path and, through
     * getAmazonAudioPath, the source of the S3 key. arrayListAudios must be non-null before this
     * runs.
     */
    private void UploadAudioTask()
    {
        if(arrayListAudios.size()>0)
        {

            UploadAudioFiles(objAppGlobal.getAmazonAudioPath(arrayListAudios.get(0).get("Comment")), new File(arrayListAudios.get(0).get("Comment")), new OnTaskCompleted() {

                public void onTaskCompleted(boolean success, JSONObject json) {

                    if(arrayListAudios.size()>0)
                    {
                        arrayListAudios.remove(0);
                        UploadAudioTask();
                    }

                }
            });
        }
        else
        {
            // The key is read from the record's preferences, which must still hold uploadKey at
            // this point.
            new AsyncTaskSetVideoAppSuccess(appContext,settings.getString("uploadKey", null)).execute();
        }
    }



}
