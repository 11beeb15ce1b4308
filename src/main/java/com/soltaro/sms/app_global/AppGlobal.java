/*
 * Serves as the process's Application object, and screens also create it freely as a helper. On
 * start it creates the local SQLite tables and registers a receiver for the
 * com.soltaro.sms.service.restart broadcast. All preference helpers share one private preferences
 * file, and each database helper opens, uses and closes the database on every call. Server calls
 * go through post, which rebuilds the Base64 token from the stored userEmail and password before
 * each request, so these must be stored first for the token to carry them. The stored userObject
 * fills the drawer header and decides which drawer items each role sees, and a few static fields
 * carry state between screens.
 */
package com.soltaro.sms.app_global;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.bitmap_utility.ImageLoader;
import com.soltaro.sms.sms_manager.MessageRestartReceiver;
import com.soltaro.sms.user_interface.ActivityAccountsFee;
import com.soltaro.sms.user_interface.ActivityActivities;
import com.soltaro.sms.user_interface.ActivityAttendance;
import com.soltaro.sms.user_interface.ActivityComplaints;
import com.soltaro.sms.user_interface.ActivityContactsDirectory;
import com.soltaro.sms.user_interface.ActivityEventsCalendar;
import com.soltaro.sms.user_interface.ActivityExamResult;
import com.soltaro.sms.user_interface.ActivityMain;
import com.soltaro.sms.user_interface.ActivityMessageOptions;
import com.soltaro.sms.user_interface.ActivityNotifications;
import com.soltaro.sms.user_interface.ActivityStudents;
import com.soltaro.sms.user_interface.ActivityTimeTable;
import com.soltaro.sms.user_interface.ActivityUserProfile;
import com.soltaro.sms.user_interface.ActivityWorkDiary;
import com.soltaro.sms.web_services.WebServicesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The application class and the shared helpers of every screen: preferences, the local database,
 * dates, the school server calls and the navigation drawer. Screens also build it with
 * {@code new AppGlobal()}, so its state is static or in preferences, and each helper works only
 * on the Context that it is given.
 */
public class AppGlobal extends Application {

    // Server addresses. The stand-in school server of stubs/ answers at productionServer on this
    // machine; pref "domainURL" overrides it.
    public static String productionServer = "http://localhost:8765/api/";
    public static String logoURL = "http://localhost:8765/";
    public static String cloudFrontUrl = "https://sms-production-new.s3.amazonaws.com/";

    /**
     * Compared with the role_id of the stored userObject in updateNavigationDrawer. A missing
     * role_id reads as 0, which matches none of these.
     */
    public static final int Role_Administrator = 1;
    public static final int Role_V_Principal = 2;
    public static final int Role_Teacher = 3;
    public static final int Role_Student = 4;
    public static final int Role_Parent = 5;
    public static final int Role_CLERK = 6;

    // Request codes of ActivityCustomDialog.
    public static final int SelectStudent = 11;
    public static final int SelectClass = 12;
    public static final int SelectSection = 13;
    public static final int SelectTeacher = 14;

    /**
     * Media kinds. getAmazonFilePath treats every value above TYPE_AUDEO (3 to 6, the diary kinds)
     * as diary, so a new kind must keep that ordering or the test there must change.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_IMAGES = 1;
    public static final int TYPE_AUDEO = 2;
    public static final int TYPE_DIARY_VIDEO = 3;
    public static final int TYPE_DIARY_IMAGE = 4;
    public static final int TYPE_DIARY_AUDIO = 5;
    public static final int TYPE_DIARY_TEXT = 6;

    public static final int ACTION_UPLOAD = 1;
    public static final int ACTION_DOWNLOAD = 2;

    // Request code of the camera started by videoCaptureRequest.
    public static final int CAMERA_CAPTURE = 101;

    /**
     * Opened by name through openOrCreateDatabase in the app's private storage, so the first call
     * creates the file.
     */
    public static final String DATABASE_NAME = "dbSchoolSystem.db";
    /**
     * Every preference helper uses this one file, so keys such as userEmail, password, userObject
     * and domainURL share a single namespace.
     */
    private static final String PREFS_NAME = "SchoolSmsPrefs";

    /**
     * Static copies that post refreshes from preferences at the start of each call; they are only
     * as current as the last server call.
     */
    public static String userEmail = "";
    public static String password = "";
    /**
     * Instance fields, unlike the statics. Screens build their own AppGlobal, so a value set on
     * one instance is not seen through another.
     */
    public boolean isRemember = false;
    public boolean GCM_ENABLED = true;
    public static String GCM_REGID = "0";
    /**
     * Read from Build when each instance is made, so they describe the device the app runs on.
     */
    public String versionRelease = Build.VERSION.RELEASE;
    public String model = Build.MODEL;
    public String manufacturer = Build.MANUFACTURER;

