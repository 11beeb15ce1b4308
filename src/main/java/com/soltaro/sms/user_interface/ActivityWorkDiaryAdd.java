/*
 * Lets the user create work-diary entries (typed text, a picked gallery file, a camera capture, or
 * a press-and-hold audio recording) and stores each one as a row of SMS_ACTIVITIES in the local
 * SQLite database. It lists the rows whose FileType is above 2, newest first, and gives each row
 * upload, pause, resume, cancel and delete controls. Every insert or delete is followed by
 * getWorkDiaryFromLocal, which reloads the shared AppGlobal.jsonArrayWorkDiaryLocal and builds a
 * new CustomAdapter over it. Row actions change SyncFlag both in the in-memory JSON and in the
 * database, add entries to the upload queue and start the upload service. That service's
 * broadcasts reach VideoUploadReceiver, which turns them into progress text and list reloads. The
 * receiver is registered in onResume and unregistered in onPause, and the media player is
 * recreated in onResume because onPause releases it.
 */
package com.soltaro.sms.user_interface;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
import com.soltaro.sms.amazon_s3.AmazonS3TransferUtility;
import com.soltaro.sms.amazon_s3.AmazonUploadService;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.bitmap_utility.UtilsGetImagePath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own navigation-drawer listener. CustomAdapter and VideoUploadReceiver are non-static
 * inner classes, so they read and write this activity's fields (objAppGlobal, customAdapter,
 * listViewCommon) directly, and each instance belongs to one activity instance.
 */