    /**
     * Static flags that every screen shares through the class. They last as long as the process
     * and start again as false in a new process.
     */
    public static boolean isSwipeRefresh = false;
    public static boolean isThreadCanceled = false;
    public static boolean isForceRefreshOfflineGallery = false;
    public static boolean isForceRefreshOfflineGalleryDetail = false;
    public static boolean BLUETOOTH_HEADSET = false;

    /**
     * Cached server data shared between screens, null until filled. getBirthdayWishFromService
     * replaces jsonArrayBirthday only on a successful reply, so a failed call leaves the previous
     * list in place.
     */
    public static JSONArray jsonArrayStudents = null;
    public static JSONArray jsonArrayWorkDiaryLocal = null;
    public static JSONArray jsonArrayBirthday = null;
    public static JSONArray jsonArrayAttendance = null;
    public static JSONArray jsonArrayAccounts = null;
    public static JSONArray jsonArrayExam = null;
    public static ArrayList<HashMap<String, String>> arrayListOfflineGallery = null;
    /**
     * Starts as an empty list rather than null, unlike the other caches, so it can be added to
     * without a null check.
     */
    public static ArrayList<HashMap<String, String>> arrayListThumbs = new ArrayList<HashMap<String, String>>();
    public static File prRecordedAudioFile = null;

    /**
     * Kept in statics rather than preferences, so every AppGlobal instance sees the same values,
     * and both start again at 0 when the process restarts.
     */
    private static int runningTask = 0;
    private static int messageTask = 0;

    /**
     * SMS_ACTIVITIES numbers its ID with AUTOINCREMENT, so inserts leave ID out and SQLite never
     * reuses the ID of a deleted row.
     */
    public static final String CREATE_QUERY_SMS_ACTIVITIES = "CREATE TABLE IF NOT EXISTS SMS_ACTIVITIES (ID INTEGER PRIMARY KEY AUTOINCREMENT, FilePath TEXT, FileName TEXT, FileSize INTEGER, FileType INTEGER, ThumbnailUrl TEXT, Duration TEXT, CreatedDate TEXT, DownloadVideoID INTEGER, OriginalFileName TEXT, AmazonKey TEXT, AmazonAction TEXT, IsReferenced INTEGER, SyncFlag INTEGER)";
    /**
     * ID is the primary key here, so a second plain insert with the same ID fails. The six tables
     * that follow have no key, so repeated inserts duplicate their rows.
     */
    public static final String CREATE_QUERY_SMS_CLASSES = "CREATE TABLE IF NOT EXISTS SMS_CLASSES (ID INTEGER PRIMARY KEY, Name TEXT)";
    public static final String CREATE_QUERY_SMS_SECTIONS = "CREATE TABLE IF NOT EXISTS SMS_SECTIONS (ID INTEGER, Name TEXT, ClassID INTEGER)";
    public static final String CREATE_QUERY_SMS_STUDENTS = "CREATE TABLE IF NOT EXISTS SMS_STUDENTS (ID INTEGER, Name TEXT, Phone TEXT, Gender TEXT, Email TEXT, Birthday TEXT, Address TEXT, Profile_photo TEXT, RegID TEXT, ClassID INTEGER, SectionID INTEGER)";
    public static final String CREATE_QUERY_SMS_PARENTS = "CREATE TABLE IF NOT EXISTS SMS_PARENTS (ID INTEGER, StudentID INTEGER, Name TEXT, Phone TEXT, Gender TEXT, Email TEXT, Birthday TEXT, Address TEXT, Profile_photo TEXT, ClassID INTEGER, SectionID INTEGER)";
    public static final String CREATE_QUERY_SMS_ATTENDANCE = "CREATE TABLE IF NOT EXISTS SMS_ATTENDANCE (ID INTEGER, student_id INTEGER, Roll_number TEXT, student_name TEXT, status TEXT, date TEXT, Profile_photo TEXT)";
    public static final String CREATE_QUERY_SMS_EXAM = "CREATE TABLE IF NOT EXISTS SMS_EXAM (ID INTEGER, StudentID INTEGER, ExamName TEXT, subject_name TEXT, marks TEXT, total_marks TEXT, grade TEXT)";
    public static final String CREATE_QUERY_SMS_CONTACTS = "CREATE TABLE IF NOT EXISTS SMS_CONTACTS (ID INTEGER, Name TEXT, Phone TEXT, Profile_photo TEXT, RoleID INTEGER, RoleName TEXT)";

    /**
     * Created alongside the eight tables above. SMS_AMAZONQUEUE keys on the caller's ID so that
     * AddToQueue can replace an entry, while SMS_SENDQUEUE and SMS_NOTIFICATION number their own
     * rows.
     */
    private static final String[] CREATE_OTHER_TABLES = {
            "CREATE TABLE IF NOT EXISTS SMS_AMAZONQUEUE (ID INTEGER PRIMARY KEY, FileName TEXT, FilePath TEXT, FileTitle TEXT, OriginalFileName TEXT, AmazonKey TEXT, AmazonAction INTEGER, FileType INTEGER, ClassID INTEGER, SectionID INTEGER, SyncFlag INTEGER)",
            "CREATE TABLE IF NOT EXISTS SMS_SENDQUEUE (ID INTEGER PRIMARY KEY AUTOINCREMENT, PhoneNumber TEXT, Message TEXT, SyncFlag INTEGER)",
            "CREATE TABLE IF NOT EXISTS SMS_NOTIFICATION (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, Message TEXT, SyncFlag INTEGER)",
            "CREATE TABLE IF NOT EXISTS SMS_EVENTS (id INTEGER, title TEXT, start TEXT, end TEXT, description TEXT)",
            "CREATE TABLE IF NOT EXISTS SMS_FEATURED (ThumbnailUrl TEXT, ImageFileName TEXT)",
            "CREATE TABLE IF NOT EXISTS SMS_LOCAL_ATTENDANCE (ID INTEGER PRIMARY KEY AUTOINCREMENT, StudentID INTEGER, StudentName TEXT, ClassID INTEGER, SectionID INTEGER, Status TEXT, AttDate TEXT)",
            "CREATE TABLE IF NOT EXISTS SMS_LOCAL_ACCOUNT (ID INTEGER PRIMARY KEY AUTOINCREMENT, StudentID INTEGER, StudentName TEXT, ClassID INTEGER, SectionID INTEGER, FeeMonth TEXT, Amount TEXT, CreatedDate TEXT)",
            "CREATE TABLE IF NOT EXISTS SMS_ATTENDANCE_STATUS (StudentID INTEGER, ClassID INTEGER, SectionID INTEGER, Status TEXT, AttDate TEXT)",
            "CREATE TABLE IF NOT EXISTS SMS_SERVER_ACTIVITIES (FilePath TEXT, FileName TEXT, FileSize INTEGER, FileType INTEGER, ThumbnailUrl TEXT, Duration TEXT, CreatedDate TEXT, ActivityDetail TEXT, IsSharedActivity INTEGER, ClassID INTEGER, SectionID INTEGER, Profile_photo TEXT, ActivityID INTEGER, IsPublished INTEGER)"};

    /**
     * DropAllTables removes only the names listed here. The list holds all 17 tables made by
     * CreateTables, so a new table must be added both here and as a create statement.
     */
    private static final String[] ALL_TABLES = {"SMS_ACTIVITIES", "SMS_CLASSES", "SMS_SECTIONS", "SMS_STUDENTS",
            "SMS_PARENTS", "SMS_ATTENDANCE", "SMS_EXAM", "SMS_CONTACTS", "SMS_AMAZONQUEUE", "SMS_SENDQUEUE",
            "SMS_NOTIFICATION", "SMS_EVENTS", "SMS_FEATURED", "SMS_LOCAL_ATTENDANCE", "SMS_LOCAL_ACCOUNT",
            "SMS_ATTENDANCE_STATUS", "SMS_SERVER_ACTIVITIES"};

    /**
     * Runs once per process before any screen starts, so the tables exist before the first query.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // A first install has no tables yet; every table that the screens read or write is made here.
        CreateTables(this);
        // SendMessageService broadcasts this when it ends; the receiver drains what is left in the SMS queue.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new MessageRestartReceiver handles each broadcast, and the registration stays
                // for the life of the process.
                new MessageRestartReceiver().onReceive(context, intent);
            }
        }, new IntentFilter("com.soltaro.sms.service.restart"));
    }

    // ---------------------------------------------------------------- preferences

    private static SharedPreferences prefs(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String readString(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    public void writeString(Context ctx, String key, String value) {
        // commit blocks the calling thread until the value is written to disk, and every writer
        // below does the same.
        prefs(ctx).edit().putString(key, value).commit();
    }

    public boolean readBoolean(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public void writeBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    public static int readInteger(Context ctx, String key, int def) {
        return prefs(ctx).getInt(key, def);
    }

    public static void writeInteger(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).commit();
    }

    public static long readLong(Context ctx, String key, long def) {
        return prefs(ctx).getLong(key, def);
    }

    public void writeLong(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).commit();
    }

    /**
     * After removal, each reader returns its default for the key.
     */
    public void deleteKey(Context ctx, String key) {
        prefs(ctx).edit().remove(key).commit();
    }