public class ActivityWorkDiaryAdd extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    NavigationView navigationView;
    /**
     * Set in onCreate to the activity itself, not to the application context, which is why it can
     * be handed to AlertDialog.Builder and Dialog throughout; because it is static, it holds the
     * most recently created instance of this screen.
     */
    static Context appContext = null;
    /**
     * A new receiver is built and registered on every onResume and unregistered on every onPause,
     * so at most one registration is live while the screen is in front.
     */
    public VideoUploadReceiver uploadReceiver;
    AppGlobal objAppGlobal = null;
    ListView listViewCommon;
    JSONArray jsonArray;

    private static String timestampString = "";
    /**
     * Operation codes for SetAudioOperation. Only AUDIO_PLAY has its own branch, so AUDIO_STOP and
     * any other value, AUDIO_PAUSE and AUDIO_RESUME included, take the stop-and-release branch.
     */
    private static final int AUDIO_PLAY = 0;
    private static final int AUDIO_PAUSE = 1;
    private static final int AUDIO_RESUME = 2;
    private static final int AUDIO_STOP = 3;

    /**
     * Passed unchanged as the first constructor argument of CustomAudioRecorder in startRecording.
     */
    public static boolean uncompress_flag = false;
    private ProgressDialog progress;
    /**
     * Blink phase of the record circle. amplitudeUpdation flips it on every tick to alternate the
     * white and gray backgrounds, and stopRecording resets it to true with the gray background, so
     * each recording starts from the same phase.
     */
    static boolean isVisible;
    /**
     * Gates both the chronometer tick handler and the amplitudeUpdation loop. startRecording sets
     * it before building the recorder and stopRecording clears it first, which ends the
     * self-reposting loop on its next run.
     */
    static boolean isRecording = false;
    /**
     * Carries both runPlayer (every 1000 ms) and runAmplitude (every 500 ms). Each is cancelled
     * separately with removeCallbacks, so stopping one loop never affects the other.
     */
    Handler progressHandler = new Handler();
    Chronometer myChronometer;
    private View audioDialogView;
    RelativeLayout layout_record_round;
    SeekBar seek_bar_audio;
    private Handler mVideoHandler = new Handler();
    ImageView img_audio_play;
    TextView txt_audio_time;
    /**
     * Static note type chosen by the last button pressed; it is mirrored into the FileType
     * preference that the insert methods read back.
     */
    static int diaryType;
    /**
     * Compared against SCROLL_STATE_IDLE in VideoUploadReceiver. As a static int it starts at 0,
     * the value of that constant, and nothing in this class changes it.
     */
    static int mScrollState;
    private int selectedHuddlePosition;
    /**
     * Last recording length as "mm:ss", written on each chronometer tick. It outlives the dialog,
     * so reopening the dialog with a recorded file still shows the previous time.
     */
    String totalRecordTime = "00:00";
    /**
     * Same length in whole seconds; the post button hands it, cast to int, to AddRecordNote as the
     * row's Duration.
     */
    long recordDuration = 0;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True between a successful AUDIO_PLAY and the next stop. The play button uses it to toggle,
     * and progressUpdation uses it to decide whether to repost itself.
     */
    boolean isPlaying = false;
    MediaPlayer audioPlayer;
    /**
     * Built fresh for each press of the record button and released and nulled in stopRecording, so
     * null means no recorder is open.
     */
    CustomAudioRecorder extAudioRecorder = null;
    CustomAdapter customAdapter;

    /**** Stops and releases the audio recorder ****/
    private Handler handler = new Handler();
    /**
     * Stops and releases the recorder, then removes its own pending posts. A failing stop is only
     * printed, so release still runs; extAudioRecorder must be non-null when this fires.
     */
    private Runnable timer = new Runnable()
    {
        public void run()
        {
            try {
                extAudioRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            extAudioRecorder.release();
            extAudioRecorder = null;
            handler.removeCallbacks(timer);
        }
    };

    private AudioManager mAudioManager = null;
    /**
     * Wraps progressUpdation in a fixed Runnable so that the same instance can be posted
     * repeatedly and later cancelled by identity with removeCallbacks.
     */
    Runnable runPlayer = new  Runnable() {
        @Override
        public void run() {
            progressUpdation();
        }
    };
    /**
     * Same pattern for amplitudeUpdation; stopRecording removes this exact instance.
     */
    Runnable runAmplitude = new  Runnable() {
        @Override
        public void run() {
            amplitudeUpdation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_diary_add);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appContext = ActivityWorkDiaryAdd.this;
        // objAppGlobal must be set before InitMenuAndDrawer runs, because that method calls
        // updateNavigationDrawer on it.
        objAppGlobal = (AppGlobal)appContext.getApplicationContext();
        InitMenuAndDrawer();

        AppGlobal.isSwipeRefresh = false;

        // Back cancels this dialog but an outside touch does not; startRecording later changes its
        // max value.
        progress = new ProgressDialog(this);
        progress.setMessage("Loading.");
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgress(1);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The Bluetooth adapter and the audio manager are fetched only when
        // AppGlobal.BLUETOOTH_HEADSET is set. startStopBluetooth returns at once otherwise, and
        // when it does run it fetches its own AudioManager.
        if(AppGlobal.BLUETOOTH_HEADSET)
        {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        // Replaced by the player created in onResume, which always follows onCreate in the
        // activity lifecycle.
        audioPlayer = new MediaPlayer();

        listViewCommon = (ListView)findViewById(R.id.listViewCommon);

        ImageView btnTextNote = (ImageView)findViewById(R.id.btnTextNote);
        ImageView btnGallaryNote = (ImageView)findViewById(R.id.btnGallaryNote);
        ImageView btnVideoNote = (ImageView)findViewById(R.id.btnVideoNote);
        ImageView btnImageNote = (ImageView)findViewById(R.id.btnImageNote);
        ImageView btnAudioNote = (ImageView)findViewById(R.id.btnAudioNote);

        // Each note button records its type in diaryType and in the FileType preference before
        // opening its flow. SaveDiaryText and AddRecordNote read that preference back when they
        // insert, so the write has to happen first.
        btnTextNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diaryType = AppGlobal.TYPE_DIARY_TEXT;
                AppGlobal.writeInteger(appContext, "FileType",diaryType);
                TextDialog();
            }
        });

        btnGallaryNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery path writes no FileType preference; onActivityResult chooses the
                // type from the file extension and passes it to AddToDatabase explicitly.
                selectFromStorage();
            }
        });

        btnVideoNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diaryType = AppGlobal.TYPE_DIARY_VIDEO;
                AppGlobal.writeInteger(appContext, "FileType",diaryType);
                // Video capture and image capture share videoCaptureRequest and differ only in the
                // diaryType passed.
                objAppGlobal.videoCaptureRequest(appContext, diaryType);
            }
        });

        btnImageNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diaryType = AppGlobal.TYPE_DIARY_IMAGE;
                AppGlobal.writeInteger(appContext, "FileType",diaryType);
                objAppGlobal.videoCaptureRequest(appContext, diaryType);
            }
        });

        btnAudioNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diaryType = AppGlobal.TYPE_DIARY_AUDIO;
                AppGlobal.writeInteger(appContext, "FileType",diaryType);
                // Opens the recording dialog. The FileType stored on the line above is what
                // AddRecordNote later writes for the recorded file.
                AddAudioRecordDialog();
            }
        });
    }
    @Override
    protected void onResume()
    {
        super.onResume();

        // Registers for the upload broadcast action below. A NullPointerException during
        // registration is swallowed, which leaves the screen without progress updates.
        try {
            uploadReceiver = new VideoUploadReceiver();
            IntentFilter filter = new IntentFilter("com.sibme.broadcast.UPLOAD_ACTION");
            appContext.registerReceiver(uploadReceiver, filter);
        }
        catch (NullPointerException e)
        {

        }

        // onPause released the previous player (the one made in onCreate is released here), so a
        // new one is needed before the recording dialog or SetAudioOperation can use it.
        if (audioPlayer != null)
        {
            audioPlayer.release();
        }
        audioPlayer = new MediaPlayer();

        // Reloading here picks up rows added or changed while the screen was in the background.
        getWorkDiaryFromLocal();
    }

    /**
     * Marks the result as RESULT_OK for the launching activity. VideoUploadReceiver calls it just
     * before finish when a processed broadcast carries status 5 and the action UPLOADING.
     */
    public void setResultBack()
    {
        setResult(RESULT_OK);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // uploadReceiver is assigned in onResume just before registration, so it is null only if
        // construction itself failed.
        if(uploadReceiver!=null)
        {
            appContext.unregisterReceiver(uploadReceiver);
        }

        // Stops the once-per-second seek-bar loop before the player it reads is released.
        progressHandler.removeCallbacks(runPlayer);

        try
        {
            // The player is stopped only if it is playing, then released. An
            // IllegalStateException, for example from isPlaying on a player that
            // SetAudioOperation's stop branch already released, is printed rather than thrown.
            if (audioPlayer != null)
            {
                try
                {
                    if(audioPlayer.isPlaying())
                    {
                        audioPlayer.stop();
                    }
                    audioPlayer.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**** Get Item Position ****/
    public int GetItemPosition(int recordId)
    {
        // Linear scan of the shared list for the first row whose ID matches. A miss or a JSON
        // error returns -1, which no visible row has. With IDs [9, 7, 4] in list order, recordId 7
        // gives 1 and recordId 5 gives -1.
        try
        {
            for(int count=0;count<AppGlobal.jsonArrayWorkDiaryLocal.length();count++)
            {
                if(AppGlobal.jsonArrayWorkDiaryLocal.getJSONObject(count).optInt("ID")==recordId)
                {
                    return  count;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void InitMenuAndDrawer()
    {
        // The title goes through the custom toolbar_title view, and the toolbar's own title is
        // blanked so that it is not drawn a second time.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar.setTitle("");
        tv.setText("Work Diary");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // Turning the drawer indicator off after syncState leaves the up arrow in place of the
        // drawer icon. The listener set below makes that arrow finish the activity instead of
        // opening the drawer.
        toggle.setDrawerIndicatorEnabled(false);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navigationView.setItemIconTintList(null);
        // The item icon tint is cleared first so the icons keep their own colours when AppGlobal
        // fills the drawer.
        objAppGlobal.updateNavigationDrawer(appContext, navigationView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private int dp2px(int dp)
    {
        // Converts dp to pixels with the current display density and truncates the result: 16 dp
        // at density 2.0 gives 32 px, and 10 dp at 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**** On Navigation Item Selected ****/
    @Override
    public boolean onNavigationItemSelected(final MenuItem item)
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer starts closing at once, and the navigation action runs 200 ms later on the
        // main thread, so the close has begun before the next screen is handled.
        drawer.closeDrawer(GravityCompat.START);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                objAppGlobal.onNavigationItemSelect(appContext,item);

            }
        }, 200);

        return true;
    }

    /**
     * View holder stored as each row view's tag, so findViewById runs once per inflated row rather
     * than on every getView.
     */
    class ControlHolder
    {
        ImageView imgNoteType;
        TextView txt_created;
        TextView txtDiaryDate;
        RelativeLayout layoutProgress;
        ProgressBar progress_upload;
        TextView txt_upload_progress;
        RelativeLayout row_layout;
        ImageView img_upload;
        ImageView img_check;
        ImageView img_delete;
        ImageView imgPauseUploading;
        ImageView imgResumeUploading;
        ImageView imgCancelUpload;
    }

    public void getWorkDiaryFromLocal()
    {
        try
        {
            // Only rows whose FileType is above 2 are listed, in descending ID order.
            String sqlSiteConfigQuery = "SELECT  * FROM SMS_ACTIVITIES WHERE FileType > 2 ORDER BY ID DESC;";
            // The result is kept in the shared AppGlobal.jsonArrayWorkDiaryLocal, which
            // GetItemPosition and VideoUploadReceiver also read; a new adapter is built over it on
            // each call.
            AppGlobal.jsonArrayWorkDiaryLocal = objAppGlobal.SelectRecordFromDatabse(appContext,sqlSiteConfigQuery);
            if (AppGlobal.jsonArrayWorkDiaryLocal != null && AppGlobal.jsonArrayWorkDiaryLocal.length() > 0)
            {
                try
                {
                    customAdapter = new CustomAdapter(appContext, AppGlobal.jsonArrayWorkDiaryLocal);
                    listViewCommon.setAdapter(customAdapter);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // With no rows, or a null result, the adapter is removed so the list shows
                // nothing.
                listViewCommon.setAdapter(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a text note. The typed text goes into both FilePath and FileName, size and duration
     * are 0, and SyncFlag 0 gives the row its upload and delete icons. The create statement runs
     * first so the insert works on a fresh database; a RuntimeException from either step is
     * dropped, and then no row is added.
     */
    public void SaveDiaryText(Context context,String Title)
    {
        Date date = new Date();
        SQLiteDatabase db = null;

        try
        {
            db = context.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);
            db.execSQL(AppGlobal.CREATE_QUERY_SMS_ACTIVITIES);

            ContentValues cv = new ContentValues();
            cv.put("FilePath", Title);
            cv.put("FileName", Title);
            cv.put("FileSize", 0);
            // Reads the type stored by the text button. If the preference had never been written,
            // -1 would be stored and the row would fall outside the FileType > 2 list query.
            cv.put("FileType", AppGlobal.readInteger(context,"FileType",-1));
            cv.put("ThumbnailUrl","");
            cv.put("Duration", 0);
            // Milliseconds since the epoch; CustomAdapter parses the value back with
            // Long.parseLong to format the row date.
            cv.put("CreatedDate", date.getTime());
            cv.put("DownloadVideoID", 0);
            cv.put("OriginalFileName", "");
            cv.put("AmazonKey", "");
            cv.put("AmazonAction", "");
            cv.put("IsReferenced", 0);
            cv.put("SyncFlag", 0);

            db.insert("SMS_ACTIVITIES", null, cv);
        }
        catch (RuntimeException e)
        {

        }
        finally
        {
            // The database is closed on every path, including after a swallowed exception.
            if (db != null)
                db.close();
        }
    }

    public void TextDialog()
    {
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_layout_message, null);

        final EditText edtxtMessage = (EditText) convertView.findViewById(R.id.edtxtMessage);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityWorkDiaryAdd.this,R.style.AlertDialogTheme);
        alertDialog.setView(convertView);
        alertDialog.setTitle("Diary Text");
        alertDialog.setMessage("Type here for diary text.");

        alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The list is reloaded right after the insert so the new note appears at the top.
                // An empty message is still saved, as a row with empty text.
                SaveDiaryText(appContext, edtxtMessage.getText().toString());
                getWorkDiaryFromLocal();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });

        // Back and outside touches do not dismiss this dialog, so only Save or Cancel closes it.
        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }

    public void AddAudioRecordDialog()
    {
        try
        {
            // The views found here are stored in activity fields because startRecording,
            // stopRecording, amplitudeUpdation and SetAudioOperation update them; those methods
            // depend on this dialog having been built first.
            audioDialogView = LayoutInflater.from(appContext).inflate(R.layout.dialog_record_note, null);
            final RelativeLayout audio_bar_layout = (RelativeLayout) audioDialogView.findViewById(R.id.audio_bar_layout);
            final TextView record_btn = (TextView) audioDialogView.findViewById(R.id.record_btn);
            TextView btn_cancel_alert = (TextView) audioDialogView.findViewById(R.id.btn_cancel_alert);
            img_audio_play = (ImageView) audioDialogView.findViewById(R.id.img_audio_play);
            layout_record_round = (RelativeLayout) audioDialogView.findViewById(R.id.layout_record_round);
            seek_bar_audio = (SeekBar) audioDialogView.findViewById(R.id.seek_bar_audio);
            txt_audio_time = (TextView) audioDialogView.findViewById(R.id.txt_audio_time);

            final Dialog dialog = new Dialog(appContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(audioDialogView);
            dialog.setCanceledOnTouchOutside(false);

            TextView btn_post_comment = (TextView) audioDialogView.findViewById(R.id.btn_post_comment);

            // The file reference is static, so a recording left from an earlier opening of the
            // dialog shows the playback bar and its last recorded time straight away.
            if(AppGlobal.prRecordedAudioFile!=null)
            {
                audio_bar_layout.setVisibility(View.VISIBLE);
                txt_audio_time.setText(totalRecordTime);
                record_btn.setText("Re-record");
            }
            // Pads to two digits so that minutes and seconds read as "mm:ss".
            final NumberFormat f = new DecimalFormat("00");
            myChronometer = (Chronometer) audioDialogView.findViewById(R.id.chronometer);
            myChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
            {
                @Override
                public void onChronometerTick(Chronometer arg0)
                {
                    if (isRecording)
                    {
                        // Counts whole seconds since the base that startRecording set to the press
                        // time. After 125 s this gives 02:05; minutes are not wrapped into hours,
                        // so 3725 s shows 62:05.
                        long elapsedSeconds = (SystemClock.elapsedRealtime() - arg0.getBase()) / 1000;
                        recordDuration = elapsedSeconds;
                        totalRecordTime = f.format(elapsedSeconds / 60) + ":" + f.format(elapsedSeconds % 60);
                        record_btn.setText(totalRecordTime);
                    }
                }
            });

            btn_post_comment.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A row is added only when a file reference exists and the file is on disk.
                    // The reference is then cleared regardless, so the next recording builds a new
                    // file name instead of overwriting this one.
                    if (AppGlobal.prRecordedAudioFile != null)
                    {
                        if (AppGlobal.prRecordedAudioFile.exists())
                        {
                            // Duration is the last whole-second count from the chronometer. The
                            // empty thumbnail argument has no effect, because AddRecordNote writes
                            // an empty ThumbnailUrl itself.
                            AddRecordNote(appContext,AppGlobal.prRecordedAudioFile.getName(), AppGlobal.prRecordedAudioFile.getAbsolutePath(),(int)recordDuration,"");
                        }
                    }
                    if (AppGlobal.prRecordedAudioFile != null)
                    {
                        AppGlobal.prRecordedAudioFile = null;
                    }

                    getWorkDiaryFromLocal();
                    dialog.dismiss();
                }
            });

            btn_cancel_alert.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only the in-memory reference is cleared; this handler deletes no file, and
                    // the next dialog opens without a playback bar.
                    if (AppGlobal.prRecordedAudioFile != null)
                    {
                        AppGlobal.prRecordedAudioFile = null;
                    }
                    dialog.dismiss();
                }
            });

            record_btn.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Press-and-hold recording. ACTION_DOWN returns true so that the same
                    // gesture's ACTION_UP is delivered here; every other action, ACTION_CANCEL
                    // included, returns false.
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            Log.d("TOUCHEVENT", "Start Recording");
                            // Bluetooth SCO is started before recording so that the headset
                            // microphone path is up. It is stopped only after a successful
                            // stopRecording.
                            startStopBluetooth(true);
                            startRecording();
                            return true;
                        case MotionEvent.ACTION_UP:
                            Log.d("TOUCHEVENT", "Stop Recording");

                            // stopRecording returns true only if the recorder stopped cleanly and
                            // the file exists. Otherwise the dialog keeps its previous state and
                            // Bluetooth SCO is left as it was.
                            if (stopRecording())
                            {
                                audio_bar_layout.setVisibility(View.VISIBLE);
                                txt_audio_time.setText(totalRecordTime);
                                record_btn.setText("Re-record");
                                startStopBluetooth(false);
                            }
                            return true;
                        default:
                            break;
                    }

                    return false;
                }
            });

            img_audio_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Playback toggles on isPlaying. A tap while playing stops and releases the
                    // player, and the next play recovers through the new MediaPlayer that
                    // SetAudioOperation creates in its catch.
                    if(AppGlobal.prRecordedAudioFile!=null)
                    {
                        File audioFile = AppGlobal.prRecordedAudioFile;

                        if(!audioFile.exists())
                        {
                            Toast.makeText(appContext, "Sound file not exist...", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            if (isPlaying)
                            {
                                SetAudioOperation(AUDIO_STOP, audioFile.getAbsolutePath());
                            }
                            else
                            {
                                SetAudioOperation(AUDIO_PLAY, audioFile.getAbsolutePath());
                            }
                        }
                    }
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Dismissing the dialog stops and releases the player and ends the seek-bar
                    // loop; onResume or SetAudioOperation supplies the next player.
                    if (audioPlayer != null)
                    {
                        try
                        {
                            if(audioPlayer.isPlaying())
                            {
                                audioPlayer.stop();
                            }
                            audioPlayer.release();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        progressHandler.removeCallbacks(runPlayer);
                    }
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void selectFromStorage()
    {
        // API 24 and above use ACTION_PICK on the images content URI, and API 23 uses an
        // ACTION_GET_CONTENT chooser limited to images; both first require every permission in the
        // array to be granted. Below API 23 there is no runtime check. The permission request uses
        // code 1, the same number as the pick, but the answers arrive through separate callbacks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            if(!hasPermissionsGranted(SIBME_PERMISSIONS)){
                // When permissions are missing, the picker is not opened here, and
                // onRequestPermissionsResult does not open it either, so the user has to tap the
                // gallery button again after granting.
                requestSibmePermissions();
            }else{
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            }
        }
        else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if(!hasPermissionsGranted(SIBME_PERMISSIONS)){
                requestSibmePermissions();
            }else{
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
            }
        }
        else
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // The camera's photo or video is added as a pick from the gallery is.
        if (requestCode == AppGlobal.CAMERA_CAPTURE && resultCode == RESULT_OK) {
            requestCode = 1;
            returnedIntent = AppGlobal.capturedFile(appContext, returnedIntent);
        }

        // Proceeds only for request 1 with RESULT_OK and a non-null data URI; a cancelled pick
        // comes back as RESULT_CANCELED and is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK && null != returnedIntent && null != returnedIntent.getData()) {
            try
            {
                Uri selectedUri = returnedIntent.getData();
                // The content URI is resolved to a file path. A null path makes toLowerCase throw,
                // which the catch below absorbs without adding a row.
                String filePath = UtilsGetImagePath.getPath(appContext,selectedUri);
                // The extension test is a case-insensitive suffix match without the dot. IMG_1.JPG
                // matches jpg and becomes an image row, while photo.jpeg ends in peg and falls
                // through to the unsupported-file alert.
                if(filePath.toLowerCase().endsWith("jpg") || filePath.toLowerCase().endsWith("png"))
                {
                    // Writes a rotated JPEG copy to compressedImage.jpg in the external cache,
                    // while the row inserted next still records the picked file's own path. If the
                    // image cannot be decoded, the resulting NullPointerException reaches the
                    // catch below and no row is added.
                    saveBitmapAndRoutate(filePath);
                    AddToDatabase(filePath, new File(filePath).getName(),"","", AppGlobal.TYPE_DIARY_IMAGE);
                }
                else if (filePath.toLowerCase().endsWith("mp3") || filePath.toLowerCase().endsWith("m4a"))
                {
                    AddToDatabase(filePath, new File(filePath).getName(),"","", AppGlobal.TYPE_DIARY_AUDIO);
                }
                else if(filePath.toLowerCase().endsWith("mp4"))
                {
                    AddToDatabase(filePath, new File(filePath).getName(),"","", AppGlobal.TYPE_DIARY_VIDEO);
                }
                else
                {
                    showAlert("Error", "Selected file doesn't support.\nSupported file are\nMP4, MP3, M4A, JPG, PNG");
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Generic insert for picked files with an explicit type. FileSize comes from File.length,
     * which is 0 for a missing file, and Duration is stored as the string passed in, which
     * onActivityResult always passes as empty.
     */
    public void AddToDatabase(String FilePath,String fileName,String ThumbnailUrl,String Duration,int FileType)
    {
        Date date = new Date();
        SQLiteDatabase db = null;

        try
        {
            db = appContext.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);
            db.execSQL(AppGlobal.CREATE_QUERY_SMS_ACTIVITIES);

            ContentValues cv = new ContentValues();
            cv.put("FilePath", FilePath);
            cv.put("FileName", fileName);
            cv.put("FileSize", new File(FilePath).length());
            cv.put("FileType", FileType);
            cv.put("ThumbnailUrl",ThumbnailUrl);
            cv.put("Duration", Duration);
            cv.put("CreatedDate", date.getTime());
            cv.put("DownloadVideoID", 0);
            cv.put("OriginalFileName", "");
            cv.put("AmazonKey", "");
            cv.put("AmazonAction", "");
            cv.put("IsReferenced", 0);
            cv.put("SyncFlag", 0);

            db.insert("SMS_ACTIVITIES", null, cv);
        }
        catch (RuntimeException e)
        {

        }
        finally
        {
            if (db != null)
                db.close();
        }
    }

    /**** Progress Updation of media player ****/
    public void progressUpdation()
    {
        // Runs once a second while isPlaying is true. The seek bar's max was set to the duration
        // in milliseconds, so the current position in milliseconds maps onto it directly. Once
        // isPlaying turns false the loop simply stops reposting.
        if(isPlaying)
        {
            int pos = audioPlayer.getCurrentPosition();
            seek_bar_audio.setProgress(pos);
            progressHandler.postDelayed(runPlayer,1000);
        }
    }

    /**** Progress Updation During Recording ****/
    public void amplitudeUpdation()
    {
        // Every 500 ms while recording, logs the recorder's peak amplitude and swaps the record
        // circle between white and gray, so one full blink takes a second. It stops reposting once
        // isRecording is false, and it reads extAudioRecorder, so it must start only after the
        // recorder exists.
        if (isRecording)
        {
            Log.d("Amplitude", String.valueOf(extAudioRecorder.getMaxAmplitude()));
            if(isVisible)
            {
                isVisible = false;
                layout_record_round.setBackgroundResource(R.drawable.xml_record_circle_white);
            }
            else
            {
                isVisible = true;
                layout_record_round.setBackgroundResource(R.drawable.xml_record_circle_gray);
            }
            progressHandler.postDelayed(runAmplitude,500);
        }
    }

    /**** Initialize Audio File ****/
    public File initAudioFile(Context a_context)
    {
        Date date = new Date();
        // Recordings go under an audios folder in the app's external files directory.
        File sysCompositeDirectory = new File(appContext.getExternalFilesDir(null),"/audios");

        // If the folder cannot be created, the shared reference is set to null and null is
        // returned. startRecording then throws on the path lookup and logs it, and no recorder is
        // started.
        if(!sysCompositeDirectory.exists() && !sysCompositeDirectory.mkdirs())
        {
            Toast.makeText(a_context, "Failed to create storage directory:", Toast.LENGTH_SHORT).show();
            AppGlobal.prRecordedAudioFile = null;
        }
        else
        {
            long lngUserID = AppGlobal.readLong(appContext, "userID", 0);
            long companyID = AppGlobal.readLong(appContext, "companyID", 0);

            // The name joins "audio", the company ID, the user ID and the creation millis with
            // underscores and ends in .m4a; company 3 and user 42 give audio3_42_ followed by the
            // millis. Missing IDs default to 0.
            String audioFileName = "audio" + companyID + "_" + lngUserID + "_" + date.getTime() + ".m4a";
            AppGlobal.prRecordedAudioFile = new File(sysCompositeDirectory.getAbsolutePath(), audioFileName);
            objAppGlobal.SetPath(a_context, AppGlobal.prRecordedAudioFile.getAbsolutePath());
        }
        return  AppGlobal.prRecordedAudioFile;
    }

    /**** Start Recording Method ****/
    public void startRecording()
    {
        try {
            File audioFile;
            // An existing reference is reused, so pressing Re-record overwrites the same file
            // rather than creating a new one.
            if (AppGlobal.prRecordedAudioFile == null)
            {
                audioFile = initAudioFile(appContext);
            }
            else
            {
                audioFile = AppGlobal.prRecordedAudioFile;
            }

            // Set before the recorder is built so that the chronometer tick and the amplitude loop
            // started below see it as true.
            isRecording = true;
            progress.setMax(16000);
            // Records mono 16-bit PCM from the microphone at 8000 Hz, with uncompress_flag as the
            // first argument.
            extAudioRecorder = new CustomAudioRecorder(ActivityWorkDiaryAdd.uncompress_flag, MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            extAudioRecorder.setOutputFile(audioFile.getAbsolutePath());
            extAudioRecorder.prepare();
            // Blocks the calling UI thread for 100 ms between prepare and start.
            Thread.sleep(100);
            extAudioRecorder.start();
            // The chronometer base is set to now so the tick handler's elapsed time starts from
            // zero for this recording.
            myChronometer.setBase(SystemClock.elapsedRealtime());
            myChronometer.start();
            amplitudeUpdation();
        }
        catch (Exception e)
        {
            // Any failure is written through WriteLog under the startRecording tag and the user
            // sees no message; the release of the button still calls stopRecording, which reports
            // the missing file.
            StringWriter outError = new StringWriter();
            e.printStackTrace(new PrintWriter(outError));
            objAppGlobal.WriteLog(appContext, "startRecording", outError.toString());
        }
    }

    /**** Stop Recording ****/
    private boolean stopRecording()
    {
        try
        {
            // The amplitude loop is cancelled and isRecording cleared before the recorder is
            // stopped, so no pending tick reads a recorder that is about to be released.
            progressHandler.removeCallbacks(runAmplitude);
            seek_bar_audio.setProgress(0);
            isRecording = false;
            if (null != extAudioRecorder)
            {
                try
                {
                    // If stop throws, the partial file is deleted, the user is told, the recorder
                    // is released and nulled and the chronometer reset, and false tells the touch
                    // handler to leave the dialog unchanged.
                    extAudioRecorder.stop();
                }
                catch (Exception Audioe)
                {
                    if(AppGlobal.prRecordedAudioFile.exists())
                    {
                        AppGlobal.prRecordedAudioFile.delete();
                    }
                    Toast.makeText(appContext, "Problem while saving record note.", Toast.LENGTH_SHORT).show();
                    extAudioRecorder.release();
                    extAudioRecorder = null;

                    myChronometer.stop();
                    myChronometer.setBase(SystemClock.elapsedRealtime());

                    StringWriter outError = new StringWriter();
                    Audioe.printStackTrace(new PrintWriter(outError));
                    objAppGlobal.WriteLog(appContext, "", outError.toString());
                    return false;
                }
                extAudioRecorder.release();
                extAudioRecorder = null;
            }

            // Resetting the base after stop makes the next display start from zero, and the circle
            // is set to gray with isVisible true.
            myChronometer.stop();
            myChronometer.setBase(SystemClock.elapsedRealtime());
            isVisible = true;
            layout_record_round.setBackgroundResource(R.drawable.xml_record_circle_gray);

            // Even after a clean stop, success also requires the file to exist on disk.
            if (AppGlobal.prRecordedAudioFile.exists())
            {
                return true;
            }
            else
            {
                Toast.makeText(appContext, "Problem while saving record note.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        catch (NullPointerException e)
        {
            // A NullPointerException anywhere above, such as from a null file reference or a
            // dialog view that was never built, is logged under stopRecording and reported as
            // failure.
            StringWriter outError = new StringWriter();
            e.printStackTrace(new PrintWriter(outError));
            objAppGlobal.WriteLog(appContext, "stopRecording", outError.toString());
            return false;
        }
    }

    /**** Set Audio Operation (play or stop) ****/
    public void SetAudioOperation(int operation, String strKeyname)
    {
        if (operation == AUDIO_PLAY)
        {
            try
            {
                // reset returns a playing or finished player to the idle state so setDataSource
                // can be called again. A released player throws here, and the catch replaces it
                // with a new MediaPlayer; that is how playback works again after an earlier stop
                // released the player.
                if (audioPlayer.isPlaying())
                {
                    isPlaying = false;
                    audioPlayer.stop();
                }
                audioPlayer.reset();
            }
            catch (Exception ee)
            {
                ee.printStackTrace();
                audioPlayer = new MediaPlayer();
            }

            try
            {
                progressHandler.removeCallbacks(runPlayer);
                // The absolute path has no scheme, so Uri.parse yields a path-only URI, which
                // MediaPlayer opens as a file.
                audioPlayer.setDataSource(this, Uri.parse(strKeyname));
                audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare is synchronous, so getDuration is valid right after start and becomes
                // the seek bar's max in milliseconds.
                audioPlayer.prepare();
                audioPlayer.start();
                isPlaying = true;
                seek_bar_audio.setProgress(0);
                seek_bar_audio.setMax(audioPlayer.getDuration());
                progressUpdation();
                // When playback ends, the completion listener goes through the AUDIO_STOP branch;
                // the null path does no harm because that branch never reads it.
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        SetAudioOperation(AUDIO_STOP, null);
                    }
                });
            }
            catch (Exception e)
            {
                // A failed start leaves the button showing the play image.
                img_audio_play.setBackgroundResource(R.drawable.audio_play_btn);
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                // The stop branch always releases the player, so the field holds a released
                // instance until the next AUDIO_PLAY or onResume replaces it.
                if (audioPlayer.isPlaying())
                {
                    audioPlayer.stop();
                }
                audioPlayer.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // The UI state is reset even when release threw, so the button, the seek bar and
                // the loop always return to idle.
                isPlaying = false;
                progressHandler.removeCallbacks(runPlayer);
                img_audio_play.setBackgroundResource(R.drawable.audio_play_btn);
                seek_bar_audio.setProgress(0);
                seek_bar_audio.setMax(0);
            }
            catch (Exception e)
            {
                img_audio_play.setBackgroundResource(R.drawable.audio_play_btn);
                e.printStackTrace();
            }
        }
    }

    /**** Start or stop Bluetooth SCO for recording audio notes ****/
    public void startStopBluetooth(boolean isStart)
    {
        // Does nothing unless AppGlobal.BLUETOOTH_HEADSET is set.
        if(!AppGlobal.BLUETOOTH_HEADSET){return;}
        try
        {
            if (isStart)
            {
                IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                // Registering for the sticky SCO-state action returns the last broadcast intent.
                // If none has been sent yet, the method returns before starting SCO and leaves the
                // receiver registered.
                Intent intent = registerReceiver(mBluetoothScoReceiver, filter);
                if (intent == null)
                    return;
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                try
                {
                    // A NullPointerException from the audio manager is logged under the
                    // startRecording tag and does not stop the recording itself.
                    mAudioManager.startBluetoothSco();
                }
                catch (NullPointerException E)
                {
                    StringWriter outError = new StringWriter();
                    E.printStackTrace(new PrintWriter(outError));
                    objAppGlobal.WriteLog(appContext, "startRecording", outError.toString());
                }
            }
            else
            {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // the outer catch absorbs it, and stopBluetoothSco is then skipped.
                unregisterReceiver(mBluetoothScoReceiver);
                mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                try
                {
                    mAudioManager.stopBluetoothSco();
                }
                catch (NullPointerException E)
                {
                    StringWriter outError = new StringWriter();
                    E.printStackTrace(new PrintWriter(outError));
                    objAppGlobal.WriteLog(appContext, "stopRecording", outError.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**** Broadcast Receiver for Bluetooth configuration ****/
    private BroadcastReceiver mBluetoothScoReceiver = new BroadcastReceiver()
    {
        // Registering through this receiver is what makes registerReceiver return the sticky
        // SCO-state intent; the handler itself only reads the state extra.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For request 1, any denied permission returns early and a full grant also ends without
        // further action, so nothing is launched from here. Other request codes go to the
        // superclass.
        if (requestCode == 1) {
            if(grantResults.length == SIBME_PERMISSIONS.length){
                for (int result :
                        grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Returns true as soon as any permission in the array should have a rationale shown, which
     * leads to the explanation dialog instead of a direct request.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission :
                permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void requestSibmePermissions() {
        // When a rationale is due, ConfirmationDialog explains first, and its Ok button makes the
        // same request with code 1.
        if(shouldShowRequestPermissionRationale(SIBME_PERMISSIONS)){
            ConfirmationDialog(appContext);

        }else {
            ActivityCompat.requestPermissions(this, SIBME_PERMISSIONS, 1);
        }
    }
    /**
     * Returns false at the first permission that is not granted, so true requires every entry to
     * be granted.
     */
    private boolean hasPermissionsGranted(String[] sibmePermissions) {
        for (String permission :
                sibmePermissions) {
            if (ActivityCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * Requested together by the gallery flow, so picking a file also asks for RECORD_AUDIO
     * alongside the two storage permissions.
     */
    private static final String[] SIBME_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Ok makes the permission request; Cancel dismisses the dialog and finishes the whole
     * activity.
     */
    public void ConfirmationDialog(Context context)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context,R.style.AlertDialogTheme);
        alertDialog.setTitle("Permissions");
        alertDialog.setMessage("This app requires some permissions for enable its features.");
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                ActivityCompat.requestPermissions(ActivityWorkDiaryAdd.this, SIBME_PERMISSIONS, 1);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                finish();

            }
        });
        alertDialog.show();
    }

    /**
     * Inserts the recorded audio row. The type comes from the FileType preference written by the
     * audio button, FileSize from the file on disk and Duration from the whole-second count; the
     * ThumbnailUrl parameter is ignored and an empty string is written instead. As in the other
     * inserts, a RuntimeException is dropped and the database is always closed.
     */
    public void AddRecordNote(Context context,String FileName,String FilePath, int Duration,String ThumbnailUrl)
    {
        Date date = new Date();
        SQLiteDatabase db = null;

        try
        {
            db = context.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);
            db.execSQL(AppGlobal.CREATE_QUERY_SMS_ACTIVITIES);

            ContentValues cv = new ContentValues();
            cv.put("FilePath", FilePath);
            cv.put("FileName", FileName);
            cv.put("FileSize", new File(FilePath).length());
            cv.put("FileType", AppGlobal.readInteger(context, "FileType", -1));
            cv.put("ThumbnailUrl","");
            cv.put("Duration", Duration);
            cv.put("CreatedDate", date.getTime());
            cv.put("DownloadVideoID", 0);
            cv.put("OriginalFileName", "");
            cv.put("AmazonKey", "");
            cv.put("AmazonAction", "");
            cv.put("IsReferenced", 0);
            cv.put("SyncFlag", 0);

            db.insert("SMS_ACTIVITIES", null, cv);
        }
        catch (RuntimeException e)
        {

        }
        finally
        {
            if (db != null)
                db.close();
        }
    }

    /**
     * Adapter over a JSONArray of diary rows. VideoUploadReceiver swaps baseJsonArray and calls
     * notifyDataSetChanged to redraw the list without building a new adapter.
     */
    public class CustomAdapter extends BaseAdapter
    {
        JSONArray baseJsonArray;
        /**
         * Shadows the activity's static appContext inside the adapter; getWorkDiaryFromLocal
         * passes that same activity, so both refer to it.
         */
        Context appContext;
        private LayoutInflater inflater = null;
        /**
         * A single holder field is reassigned on every getView, so the click listeners capture
         * position and re-read the JSON at click time instead of using the holder.
         */
        ControlHolder holder = null;
        public CustomAdapter(Context appcontext, JSONArray jsonArray)
        {
            appContext = appcontext;
            baseJsonArray = jsonArray;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The row count follows whichever array baseJsonArray currently holds, so swapping the
         * array and notifying is enough to resize the list.
         */
        public int getCount()
        {
            return baseJsonArray.length();
        }

        /**
         * getItem returns the position itself and getItemId always returns 0, so rows are reached
         * only by position in baseJsonArray.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A recycled row brings its holder in its tag; a new row is inflated and its views are
            // looked up once.
            if (convertView == null)
            {
                holder = new ControlHolder();
                convertView = inflater.inflate(R.layout.layout_work_diary_add, null);

                /**** Initialize all controls ****/
                holder.layoutProgress = (RelativeLayout)convertView.findViewById(R.id.layoutProgress);
                holder.txt_upload_progress = (TextView) convertView.findViewById(R.id.txt_upload_progress);
                holder.progress_upload = (ProgressBar)convertView.findViewById(R.id.progress_upload);
                holder.row_layout = (RelativeLayout)convertView.findViewById(R.id.row_layout);
                holder.txtDiaryDate = (TextView)convertView.findViewById(R.id.txtDiaryDate);
                holder.txt_created = (TextView)convertView.findViewById(R.id.txt_created);
                holder.imgNoteType = (ImageView)convertView.findViewById(R.id.imgNoteType);
                holder.img_upload = (ImageView)convertView.findViewById(R.id.img_upload);
                holder.img_check = (ImageView)convertView.findViewById(R.id.img_check);
                holder.img_delete = (ImageView)convertView.findViewById(R.id.img_delete);
                holder.imgPauseUploading = (ImageView)convertView.findViewById(R.id.imgPauseUploading);
                holder.imgResumeUploading = (ImageView)convertView.findViewById(R.id.imgResumeUploading);
                holder.imgCancelUpload = (ImageView)convertView.findViewById(R.id.imgCancelUpload);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ControlHolder) convertView.getTag();
            }

            try
            {
                // Everything from here through the listener wiring sits in one try, so a bad row
                // (a JSON error or a non-numeric CreatedDate) is printed and the row view is
                // returned without fresh listeners.
                JSONObject tempObject = baseJsonArray.getJSONObject(position);
                int FileType = tempObject.optInt("FileType");

                // Types other than these four leave the icon and label as the recycled view had
                // them.
                if(FileType==AppGlobal.TYPE_DIARY_VIDEO)
                {
                    holder.imgNoteType.setImageResource(R.drawable.diary_icon_video);
                    holder.txt_created.setText("Video Note");
                }
                else if(FileType==AppGlobal.TYPE_DIARY_IMAGE)
                {
                    holder.imgNoteType.setImageResource(R.drawable.diary_icon_camera);
                    holder.txt_created.setText("Captured Image");
                }
                else if(FileType==AppGlobal.TYPE_DIARY_AUDIO)
                {
                    holder.imgNoteType.setImageResource(R.drawable.diary_icon_microphone);
                    holder.txt_created.setText("Audio Notes");
                }
                else if(FileType==AppGlobal.TYPE_DIARY_TEXT)
                {
                    holder.imgNoteType.setImageResource(R.drawable.diary_icon_t);
                    holder.txt_created.setText("Text Note");
                }

                // CreatedDate is stored as epoch milliseconds and shown as weekday, month, day of
                // month and year in the default locale.
                long created = Long.parseLong(tempObject.optString("CreatedDate"));
                Date dateTime = new Date(created);
                SimpleDateFormat formatteDate = new SimpleDateFormat("EEE, MMM dd, yyyy");
                String strDateTime = formatteDate.format(dateTime);
                holder.txtDiaryDate.setText(strDateTime);

                // SyncFlag decides which controls show: 0 shows upload and delete; 1 shows
                // progress, pause and cancel; 2, 4 or 6 show progress, resume and cancel; 5 shows
                // the check mark and delete. Any other value keeps whatever the recycled view last
                // showed.
                int SyncFlag = tempObject.optInt("SyncFlag");

                /**** Change UI view for the various sync states ****/
                if(SyncFlag == 0)
                {
                    holder.layoutProgress.setVisibility(View.GONE);
                    holder.img_upload.setVisibility(View.VISIBLE);
                    holder.img_check.setVisibility(View.GONE);
                    holder.img_delete.setVisibility(View.VISIBLE);
                    holder.imgPauseUploading.setVisibility(View.GONE);
                    holder.imgResumeUploading.setVisibility(View.GONE);
                    holder.imgCancelUpload.setVisibility(View.GONE);
                }
                else if(SyncFlag==1)
                {
                    holder.layoutProgress.setVisibility(View.VISIBLE);
                    holder.img_upload.setVisibility(View.GONE);
                    holder.img_check.setVisibility(View.GONE);
                    holder.img_delete.setVisibility(View.GONE);
                    holder.imgPauseUploading.setVisibility(View.VISIBLE);
                    holder.imgResumeUploading.setVisibility(View.GONE);
                    holder.imgCancelUpload.setVisibility(View.VISIBLE);
                }
                else if(SyncFlag==2 || SyncFlag==6 || SyncFlag==4)
                {
                    holder.layoutProgress.setVisibility(View.VISIBLE);
                    holder.img_upload.setVisibility(View.GONE);
                    holder.img_check.setVisibility(View.GONE);
                    holder.img_delete.setVisibility(View.GONE);
                    holder.imgPauseUploading.setVisibility(View.GONE);
                    holder.imgResumeUploading.setVisibility(View.VISIBLE);
                    holder.imgCancelUpload.setVisibility(View.VISIBLE);
                }
                else if(SyncFlag==5)
                {
                    holder.layoutProgress.setVisibility(View.GONE);
                    holder.img_upload.setVisibility(View.GONE);
                    holder.img_check.setVisibility(View.VISIBLE);
                    holder.img_delete.setVisibility(View.VISIBLE);
                    holder.imgPauseUploading.setVisibility(View.GONE);
                    holder.imgResumeUploading.setVisibility(View.GONE);
                    holder.imgCancelUpload.setVisibility(View.GONE);
                }

                if(FileType == AppGlobal.TYPE_DIARY_VIDEO || FileType == AppGlobal.TYPE_DIARY_IMAGE)
                {

                    // The thumbnail name is the stored file name with its last three characters
                    // replaced by png, placed in the external cache. /x/clip.mp4 gives clip.png,
                    // and photo.jpeg gives photo.jpng. Names shorter than three characters make
                    // substring throw, which the row's try catches.
                    String fileThumbName = new File(tempObject.optString("FilePath")).getName();
                    File thumbnailsfile = new  File(appContext.getExternalCacheDir(), fileThumbName.substring(0,fileThumbName.length()-3)+"png");
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inSampleSize = 1;
                    Bitmap bmap = null;

                    // Thumbnails are built only when the row has no ThumbnailUrl.
                    if(tempObject.optString("ThumbnailUrl").compareTo("")==0)
                    {
                        // A cached file under 5 bytes is treated as missing and regenerated, which
                        // covers the empty file CreateVideoThumbnail leaves when no frame could be
                        // taken.
                        if(thumbnailsfile.exists() && thumbnailsfile.length()>=5)
                        {
                            bmap = BitmapFactory.decodeFile(thumbnailsfile.toString(), bmOptions);
                        }
                        else
                        {
                            if(FileType==AppGlobal.TYPE_DIARY_VIDEO)
                            {
                                // A video thumbnail is written to the cache first and decoded back
                                // from that file only when creation reported success.
                                if(CreateVideoThumbnail(tempObject.optString("FilePath"),thumbnailsfile.getName()))
                                {
                                    bmap = BitmapFactory.decodeFile(thumbnailsfile.getAbsolutePath(), bmOptions);
                                }
                            }
                            else if(FileType==AppGlobal.TYPE_DIARY_IMAGE)
                            {
                                // Image rows decode the original at full size (inSampleSize 1),
                                // and CreateImageThumbnail shrinks it to a 200 by 150 thumbnail on
                                // disk.
                                bmap = BitmapFactory.decodeFile(tempObject.optString("FilePath"), bmOptions);
                                if(CreateImageThumbnail(bmap,thumbnailsfile.getName()))
                                {
                                    bmap = BitmapFactory.decodeFile(thumbnailsfile.getAbsolutePath(), bmOptions);
                                }
                            }
                        }
                    }
                }

                // A tap opens the entry by type: video through PlayVideoInFullScreen, image and
                // audio through an ACTION_VIEW intent, and text through showDiaryNote, because a
                // text row's FilePath column holds the note itself.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            JSONObject tempObject = baseJsonArray.getJSONObject(position);
                            int fileType =  tempObject.optInt("FileType");
                            String filePath =  tempObject.optString("FilePath");

                            if(fileType==AppGlobal.TYPE_DIARY_VIDEO)
                            {
                                PlayVideoInFullScreen(filePath);
                            }
                            else if(fileType == AppGlobal.TYPE_DIARY_IMAGE)
                            {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                {
                                    Intent Intent = new Intent(android.content.Intent.ACTION_VIEW);
                                    Intent.setAction(android.content.Intent.ACTION_VIEW);
                                    Intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    Intent.setDataAndType(FileProvider.getUriForFile(appContext,getPackageName()+ ".provider",new File(filePath)), "image/*");
                                    appContext.startActivity(Intent);
                                }
                                else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(Uri.fromFile(new File(filePath)),"image/*");
                                    appContext.startActivity(intent);
                                }
                            }
                            else if(fileType==AppGlobal.TYPE_DIARY_AUDIO)
                            {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                {
                                    Intent Intent = new Intent(android.content.Intent.ACTION_VIEW);
                                    Intent.setAction(android.content.Intent.ACTION_VIEW);
                                    Intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    Intent.setDataAndType(FileProvider.getUriForFile(appContext,getPackageName()+ ".provider",new File(filePath)), "audio/mp3");
                                    appContext.startActivity(Intent);
                                }
                                else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(Uri.fromFile(new File(filePath)),"audio/*");
                                    appContext.startActivity(intent);
                                }
                            }
                            else if(fileType==AppGlobal.TYPE_DIARY_TEXT)
                            {
                                showDiaryNote(filePath);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                /**** Upload File to Amazon ****/
                holder.img_upload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            // Without network nothing happens and no message is shown. A row
                            // already at SyncFlag 5 asks for confirmation and then goes through
                            // SetupUpload, text rows included; other text rows are posted directly
                            // by saveWorkDiaryText, and all other files go to SetupUpload.
                            if(AppGlobal.isNetworkAvailable(appContext))
                            {
                                JSONObject tempObject = baseJsonArray.getJSONObject(position);
                                int recordID = tempObject.optInt("ID");
                                int FileType =  tempObject.optInt("FileType");
                                int SyncFlag =  tempObject.optInt("SyncFlag");
                                String filePath =  tempObject.optString("FilePath");

                                if(SyncFlag == 5)
                                {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext,R.style.AlertDialogTheme);
                                    alertDialog.setTitle("SMS");
                                    alertDialog.setMessage("This file was already uploaded. Are you sure you want to upload another copy?");
                                    alertDialog.setIcon(android.R.drawable.ic_dialog_info);

                                    alertDialog.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.dismiss();
                                            SetupUpload(position);
                                        }
                                    });

                                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.dismiss();
                                        }
                                    });

                                    alertDialog.show();
                                }
                                else if(FileType==AppGlobal.TYPE_DIARY_TEXT)
                                {
                                    saveWorkDiaryText(recordID, filePath);
                                }
                                else
                                {
                                    SetupUpload(position);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                /**** Delete Work diary entry and local cached file ****/
                holder.img_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Deleting needs confirmation in a dialog that cannot be cancelled. On
                        // Delete, the file named by FilePath and its cached thumbnail are removed
                        // before the database row.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext,R.style.AlertDialogTheme);
                        alertDialog.setTitle("Delete File");
                        alertDialog.setMessage("Do you want to delete file?");

                        alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                try
                                {
                                    JSONObject tempObject = baseJsonArray.getJSONObject(position);
                                    int fileType =  tempObject.optInt("FileType");
                                    int syncFlag =  tempObject.optInt("SyncFlag");
                                    int recordID =  tempObject.optInt("ID");
                                    String strFilePath =  tempObject.optString("FilePath");

                                    // First delete files from device then delete it from DB. A
                                    // text note holds its text in FilePath and has no files, and a
                                    // file outside the app's own folder (a gallery pick) stays the
                                    // user's.
                                    File localFile = new File(strFilePath);
                                    if (fileType != AppGlobal.TYPE_DIARY_TEXT)
                                    {
                                        if (AppGlobal.isAppsOwnFile(appContext, strFilePath))
                                        {
                                            localFile.delete();
                                        }

                                        // The thumbnail name is derived exactly as in the row binding
                                        // above, with the last three characters replaced by png, so
                                        // the two derivations must change together.
                                        File localImageCachedFile = new File(appContext.getExternalCacheDir(), localFile.getName().substring(0,localFile.getName().length()- 3)+ "png");
                                        localImageCachedFile.delete();
                                    }

                                    // The queue row with the same ID is removed only if the delete
                                    // of the activity row reported success; the list is reloaded
                                    // either way.
                                    if(objAppGlobal.ExecuteQuery(appContext,"DELETE FROM SMS_ACTIVITIES WHERE ID ="+recordID))
                                    {
                                        objAppGlobal.ExecuteQuery(appContext,"DELETE FROM SMS_AMAZONQUEUE WHERE ID ="+recordID);
                                        Toast.makeText(appContext,"File deleted successfully.",Toast.LENGTH_SHORT).show();
                                    }

                                    getWorkDiaryFromLocal();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

                        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }
                        });

                        alertDialog.setCancelable(false);
                        alertDialog.create().show();
                    }
                });

                /**** Pause the uploading thread for selected items ****/
                holder.imgPauseUploading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            JSONObject tempObject =  baseJsonArray.getJSONObject(position);
                            int fileType =  tempObject.optInt("FileType");
                            int syncFlag =  tempObject.optInt("SyncFlag");
                            int recordID =  tempObject.optInt("ID");

                            // A per-record preferences file, named from the record ID, holds the
                            // transfer's uploadId, read here with 0 as the default.
                            SharedPreferences mPreferences = appContext.getSharedPreferences("sibmeUpload" + recordID, 0);

                            // Pausing works only from SyncFlag 1. The row moves to 2 in memory and
                            // in the database, which switches it to the resume icon; the
                            // running-task marker is set to 0, and the transfer is paused by its
                            // stored ID.
                            if (syncFlag == 1)
                            {
                                baseJsonArray.getJSONObject(position).put("SyncFlag", 2);
                                objAppGlobal.ExecuteQuery(appContext,"UPDATE SMS_ACTIVITIES SET SyncFlag =2 WHERE ID ="+recordID+";");
                                notifyDataSetChanged();
                                objAppGlobal.SetRunningTask(appContext, 0);
                                AmazonS3TransferUtility.UploadPause(mPreferences.getInt("uploadId", 0));
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                /**** Resume the uploading thread for selected items ****/
                holder.imgResumeUploading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            JSONObject tempObject =  baseJsonArray.getJSONObject(position);
                            int fileType =  tempObject.optInt("FileType");
                            int syncFlag =  tempObject.optInt("SyncFlag");
                            int recordID =  tempObject.optInt("ID");

                            // Resuming needs a network suitable for upload and at least one row in
                            // the queue table; otherwise nothing happens beyond the network
                            // message.
                            if(objAppGlobal.isNetworkAvailableForUpload(appContext))
                            {
                                if(objAppGlobal.SelectRecord(appContext,"SELECT * FROM SMS_AMAZONQUEUE LIMIT 1;")!=null)
                                {
                                    // Clears the shared cancel flag, then puts the row back to
                                    // SyncFlag 1 and its queue entry to 7; the upload service is
                                    // started only when GetRunningTask reports 0.
                                    AppGlobal.isThreadCanceled = false;

                                    baseJsonArray.getJSONObject(position).put("SyncFlag", 1);
                                    objAppGlobal.ExecuteQuery(appContext,"UPDATE SMS_ACTIVITIES SET SyncFlag =1 WHERE ID ="+recordID+";");
                                    objAppGlobal.ExecuteQuery(appContext,"UPDATE SMS_AMAZONQUEUE SET SyncFlag =7 WHERE ID ="+recordID+";");

                                    notifyDataSetChanged();

                                    if (objAppGlobal.GetRunningTask(appContext) == 0)
                                    {
                                        Intent downloadService = new Intent(appContext, AmazonUploadService.class);
                                        appContext.startService(downloadService);
                                    }
                                }
                            }
                            else
                            {
                                Toast.makeText(appContext,"Network not found.",Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                /**** Cancel the uploading task ****/
                holder.imgCancelUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext,R.style.AlertDialogTheme);
                        alertDialog.setTitle("Cancel Upload");
                        alertDialog.setMessage("Do you want to cancel this upload?");
                        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

                        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                                try
                                {
                                    JSONObject tempObject =  baseJsonArray.getJSONObject(position);
                                    int fileType =  tempObject.optInt("FileType");
                                    int syncFlag =  tempObject.optInt("SyncFlag");
                                    int recordID =  tempObject.optInt("ID");

                                    // After confirmation, the transfer is cancelled with the
                                    // stored uploadId, which has to be read before the preferences
                                    // file is cleared below.
                                    SharedPreferences mPreferences = appContext.getSharedPreferences("sibmeUpload" + recordID, 0);
                                    AmazonS3TransferUtility.UploadCancel(mPreferences.getInt("uploadId", 0));

                                    SharedPreferences.Editor preferencesEditor = mPreferences.edit();
                                    preferencesEditor.clear();
                                    preferencesEditor.commit();

                                    // The row returns to SyncFlag 0 with its queue entry removed
                                    // and the running-task marker reset, so the upload icon shows
                                    // again.
                                    baseJsonArray.getJSONObject(position).put("SyncFlag", 0);
                                    objAppGlobal.ExecuteQuery(appContext,"UPDATE SMS_ACTIVITIES SET SyncFlag =0 WHERE ID ="+recordID+";");
                                    objAppGlobal.ExecuteQuery(appContext,"DELETE FROM SMS_AMAZONQUEUE WHERE ID ="+recordID+";");

                                    objAppGlobal.SetRunningTask(appContext, 0);
                                    notifyDataSetChanged();
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

                        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        });

                        alertDialog.show();
                    }
                });

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Enqueues one row. The database SyncFlag is set to 1 first, and only if that update
         * succeeds is the in-memory row updated and the queue entry added with the ClassID and
         * SectionID extras from the launching intent (0 when absent). The upload service is then
         * started if no task is running.
         */
        public void SetupUpload(int position)
        {
            try
            {
                JSONObject tempObject = baseJsonArray.getJSONObject(position);
                int FileType =  tempObject.optInt("FileType");
                int SyncFlag =  tempObject.optInt("SyncFlag");
                int recordID =  tempObject.optInt("ID");

                String fileName = tempObject.optString("FileName");
                String filePath =  tempObject.optString("FilePath");
                // A non-numeric CreatedDate throws here, before any state has changed.
                String strCreatedDate = objAppGlobal.TimestampToTimeString(Long.parseLong(tempObject.optString("CreatedDate")));

                Date date = new Date();
                String strNewFileName = fileName.substring(0,fileName.length()-4) + "-" +objAppGlobal.TimestampToTimeString(date.getTime())+ ".mp4";

                if(objAppGlobal.ExecuteQuery(appContext,"UPDATE SMS_ACTIVITIES SET SyncFlag =1 WHERE ID ="+recordID))
                {
                    baseJsonArray.getJSONObject(position).put("SyncFlag", 1);
                    notifyDataSetChanged();

                    // A missing userObject makes this constructor throw after SyncFlag is already
                    // 1 in the database and in memory, and then no queue entry is added.
                    JSONObject jsonObject = new JSONObject(AppGlobal.readString(appContext, "userObject", ""));

                    long ClassID = getIntent().getLongExtra("ClassID",0);
                    long SectionID = getIntent().getLongExtra("SectionID",0);

                    // FileName is passed in three of the argument positions.
                    objAppGlobal.AddToQueue(appContext,recordID,fileName,filePath,fileName,fileName,"",AppGlobal.ACTION_UPLOAD,FileType,ClassID,SectionID);

                    if (objAppGlobal.GetRunningTask(appContext) == 0)
                    {
                        Intent downloadService = new Intent(appContext, AmazonUploadService.class);
                        appContext.startService(downloadService);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the upload service's broadcasts and updates the matching visible row; it reloads
     * the list on status 255 or when PROCESS is true.
     */
    public class VideoUploadReceiver extends  BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int recordID = intent.getIntExtra("RECORDID",0);
            String fileName = intent.getStringExtra("FILENAME");
            String message = intent.getStringExtra("MESSAGE");
            int status = intent.getIntExtra("STATUS",0);
            final String amazonAction = intent.getStringExtra("AMAZONACTION");
            boolean isProcess = intent.getBooleanExtra("PROCESS",false);

            // Updates are applied only while mScrollState equals SCROLL_STATE_IDLE.
            if(mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            {
                // The row view is found by its offset from the first visible position: for row 5
                // with row 3 first on screen, getChildAt(2) is used. An unknown record ID updates no
                // row.
                int position = GetItemPosition(recordID);

                ListView listView = listViewCommon;
                int visiblePosition = listView.getFirstVisiblePosition();
                int lastVisiblePosition = listView.getLastVisiblePosition();

                if (position >= visiblePosition && position <= lastVisiblePosition)
                {
                    View view = listView.getChildAt(position - visiblePosition);

                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_upload);
                    progressBar.setMax(100);
                    TextView progressTextView = (TextView) view.findViewById(R.id.txt_upload_progress);
                    // The percentage comes from a preference keyed by the record ID, not from the
                    // PROGRESS extra. A value of 37 shows 37% on one line and the action followed
                    // by ... on the next; a value of 0 or less shows Initiating.
                    int val = (int) AppGlobal.readLong(context,"AmazonUploadProgress_"+recordID, 0);

                    if(val >0)
                    {
                        progressBar.setProgress(val);

                        progressTextView.setText(String.valueOf(val) + "%\n"+amazonAction+"...");
                    }
                    else
                    {
                        progressBar.setProgress(val);
                        progressTextView.setText("Initiating");
                    }
                }

                // Status 255 reloads the rows from the database into the existing adapter without
                // rebuilding it.
                if (status == 255)
                {
                    String strLocalVideos = "SELECT  * FROM SMS_ACTIVITIES WHERE FileType > 2 ORDER BY ID DESC;";
                    AppGlobal.jsonArrayWorkDiaryLocal = objAppGlobal.SelectRecordFromDatabse(context, strLocalVideos);
                    if (customAdapter != null && AppGlobal.jsonArrayWorkDiaryLocal != null) {
                        customAdapter.baseJsonArray = AppGlobal.jsonArrayWorkDiaryLocal;
                        customAdapter.notifyDataSetChanged();
                    }
                }

                // PROCESS reloads the rows the same way. With status 5 it also flags the offline
                // gallery for refresh and shows the message, and its Ok button closes this screen
                // with RESULT_OK when the action is UPLOADING.
                if (isProcess)
                {
                    String strLocalVideos = "SELECT * FROM SMS_ACTIVITIES WHERE FileType > 2 ORDER BY ID DESC;";
                    AppGlobal.jsonArrayWorkDiaryLocal = objAppGlobal.SelectRecordFromDatabse(context, strLocalVideos);

                    if (customAdapter != null && AppGlobal.jsonArrayWorkDiaryLocal != null)
                    {
                        customAdapter.baseJsonArray = AppGlobal.jsonArrayWorkDiaryLocal;
                        customAdapter.notifyDataSetChanged();
                    }

                    if (status == 5)
                    {
                        AppGlobal.isForceRefreshOfflineGallery = true;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        alertDialog.setTitle("SMS");
                        alertDialog.setMessage(message);
                        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

                        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                                if (amazonAction.compareTo("UPLOADING") == 0)
                                {
                                    setResultBack();
                                    finish();
                                }
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        }
    }

    /**** Show Full screen video ****/
    public void PlayVideoInFullScreen(String VideoPath)
    {
        // PLAYER_SETTINGS values 0 and 1 choose the branch; any other value opens nothing.
        int fullscreenPlayer = AppGlobal.readInteger(appContext, "PLAYER_SETTINGS",0);

        if(fullscreenPlayer==0)
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Intent Intent = new Intent(android.content.Intent.ACTION_VIEW);
                Intent.setAction(android.content.Intent.ACTION_VIEW);
                Intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent.setDataAndType(FileProvider.getUriForFile(appContext, getPackageName() + ".provider", new File(VideoPath)), "video/*");
                appContext.startActivity(Intent);
            }
            else if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                try
                {
                    Intent mediaIntent = new Intent();
                    mediaIntent.setAction(Intent.ACTION_VIEW);
                    mediaIntent.setDataAndType(Uri.fromFile(new File(VideoPath)), "video/h264");
                    appContext.startActivity(mediaIntent);
                }
                catch (ActivityNotFoundException ActivityNotFound)
                {
                    showVlcPlayereNotFoundDialog();
                }
            }
            else
            {
                try
                {
                    Intent mediaIntent = new Intent();
                    mediaIntent.setAction(Intent.ACTION_VIEW);
                    mediaIntent.setDataAndType(Uri.fromFile(new File(VideoPath)), "video/*");
                    appContext.startActivity(mediaIntent);
                }
                catch (ActivityNotFoundException ActivityNotFound)
                {
                    showVlcPlayereNotFoundDialog();
                }
            }
        }
        else if(fullscreenPlayer==1)
        {
            try
            {
                // With setting 1, API 24 and above behave as with setting 0, and every older
                // version uses video/h264.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                {
                    Intent Intent = new Intent(android.content.Intent.ACTION_VIEW);
                    Intent.setAction(android.content.Intent.ACTION_VIEW);
                    Intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent.setDataAndType(FileProvider.getUriForFile(appContext,getPackageName()+ ".provider",new File(VideoPath)), "video/*");
                    appContext.startActivity(Intent);
                }
                else
                {
                    try
                    {
                        Intent mediaIntent = new Intent();
                        mediaIntent.setAction(Intent.ACTION_VIEW);
                        mediaIntent.setDataAndType(Uri.fromFile(new File(VideoPath)), "video/h264");
                        appContext.startActivity(mediaIntent);
                    }
                    catch (ActivityNotFoundException ActivityNotFound)
                    {
                        showVlcPlayereNotFoundDialog();
                    }
                }
            }
            catch (ActivityNotFoundException ActivityNotFound)
            {
                showVlcPlayereNotFoundDialog();
            }
        }
    }

    /**** Show Vlc player replacement dialog if necessary *****/
    public void showVlcPlayereNotFoundDialog()
    {
        // The dialog cannot be cancelled. Settings starts a new instance of this activity and
        // finishes the current one; Cancel finishes the activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext,R.style.AlertDialogTheme);
        alertDialog.setTitle("Media Error");
        alertDialog.setMessage("We are unable to play video using your default player, please go to \u201cVideo and Network Settings\u201d and change your default player.");

        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                try
                {
                    Intent intent = new Intent(getApplicationContext(),ActivityWorkDiaryAdd.class);
                    startActivity(intent);
                    finish();
                }
                catch (android.content.ActivityNotFoundException anfe)
                {
                    // Reached only if starting that activity throws ActivityNotFoundException.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?hl=en&id=org.videolan.vlc")));
                }
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }
    /**** Save work diary text in cloud server ****/
    private void saveWorkDiaryText(final int recordID, final String dialogText)
    {
        try
        {
            // LinkedHashMap keeps the parameters in insertion order.
            Map<String, Object> nameValuePairs = new LinkedHashMap<>();
            JSONObject jsonObject = new JSONObject(AppGlobal.readString(appContext, "userObject",""));
            String classId = jsonObject.optString("class");
            String sectionId = jsonObject.optString("section");
            int roleId = jsonObject.optInt("role_id");

            // For teacher and student roles, an empty class or section becomes "0"; other roles
            // send the values as stored, which can be empty.
            if (roleId == AppGlobal.Role_Teacher		|| roleId == AppGlobal.Role_Student)
            {
                classId = jsonObject.optString("class");
                sectionId = jsonObject.optString("section");

                if(classId.compareTo("")==0)
                {
                    classId="0";
                }

                if(sectionId.compareTo("")==0)
                {
                    sectionId="0";
                }
            }

            AppGlobal.userEmail = AppGlobal.readString(appContext, "userEmail", "");
            AppGlobal.password = AppGlobal.readString(appContext, "password", "");
            // The token is derived from the stored email and password, and those values are also
            // copied into AppGlobal's static fields.
            String token = AppGlobal.getToken(AppGlobal.userEmail,AppGlobal.password);

            nameValuePairs.put("token", token);
            nameValuePairs.put("class_id", classId);
            nameValuePairs.put("section_id", sectionId);
            // diary_text carries the note text, which the caller takes from the row's FilePath.
            nameValuePairs.put("diary_type", AppGlobal.TYPE_DIARY_TEXT);
            nameValuePairs.put("diary_text",dialogText);
            nameValuePairs.put("duration", "");
            nameValuePairs.put("file_size", "0");

            // The saveWorkDiary request runs through AsyncTaskBackgroundProcess, and the callback
            // follows it; a null response or a false success flag changes nothing.
            new AsyncTaskBackgroundProcess(appContext, nameValuePairs, "saveWorkDiary", new OnAsyncRequestCompleted()
            {
                @Override
                public void OnAsyncRequestCompleted(boolean success, JSONObject jsonObject)
                {
                    AppGlobal.isSwipeRefresh = false;
                    if (jsonObject != null)
                    {
                        try
                        {
                            boolean isSuccess = jsonObject.optBoolean("success");
                            if (isSuccess)
                            {
                                Date date = new Date();
                                // On success the row is stored with SyncFlag 5 and CreatedDate set
                                // to now; the adapter's array keeps its earlier values until the
                                // list is next reloaded, for example in onResume.
                                objAppGlobal.ExecuteQuery(appContext, "UPDATE SMS_ACTIVITIES SET SyncFlag=5, CreatedDate= '" + date.getTime() + "' WHERE ID =" + recordID + ";");

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext,R.style.AlertDialogTheme);
                                alertDialog.setTitle("SMS");
                                alertDialog.setMessage("Your note has successfully posted; you will be notified when it's ready to be viewed!");
                                alertDialog.setIcon(android.R.drawable.ic_dialog_info);

                                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                        customAdapter.notifyDataSetChanged();
                                    }
                                });

                                alertDialog.show();
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }).execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showDiaryNote(String noteText)
    {
        try
        {
            // Shows the note text in a dialog that closes only through its Return button.
            View convertView = LayoutInflater.from(appContext).inflate(R.layout.dialog_read_message,null);
            TextView txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
            txtMessage.setText(noteText);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext,R.style.AlertDialogTheme);
            alertDialog.setTitle("Work Note");
            alertDialog.setView(convertView);
            alertDialog.setPositiveButton("Return",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialogs = alertDialog.create();
            alertDialogs.setCanceledOnTouchOutside(false);
            alertDialogs.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //================= Helper Methods ========================//

    /**** Create Video file thumnail image ****/
    public Boolean CreateVideoThumbnail(String videoPath,String thumbnailName)
    {
        try
        {
            // Makes sure the external cache directory exists before writing.
            String outPath = appContext.getExternalCacheDir().getAbsolutePath();
            File dir = new File(outPath);
            if (dir.exists() == false) {
                dir.mkdir();
            }

            File file = new File(appContext.getExternalCacheDir(), thumbnailName);
            // Takes a MICRO_KIND frame and centre-crops it to 200 by 150. If no frame can be
            // taken, the bitmap is null and nothing is compressed, but the empty file is still
            // reported as success.
            Bitmap bitmapVideo = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND);
            bitmapVideo = ThumbnailUtils.extractThumbnail(bitmapVideo, 200, 150);
            // A FileNotFoundException when opening the file returns false, and so does an
            // IOException while flushing or closing.
            FileOutputStream out = new FileOutputStream(file);
            if (bitmapVideo != null)
            {
                bitmapVideo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            try
            {
                out.flush();
                out.close();
                return true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

    }

    /**** Create captured image thumbnail ****/
    public Boolean CreateImageThumbnail(Bitmap imageBitmap,String thumbnailName)
    {
        try {
            String outPath = appContext.getExternalCacheDir().getAbsolutePath();
            File dir = new File(outPath);
            if (dir.exists() == false) {
                dir.mkdir();
            }
            File file = new File(appContext.getExternalCacheDir(), thumbnailName);
            // Crops the decoded image to 200 by 150 and writes it as PNG at quality 100. A null
            // input leaves an empty file and still returns true.
            Bitmap bitmapImage = ThumbnailUtils.extractThumbnail(imageBitmap, 200, 150);

            FileOutputStream out = new FileOutputStream(file);
            if (bitmapImage != null)
            {
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try
            {
                out.flush();
                out.close();
                return true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**** Save bitmap image and check image orientation and rotate it if necessary *****/
    public Bitmap saveBitmapAndRoutate(String selfImageLogPath)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            File compressedImage = new File(appContext.getExternalCacheDir().getAbsolutePath(), "compressedImage.jpg");
            // A path starting with /external_files is replaced by capturedImage.jpg in the
            // external cache before decoding.
            if(selfImageLogPath.startsWith("/external_files")){
                selfImageLogPath = appContext.getExternalCacheDir().getAbsolutePath()+"/capturedImage.jpg";
            }

            Bitmap bm = BitmapFactory.decodeFile(selfImageLogPath);

            // The orientation defaults to 1 when the tag is absent, and exifToDegrees maps that to
            // 0 degrees.
            ExifInterface exif = new ExifInterface(selfImageLogPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            System.out.println(orientation);
            float angle = exifToDegrees(orientation);
            System.out.println(angle);

            Matrix matrix = new Matrix();
            // Set up the matrix to apply to the scaled bitmap
            matrix.postRotate(angle);

            String imagePath = compressedImage.getAbsolutePath();
            // The copy is used only for its width and height, which equal the source's; the
            // rotation is applied to bm with filtering.
            Bitmap ThumbNail = Bitmap.createBitmap(bm);

            // With a 90-degree tag, a 4000 by 3000 bitmap comes out as 3000 by 4000.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, ThumbNail.getWidth(), ThumbNail.getHeight(), matrix, true);

            FileOutputStream fOut = new FileOutputStream(imagePath);
            // Written as JPEG at quality 60 to compressedImage.jpg, which is overwritten on each
            // call. IO errors return null, while a failed decode throws past these catches to the
            // caller.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
            fOut.flush();
            fOut.close();

            return rotatedBitmap;
        }
        catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        catch (IOException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    public void showAlert(String title,String Message)
    {
        // Single-button alert built on the activity context.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext,R.style.AlertDialogTheme);
        alertDialog.setTitle(title);
        alertDialog.setMessage(Message);
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**** Check image orientation ****/
    private static int exifToDegrees(int exifOrientation)
    {
        // Only the three plain rotation tags are mapped. Flips, transposes and the normal tag all
        // give 0, so mirrored images are not rotated.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }
}