    /**
     * Stored as JSON text under ClassFilter; getClassFilters parses it back.
     */
    public void setClassFilters(Context ctx, JSONObject filter) {
        writeString(ctx, "ClassFilter", filter.toString());
    }

    public void setSectionFilters(Context ctx, JSONObject filter) {
        writeString(ctx, "SectionFilter", filter.toString());
    }

    /**
     * Never returns null: it gives an empty object when no filter was stored or the text does not
     * parse.
     */
    public JSONObject getClassFilters(Context ctx) {
        return readJsonObject(ctx, "ClassFilter");
    }

    public JSONObject getSectionFilters(Context ctx) {
        return readJsonObject(ctx, "SectionFilter");
    }

    /**
     * A missing key reads as "{}", which parses to an empty object. Malformed text is caught and
     * also gives an empty object.
     */
    private static JSONObject readJsonObject(Context ctx, String key) {
        try {
            return new JSONObject(readString(ctx, key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * ctx is not used. The value goes to the static runningTask, so GetRunningTask reads it back
     * from any instance.
     */
    public void SetRunningTask(Context ctx, int value) {
        runningTask = value;
    }

    public int GetRunningTask(Context ctx) {
        return runningTask;
    }

    /**
     * Like SetRunningTask, it ignores ctx and keeps the value in a static.
     */
    public void SetMessageTask(Context ctx, int value) {
        messageTask = value;
    }

    /**
     * Kept under RecordedAudioPath, so unlike prRecordedAudioFile the path survives a process
     * restart.
     */
    public void SetPath(Context ctx, String path) {
        writeString(ctx, "RecordedAudioPath", path);
    }

    // ---------------------------------------------------------------- database

    private static SQLiteDatabase openDatabase(Context ctx) {
        // Each helper opens its own handle and closes it when done; openOrCreateDatabase creates
        // the file on first use.
        return ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    /** Runs the statement, with its ? values when given; false when it fails. */
    public boolean ExecuteQuery(Context ctx, String sql, Object... args) {
        try {
            SQLiteDatabase db = openDatabase(ctx);
            // Without arguments the statement runs as given, which is how CreateTables and
            // DropAllTables call it. Otherwise each value binds to a ? in order.
            if (args.length == 0) {
                db.execSQL(sql);
            } else {
                db.execSQL(sql, args);
            }
            db.close();
            return true;
        } catch (RuntimeException e) {
            Log.e("AppGlobal", "ExecuteQuery: " + e.getMessage());
            return false;
        }
    }

    /** Rows as column name to text, or null when there is no row or the query fails. */
    public ArrayList<HashMap<String, String>> SelectRecord(Context ctx, String sql, String... args) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        try {
            SQLiteDatabase db = openDatabase(ctx);
            Cursor cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Each column is read with getString, so numbers come back as text and SQL
                    // NULL comes back as a null value.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
            cursor.close();
            db.close();
        } catch (RuntimeException e) {
            Log.e("AppGlobal", "SelectRecord: " + e.getMessage());
            return null;
        }
        // An empty result also becomes null, so callers test for null rather than for an empty
        // list; SelectRecordFromDatabse tells the two cases apart.
        return rows.isEmpty() ? null : rows;
    }

    /** Rows as JSON objects of text values; empty for no row, null when the query fails. */
    public JSONArray SelectRecordFromDatabse(Context ctx, String sql, String... args) {
        ArrayList<HashMap<String, String>> rows = SelectRecord(ctx, sql, args);
        JSONArray array = new JSONArray();
        if (rows == null) {
            // SelectRecord gives null both for no rows and for a failure, so the query runs again.
            // If it runs, the table was simply empty and an empty array comes back; otherwise the
            // result is null. A query on an existing empty SMS_EVENTS gives [], and one on a
            // dropped table gives null.
            return tableExists(ctx, sql, args) ? array : null;
        }
        for (HashMap<String, String> row : rows) {
            JSONObject object = new JSONObject();
            try {
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    // A null column becomes "" so that the key stays in the object, because
                    // JSONObject.put removes a key whose value is null.
                    object.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }
        return array;
    }

    /**
     * Only reports whether the query runs; the rows are not read.
     */
    private boolean tableExists(Context ctx, String sql, String[] args) {
        try {
            SQLiteDatabase db = openDatabase(ctx);
            db.rawQuery(sql, args).close();
            db.close();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Gives the same rows as SelectRecord, each copied into a map typed for Object values. It
     * takes no bind arguments, and null again means no rows or a failure.
     */
    public ArrayList<HashMap<String, Object>> SelectRecordWithColID(Context ctx, String sql) {
        ArrayList<HashMap<String, String>> rows = SelectRecord(ctx, sql);
        if (rows == null) {
            return null;
        }
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, String> row : rows) {
            result.add(new HashMap<String, Object>(row));
        }
        return result;
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this at each start keeps existing tables and
     * rows, and never changes the columns of a table that already exists.
     */
    public void CreateTables(Context ctx) {
        String[] own = {CREATE_QUERY_SMS_ACTIVITIES, CREATE_QUERY_SMS_CLASSES, CREATE_QUERY_SMS_SECTIONS,
                CREATE_QUERY_SMS_STUDENTS, CREATE_QUERY_SMS_PARENTS, CREATE_QUERY_SMS_ATTENDANCE,
                CREATE_QUERY_SMS_EXAM, CREATE_QUERY_SMS_CONTACTS};
        for (String sql : own) {
            ExecuteQuery(ctx, sql);
        }
        for (String sql : CREATE_OTHER_TABLES) {
            ExecuteQuery(ctx, sql);
        }
    }

    /**
     * Dropped tables stay gone until CreateTables runs, which onCreate does at the next process
     * start.
     */
    public void DropAllTables(Context ctx) {
        for (String table : ALL_TABLES) {
            ExecuteQuery(ctx, "DROP TABLE IF EXISTS " + table);
        }
    }

    /**
     * Writes one SMS_AMAZONQUEUE row with SyncFlag 0. ID is the table's primary key and
     * CONFLICT_REPLACE is used, so queuing the same ID again deletes the earlier row and inserts
     * this one with SyncFlag 0.
     */
    public void AddToQueue(Context ctx, int id, String fileName, String filePath, String fileTitle,
                           String originalFileName, String amazonKey, int amazonAction, int fileType,
                           long classId, long sectionId) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("FileName", fileName);
        values.put("FilePath", filePath);
        values.put("FileTitle", fileTitle);
        values.put("OriginalFileName", originalFileName);
        values.put("AmazonKey", amazonKey);
        values.put("AmazonAction", amazonAction);
        values.put("FileType", fileType);
        values.put("ClassID", classId);
        values.put("SectionID", sectionId);
        values.put("SyncFlag", 0);
        try {
            SQLiteDatabase db = openDatabase(ctx);
            db.insertWithOnConflict("SMS_AMAZONQUEUE", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (RuntimeException e) {
            Log.e("AppGlobal", "AddToQueue: " + e.getMessage());
        }
    }

    /** Empties the app's caches; the database and preferences are handled by the caller. */
    public void clearApplicationData(Context ctx) {
        deleteContents(ctx.getCacheDir());
        // getExternalCacheDir can be null when external storage is not mounted, and deleteContents
        // returns at once on null.
        deleteContents(ctx.getExternalCacheDir());
    }

    /**
     * Empties the folder but keeps the folder itself.
     */
    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Children go first because File.delete fails on a folder that is not empty.
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    /**
     * Logs at error level under "SMS " plus the tag; ctx is not used.
     */
    public void WriteLog(Context ctx, String tag, String text) {
        Log.e("SMS " + tag, text);
    }

    // ---------------------------------------------------------------- dates and times

    public String getDateBeforeGivinDays(int days) {
        // The days are added, so a negative count goes back: -1 gives yesterday and 7 gives a week
        // ahead. DAY_OF_YEAR rolls over month and year ends.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        // Locale.US keeps ASCII digits whatever the device language; the other formats below do
        // the same.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * Gives a yyyyMMdd_HHmmss stamp in the device's time zone. It sorts by time and has no spaces
     * or colons, so it fits in file names.
     */
    public String TimestampToTimeString(long millis) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis));
    }

    public static String getCompleteTimeString(long millis) {
        // Works in whole seconds, and any part of a second is dropped. 3725000 ms is 3725 s,
        // giving "1:02:05", while 65000 ms gives "01:05". From an hour on, an unpadded hours field
        // is added in front.
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public String getTimeAgo(String prefix, long millis) {
        // Integer division floors to whole minutes. A time in the future gives a negative count,
        // which falls into the first branch.
        long minutes = (System.currentTimeMillis() - millis) / 60000;
        String text;
        if (minutes < 1) {
            text = "just now";
        } else if (minutes < 60) {
            text = minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        } else if (minutes < 24 * 60) {
            long hours = minutes / 60;
            text = hours + (hours == 1 ? " hour ago" : " hours ago");
        } else {
            long days = minutes / (24 * 60);
            text = days + (days == 1 ? " day ago" : " days ago");
        }
        return prefix + text;
    }

    // ---------------------------------------------------------------- network and server

    public static boolean isNetworkAvailable(Context ctx) {
        // getActiveNetworkInfo returns null when no network is active, so both that and a missing
        // service give false.
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Same test as isNetworkAvailable: any kind of connection counts.
     */
    public boolean isNetworkAvailableForUpload(Context ctx) {
        return isNetworkAvailable(ctx);
    }

    public String getUrlFromPrefs(Context ctx) {
        // The domainURL preference wins, and productionServer is used without it. post appends the
        // endpoint directly, so the base must end with a slash.
        return readString(ctx, "domainURL", productionServer);
    }

    /** The server reads the user from the token: "email:password", Base64 encoded. */
    public static String getToken(String email, String password) {
        // NO_WRAP leaves out the line breaks that Base64 would otherwise add. getBytes uses the
        // platform default charset, which is UTF-8 on Android.
        return Base64.encodeToString((email + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    /** The sign-in token also carries the push token: "email:password:pushToken", Base64 encoded. */
    public String getTokenWithGcm(String email, String password, String gcmId) {
        return Base64.encodeToString((email + ":" + password + ":" + gcmId).getBytes(), Base64.NO_WRAP);
    }

    public String getAmazonFilePath(Context ctx, String fileTitle, int fileType) {
        // Types above TYPE_AUDEO are the diary kinds. With stored userEmail u and title a.jpg,
        // type 4 gives diary/u/a.jpg and type 1 gives activities/u/a.jpg. An empty stored email
        // gives an empty folder name.
        String folder = fileType > TYPE_AUDEO ? "diary/" : "activities/";
        return folder + readString(ctx, "userEmail", "") + "/" + fileTitle;
    }

    public String getAmazonAudioPath(String localPath) {
        // Only the file name is kept, so /x/rec.3gp becomes audios/rec.3gp, and two recordings
        // with the same name share a key.
        return "audios/" + new File(localPath).getName();
    }

    private JSONObject post(Context ctx, String endpoint, Map<String, Object> params) throws Exception {
        // Credentials are read from preferences on every call, so a change of user applies to the
        // next request. The token goes in first, and the LinkedHashMap keeps the parameters after
        // it in the order they were added.
        userEmail = readString(ctx, "userEmail", "");
        password = readString(ctx, "password", "");
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("token", getToken(userEmail, password));
        body.putAll(params);
        return new WebServicesManager().PostRequest(ctx, body, getUrlFromPrefs(ctx) + endpoint);
    }

    private JSONObject post(Context ctx, String endpoint) throws Exception {
        // Endpoints that need only the token use this form.
        return post(ctx, endpoint, new LinkedHashMap<String, Object>());
    }

    /** Keeps the school's name and logo in the stored user object. */
    public void getBasicSchoolDetails(Context ctx) throws Exception {
        JSONObject reply = post(ctx, "getSchoolDetails");
        // optBoolean gives false for a missing or non-boolean success, so such replies are
        // ignored. A success without a result object makes getJSONObject throw JSONException to
        // the caller.
        if (reply != null && reply.optBoolean("success")) {
            JSONObject school = reply.getJSONObject("result");
            // Only the two school keys are merged into the stored userObject, so the user's other
            // fields stay. A missing value is stored as "".
            JSONObject user = new JSONObject(readString(ctx, "userObject", "{}"));
            user.put("school_name", school.optString("school_name"));
            user.put("school_logo", school.optString("school_logo"));
            writeString(ctx, "userObject", user.toString());
        }
    }

    /** Replaces the SMS_FEATURED rows when the server's banner date changes. */
    public void getSchoolBannerImages(Context ctx) throws Exception {
        JSONObject reply = post(ctx, "getBannerImages");
        if (reply == null || !reply.optBoolean("success")) {
            return;
        }
        JSONObject result = reply.getJSONObject("result");
        String bannerDate = result.optString("BannerDate");
        // An unchanged BannerDate means the stored rows are current, so nothing is written.
        if (bannerDate.equals(readString(ctx, "BannerDate", ""))) {
            return;
        }
        JSONArray banners = result.getJSONArray("Banners");
        SQLiteDatabase db = openDatabase(ctx);
        // The old rows are removed first, so the table then holds exactly the new list.
        db.delete("SMS_FEATURED", null, null);
        for (int i = 0; i < banners.length(); i++) {
            String url = banners.getJSONObject(i).optString("ThumbnailUrl");
            ContentValues values = new ContentValues();
            values.put("ThumbnailUrl", url);
            // The file name is the last path segment, so a ThumbnailUrl ending in banners/b1.jpg
            // gives b1.jpg.
            values.put("ImageFileName", Uri.parse(url).getLastPathSegment());
            db.insert("SMS_FEATURED", null, values);
        }
        db.close();
        // Saved only after the rows are written. If anything throws before this, the old date
        // stays and the next call loads the banners again.
        writeString(ctx, "BannerDate", bannerDate);
    }

    public void getVersionNumber(Context ctx) throws Exception {
        JSONObject reply = post(ctx, "getVersionNumber");
        if (reply != null && reply.optBoolean("success")) {
            // Stored as text under PublishedVersion; a failed reply leaves the stored value as it
            // was.
            writeString(ctx, "PublishedVersion", reply.getJSONObject("result").optString("version"));
        }
    }

    /** The students whose birthday is today. */
    public void getBirthdayWishFromService(Context ctx) throws Exception {
        JSONObject reply = post(ctx, "getBirthdays");
        if (reply != null && reply.optBoolean("success")) {
            // Kept in the static cache, so any screen can read it without another request.
            jsonArrayBirthday = reply.getJSONObject("result").getJSONArray("Students");
        }
    }

    public JSONArray getAttendanceFromService(Context ctx, String dateFrom, String dateTo, long studentId) throws Exception {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("startDate", dateFrom);
        params.put("endDate", dateTo);
        // Class and section are always sent as 0; only the dates and student_id vary.
        params.put("class_id", 0);
        params.put("section_id", 0);
        params.put("student_id", studentId);
        return resultArray(post(ctx, "getAttendanceRecordNew", params), "Attendance");
    }

    public JSONArray getAccountsFeeFromService(Context ctx, String dateFrom, String dateTo, long studentId,
                                               long classId, long sectionId) throws Exception {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("class_id", classId);
        params.put("section_id", sectionId);
        params.put("student_id", studentId);
        params.put("startDate", dateFrom);
        params.put("endDate", dateTo);
        // Returns the Students array, or null on a failed reply or a missing key.
        return resultArray(post(ctx, "getStudentFees", params), "Students");
    }

    public JSONArray getExamResultFromService(Context ctx, long studentId, long classId, long sectionId) throws Exception {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("class_id", classId);
        params.put("section_id", sectionId);
        params.put("student_id", studentId);
        return resultArray(post(ctx, "examsReportNew", params), "Students");
    }

    /** The array under the key of a successful reply's result, or null. */
    public static JSONArray resultArray(JSONObject reply, String key) {
        // A missing success counts as failure, because optBoolean defaults to false.
        if (reply == null || !reply.optBoolean("success")) {
            return null;
        }
        JSONObject result = reply.optJSONObject("result");
        // optJSONArray gives null when the key is missing or holds something other than an array.
        return result == null ? null : result.optJSONArray(key);
    }

    // ---------------------------------------------------------------- screens

    public void showAlert(Context ctx, String title, String message, boolean cancelable) {
        // ctx must be an Activity for the dialog to show. The OK button has no listener and only
        // closes the dialog.
        new AlertDialog.Builder(ctx, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Starts the device's camera app: a photo for TYPE_DIARY_IMAGE, a video for TYPE_DIARY_VIDEO,
     * and either for the class activities. A photo is written to capturedImage.jpg in the external
     * cache, a video comes back as the result's URI; the result comes to the Activity with request
     * code CAMERA_CAPTURE.
     */
    public void videoCaptureRequest(Context ctx, int type) {
        Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(ctx.getExternalCacheDir(), "capturedImage.jpg");
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file)
                : Uri.fromFile(file);
        photo.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write through the content URI.
        photo.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // For any other type, a chooser opens on the video intent with the photo intent added as
        // an extra choice.
        Intent intent = type == TYPE_DIARY_IMAGE ? photo : type == TYPE_DIARY_VIDEO ? video
                : Intent.createChooser(video, "Take a photo or video").putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photo});
        ((Activity) ctx).startActivityForResult(intent, CAMERA_CAPTURE);
    }

    /**
     * The camera's answer as a pick: the video's URI, or the photo written to capturedImage.jpg,
     * moved to a name of its own so that the next photo does not overwrite it.
     */
    public static Intent capturedFile(Context ctx, Intent data) {
        // When the camera hands back a URI it is returned as is; otherwise the answer is taken to
        // be the photo in capturedImage.jpg.
        if (data != null && data.getData() != null) {
            return data;
        }
        File photo = new File(ctx.getExternalCacheDir(), "capturedImage" + System.currentTimeMillis() + ".jpg");
        new File(ctx.getExternalCacheDir(), "capturedImage.jpg").renameTo(photo);
        return new Intent().setData(Uri.fromFile(photo));
    }

    /** Whether the file lies in the app's own external folders (a recording, a camera photo), not the user's. */
    public static boolean isAppsOwnFile(Context ctx, String path) {
        // The separator is appended so that a sibling folder whose name merely starts the same
        // way, such as files2, does not match.
        return path.startsWith(ctx.getExternalFilesDir(null) + File.separator) || path.startsWith(ctx.getExternalCacheDir() + File.separator);
    }

    /** Fills the drawer's header with the signed-in user and shows the items of the home grid for the role. */
    public void updateNavigationDrawer(Context ctx, NavigationView navigationView) {
        // A missing or malformed userObject gives an empty object. Role 0 then hides the two
        // admin-only items and shows the rest, and the header shows empty text.
        JSONObject user = readJsonObject(ctx, "userObject");
        int roleId = user.optInt("role_id");
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.txtNavName)).setText(user.optString("Name"));
        ((TextView) header.findViewById(R.id.txtNavEmail)).setText(readString(ctx, "userEmail", ""));
        String photo = user.optString("Profile_photo");
        ImageView imageView = (ImageView) header.findViewById(R.id.imgNavUser);
        // Without a stored photo, profile_default.png is passed as both the image and its name.
        if (photo.length() == 0) {
            new ImageLoader(ctx, true, 0).DisplayUserImage(ctx, "profile_default.png", imageView, "profile_default.png");
        } else {
            new ImageLoader(ctx, true, 0).DisplayUserImage(ctx, photo, imageView, Uri.parse(photo).getLastPathSegment());
        }
        // Contacts and message options show only for administrator and vice principal. Students is
        // hidden for students, work diary and activities show for every role except clerk, and
        // complaints are hidden for both clerks and students.
        boolean isAdmin = roleId == Role_Administrator || roleId == Role_V_Principal;
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_contacts).setVisible(isAdmin);
        menu.findItem(R.id.nav_students).setVisible(roleId != Role_Student);
        menu.findItem(R.id.nav_work_diary).setVisible(roleId != Role_CLERK);
        menu.findItem(R.id.nav_activities).setVisible(roleId != Role_CLERK);
        // Message options is not on the home grid; the drawer is its way in.
        menu.findItem(R.id.nav_messages).setVisible(isAdmin);
        menu.findItem(R.id.nav_complaints).setVisible(roleId != Role_CLERK && roleId != Role_Student);
    }

    public void onNavigationItemSelect(Context ctx, MenuItem item) {
        Class<?> screen;
        // Each item id maps to one screen, and any id not listed falls through to ActivityMain.
        int id = item.getItemId();
        if (id == R.id.nav_contacts) screen = ActivityContactsDirectory.class;
        else if (id == R.id.nav_students) screen = ActivityStudents.class;
        else if (id == R.id.nav_work_diary) screen = ActivityWorkDiary.class;
        else if (id == R.id.nav_activities) screen = ActivityActivities.class;
        else if (id == R.id.nav_attendance) screen = ActivityAttendance.class;
        else if (id == R.id.nav_time_table) screen = ActivityTimeTable.class;
        else if (id == R.id.nav_events) screen = ActivityEventsCalendar.class;
        else if (id == R.id.nav_notifications) screen = ActivityNotifications.class;
        else if (id == R.id.nav_messages) screen = ActivityMessageOptions.class;
        else if (id == R.id.nav_exams) screen = ActivityExamResult.class;
        else if (id == R.id.nav_accounts) screen = ActivityAccountsFee.class;
        else if (id == R.id.nav_complaints) screen = ActivityComplaints.class;
        else if (id == R.id.nav_settings) screen = ActivityUserProfile.class;
        else screen = ActivityMain.class;
        Intent intent = new Intent(ctx, screen);
        // The profile screen receives the stored userObject as text, with isForProfile set to
        // true.
        if (screen == ActivityUserProfile.class) {
            intent.putExtra("ProfileInfo", readString(ctx, "userObject", "{}"));
            intent.putExtra("isForProfile", true);
        } else if (screen == ActivityMain.class) {
            // CLEAR_TOP closes every screen above an ActivityMain already in the task, so Back
            // does not return to them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        ctx.startActivity(intent);
    }
}
