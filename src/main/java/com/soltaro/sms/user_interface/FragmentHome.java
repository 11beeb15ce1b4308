/*
 * Builds the home screen of the school app: a grid of feature tiles filtered by the signed-in
 * user's role_id, and an auto-advancing banner pager fed from the SMS_FEATURED table. onCreateView
 * fills the tile arrays, wires the grid, builds the tiles and loads the banners, then runs a sync
 * task whose callback reloads the banners and may show a new-version, birthday or
 * unsent-local-records prompt. Banner images are read from the external cache directory; missing
 * ones are queued on the application object for ThumbnailDownloadService, and its broadcast makes
 * the pager rebuild. A QR scan result is matched against the server's student list, and the save
 * helpers write a class, section, student and parent hierarchy into the local SQLite database.
 */
package com.soltaro.sms.user_interface;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.AsyncTaskSyncProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.qr_scanner.BarcodeCaptureActivity;
import com.soltaro.sms.system_services.ThumbnailDownloadService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose state lives in instance and static fields filled across onCreate and
 * onCreateView; the two inner adapters read those fields directly.
 */
public class FragmentHome extends Fragment {

    /**
     * Root view inflated in onCreateView; InitControls and InitilizeHomeScreen look up their views
     * in it, so they must run after inflation.
     */
    View mMainView;
    /**
     * Application object set in onCreate; it holds the database helpers and the shared
     * arrayListThumbs download list.
     */
    AppGlobal objAppGlobal = null;
    GridView gridViewCatagory;
    HomeGridAdapter homeGridAdapter;
    /**
     * Each map holds LIST_INDEX (the tile's index in the 13-entry arrays), HOME_STRING and
     * HOME_ICON; the grid position differs from LIST_INDEX once tiles are skipped.
     */
    ArrayList<HashMap<String, String>> arrayListCatagories; //Array List Categories
    /**
     * Parallel with mStringIds: index i in both describes tile i, and LIST_INDEX values 0 to 12
     * refer to these indexes.
     */
    Integer[] mBitmapIds;
    Integer[] mStringIds;

    /**
     * Static, so it is shared by every instance and keeps the last activity set in onCreate.
     */
    static Context appContext;
    /**
     * File names of the banner images in the order of the SMS_FEATURED query; the pager's page
     * count is this array's length.
     */
    String mResources[];

    /**
     * Page count and the next page the auto-swipe will show; both are static, so a new fragment
     * instance continues from the old counter.
     */
    static int NUM_PAGES;
    static int currentPage;
    ViewPager mViewPager;
    CustomPagerAdapter mCustomPagerAdapter;
    /**
     * Request code matched in onActivityResult to tell a scanner result from other results, such
     * as the 255 requests made for the local-record screens.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;

    /**
     * Timer driving the banner auto-swipe; it is cancelled before a new one is made and in
     * onDestroyView, so one keeps running at a time.
     */
    Timer swipeTimer;

    /**
     * Takes no arguments; all setup happens in the lifecycle callbacks.
     */
    public static FragmentHome newInstance() {

        return new FragmentHome();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so appContext and objAppGlobal are ready when the view code
        // reads preferences and the database.
        appContext = getActivity();
        objAppGlobal = (AppGlobal) appContext.getApplicationContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_layout_home, container, false);
        // Thirteen icons in tile order; InitilizeHomeScreen loops exactly 13 times and indexes
        // this array and mStringIds directly, so both must keep 13 entries in the same order.
        mBitmapIds = new Integer[]{
                R.drawable.icon_contact,
                R.drawable.icon_students,
                R.drawable.icon_workdiary,
                R.drawable.icon_activity,
                R.drawable.icon_attendance,
                R.drawable.icon_timetable,
                R.drawable.icon_calendar,
                R.drawable.icon_notification,
                R.drawable.icon_email,
                R.drawable.icon_exams,
                R.drawable.icon_accounts,
                R.drawable.icon_complaint,
                R.drawable.icon_setting};

        mStringIds = new Integer[]{
                R.string.str_home_01,
                R.string.str_home_02,
                R.string.str_home_03,
                R.string.str_home_04,
                R.string.str_home_05,
                R.string.str_home_06,
                R.string.str_home_07,
                R.string.str_home_08,
                R.string.str_home_09,
                R.string.str_home_10,
                R.string.str_home_11,
                R.string.str_home_12,
                R.string.str_home_13};

        // Order matters: InitControls finds the pager and grid, InitilizeHomeScreen(0) creates the
        // grid adapter, and GetFeatured then sets the pager adapter on the view found earlier.
        InitControls();
        InitilizeHomeScreen(0);
        // This first banner load uses whatever SMS_FEATURED already holds; the sync callback calls
        // it again to pick up rows written by the sync.
        GetFeatured(appContext);
        // The banner pages are drawn again once the download service has saved their images.
        appContext.registerReceiver(thumbnailReceiver, new IntentFilter("com.ipalmdev.smart_iptv.broadcast.download_thumbnail"));


        // When the sync finishes, the callback reloads the banners and then shows at most one
        // prompt: a new-version dialog, a birthday screen, or a notice about unsent local
        // attendance or fee records.
        new AsyncTaskSyncProcess(appContext, new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject result) {
                GetFeatured(appContext);
                try {
                    // An empty PublishedVersion means no version was published, and then only the
                    // birthday check in the else branch runs.
                    String strNewVerion = AppGlobal.readString(appContext, "PublishedVersion", "");
                    if (strNewVerion != null && strNewVerion.compareTo("") != 0) {
                        String strVersion;
                        strVersion = getActivity().getPackageManager().getPackageInfo(
                                getActivity().getPackageName(), 0).versionName;
                        // Only equality with the installed versionName is tested, not order, so
                        // published "2.0" against installed "2.1" shows the dialog just as "2.1"
                        // against "2.0" does.
                        if (strNewVerion.compareTo(strVersion) != 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
                            builder.setTitle("New version");
                            builder.setMessage("New version available. Do you want to download?");
                            // Setting Icon to Dialog
                            builder.setIcon(android.R.drawable.ic_dialog_info);

                            // Setting "Download" button: opens the store page and closes the app
                            builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.soltaro.sms"));
                                    startActivity(intent);
                                    // Finishing the host activity right after opening the store
                                    // page closes the home screen.
                                    getActivity().finish();
                                }
                            });

                            // Setting neutral "No Thanks" button
                            builder.setNeutralButton("No Thanks", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            AlertDialog alert = builder.create();
                            // Neither back nor a tap outside closes this dialog, so one of its two
                            // buttons must be chosen.
                            alert.setCancelable(false);
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();
                        } else {
                            JSONObject objRole = null;
                            try {
                                // The stored user JSON supplies role_id; if it does not parse,
                                // objRole stays null, optInt then throws, and the outer catch ends
                                // the callback without any prompt.
                                objRole = new JSONObject(AppGlobal.readString(appContext, "userObject", ""));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            int intRoleId = objRole.optInt("role_id");
                            // Administrators and vice principals with a non-empty birthday list
                            // see only the birthday screen; the local-record checks below are
                            // reached when that list is empty or the role is a clerk.
                            if ((intRoleId == AppGlobal.Role_Administrator || intRoleId == AppGlobal.Role_V_Principal)
                                    && AppGlobal.jsonArrayBirthday != null && AppGlobal.jsonArrayBirthday.length() > 0) {
                                Intent birthdayIntent = new Intent(getContext(), ActivityBirthdayDialog.class);
                                startActivity(birthdayIntent);
                            } else if (intRoleId == AppGlobal.Role_Administrator || intRoleId == AppGlobal.Role_V_Principal || intRoleId == AppGlobal.Role_CLERK) {
                                // Alert for admin and clerks if local attendance or fee records are found
                                JSONArray arrayLocalAttendance = objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_LOCAL_ATTENDANCE;");
                                // Attendance is checked first; fee records are queried only when
                                // there are no local attendance rows, so at most one of the two
                                // dialogs appears.
                                if (arrayLocalAttendance != null && arrayLocalAttendance.length() > 0) {
                                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
                                    alertDialogBuilder.setTitle("SMS");
                                    alertDialogBuilder.setMessage("Atendance record found localy, For avoid to loss please push it to server.");
                                    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
                                    alertDialogBuilder.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    Intent intResult = new Intent(appContext, ActivityLocalAttendanceAdd.class);
                                                    intResult.putExtra("ClassID", "");
                                                    intResult.putExtra("SectionID", "");
                                                    // Request code 255 is not handled in
                                                    // onActivityResult, so whatever this screen returns
                                                    // is ignored here.
                                                    startActivityForResult(intResult, 255);
                                                }
                                            });

                                    alertDialogBuilder.setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                } else {
                                    JSONArray arrayLocalFee = objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_LOCAL_ACCOUNT;");
                                    if (arrayLocalFee != null && arrayLocalFee.length() > 0) {
                                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
                                        alertDialogBuilder.setTitle("SMS");
                                        alertDialogBuilder.setMessage("Fee record found localy, For avoid to loss please push it to server.");
                                        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
                                        alertDialogBuilder.setPositiveButton("Ok",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        Intent intResult = new Intent(appContext, ActivityAccountsFeeLocal.class);
                                                        intResult.putExtra("ClassID", "");
                                                        intResult.putExtra("SectionID", "");
                                                        // Same request code 255 as the attendance screen,
                                                        // likewise not acted on when it returns.
                                                        startActivityForResult(intResult, 255);
                                                    }
                                                });

                                        alertDialogBuilder.setNegativeButton("Cancel",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                    }
                                }
                            }
                        }
                    } else {
                        JSONObject objRole = null;
                        try {
                            objRole = new JSONObject(AppGlobal.readString(appContext, "userObject", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        int intRoleId = objRole.optInt("role_id");
                        // Without a published version only administrators and vice principals get
                        // a prompt, and only the birthday screen; the local-record checks are
                        // skipped in this branch.
                        if (intRoleId == AppGlobal.Role_Administrator || intRoleId == AppGlobal.Role_V_Principal) {
                            if (AppGlobal.jsonArrayBirthday != null && AppGlobal.jsonArrayBirthday.length() > 0) {
                                Intent birthdayIntent = new Intent(getContext(), ActivityBirthdayDialog.class);
                                startActivity(birthdayIntent);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as getActivity() returning null once the fragment is
                    // detached, ends the callback silently.
                    e.printStackTrace();
                }
            }
        }).execute();
        return mMainView;
    }

    /**
     * Must run after mMainView is inflated; the click listener reads arrayListCatagories at click
     * time, so it follows later rebuilds of that list.
     */
    private void InitControls() {
        //To initilze controls on home page
        mViewPager = (ViewPager) mMainView.findViewById(R.id.page_featured);
        gridViewCatagory = (GridView) mMainView.findViewById(R.id.gridViewCatagory);

        //On item click event listner
        gridViewCatagory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The grid position is mapped back through LIST_INDEX instead of being used
                // directly; for a clerk, whose first visible tile is index 1, position 0 opens
                // ActivityStudents.
                switch (Integer.parseInt(arrayListCatagories.get(position).get("LIST_INDEX"))) {
                    case 0: {
                        //Contacts
                        Intent intResult = new Intent(getActivity(), ActivityContactsDirectory.class);
                        startActivity(intResult);
                        break;
                    }
                    case 1: {
                        //students
                        Intent intResult = new Intent(getActivity(), ActivityStudents.class);
                        startActivity(intResult);
                        break;
                    }
                    case 2: {
                        //work diary
                        Intent intResult = new Intent(getActivity(), ActivityWorkDiary.class);
                        startActivity(intResult);
                        break;
                    }
                    case 3: {
                        //Activities
                        Intent intResult = new Intent(getActivity(), ActivityActivities.class);
                        startActivity(intResult);
                        break;
                    }
                    case 4: {
                        //Attendance
                        Intent intResult = new Intent(getActivity(), ActivityAttendance.class);
                        startActivity(intResult);
                        break;
                    }
                    case 5: {
                        Intent intResult = new Intent(getActivity(), ActivityTimeTable.class);
                        startActivity(intResult);
                        break;
                    }
                    case 6: {
                        //Events Calendar
                        Intent intResult = new Intent(getActivity(), ActivityEventsCalendar.class);
                        startActivity(intResult);
                        break;
                    }
                    case 7: {
                        //notifications
                        Intent intResult = new Intent(getActivity(), ActivityNotifications.class);
                        startActivity(intResult);
                        break;
                    }
                    case 8: {
                        //message options
                        Intent intResult = new Intent(getActivity(), ActivityMessageOptions.class);
                        startActivity(intResult);
                        break;
                    }
                    case 9: {
                        //exam result
                        Intent intResult = new Intent(getActivity(), ActivityExamResult.class);
                        startActivity(intResult);
                        break;
                    }
                    case 10: {
                        //accounts
                        Intent intResult = new Intent(getActivity(), ActivityAccountsFee.class);
                        startActivity(intResult);
                        break;
                    }
                    case 11: {
                        //complaint
                        Intent intResult = new Intent(getActivity(), ActivityComplaints.class);
                        startActivity(intResult);
                        break;
                    }
                    case 12: {
                        //Settings
                        try {
                            Intent intResult = new Intent(getActivity(), ActivityUserProfile.class);
                            // The stored user JSON is parsed and serialised again before being
                            // passed; if it does not parse, the JSONException is caught and no
                            // screen opens.
                            intResult.putExtra("ProfileInfo", new JSONObject(AppGlobal.readString(appContext, "userObject", "")).toString());
                            intResult.putExtra("isForProfile", true);
                            startActivity(intResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        });
    }

    //To inflate grid view items
    public void InitilizeHomeScreen(int i) {
        // Rebuilds the list from scratch on each call; the argument only decides whether a new
        // adapter is set (0) or the existing one receives the new list.
        arrayListCatagories = new ArrayList<HashMap<String, String>>();
        JSONObject objRole = null;
        try {
            // role_id from the stored user JSON decides which tiles are kept.
            objRole = new JSONObject(AppGlobal.readString(appContext, "userObject", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int intRoleId = objRole.optInt("role_id");
        FloatingActionButton fab = (FloatingActionButton) mMainView.findViewById(R.id.fab);
        // Hidden here; its listener starts the scanner with RC_BARCODE_CAPTURE, and
        // onActivityResult handles what the scanner returns.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launch barcode scanner activity
                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                startActivityForResult(intent, RC_BARCODE_CAPTURE);
            }
        });
        // Worked counts: index 8 is dropped for every role, so administrators and vice principals
        // see 12 tiles; a student loses 0, 1, 8 and 11 and sees 9; a clerk loses 0, 2, 3, 8 and 11
        // and sees 8; any other role loses 0 and 8 and sees 11.
        for (short shrIndex = 0; shrIndex < 13; shrIndex++) {
            // Contacts are shown only to administrators and vice principals
            if (intRoleId != AppGlobal.Role_Administrator && intRoleId != AppGlobal.Role_V_Principal && shrIndex == 0) {
                continue;
            }
            if (intRoleId == AppGlobal.Role_Student && shrIndex == 1) {
                continue;
            }
            if (intRoleId == AppGlobal.Role_CLERK && (shrIndex == 2 || shrIndex == 3 || shrIndex == 8 || shrIndex == 11)) {
                continue;
            }
            if (shrIndex == 8 || (intRoleId == AppGlobal.Role_Student && shrIndex == 11)) {
                continue;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            // LIST_INDEX keeps the unfiltered index so the click handler can find the target
            // screen after tiles are skipped.
            map.put("LIST_INDEX", String.valueOf(shrIndex));
            map.put("HOME_STRING", getResources().getString(mStringIds[shrIndex]));
            // The drawable id is stored as a decimal string, since the map holds only strings, and
            // getView parses it back.
            map.put("HOME_ICON", String.valueOf(mBitmapIds[shrIndex]));
            arrayListCatagories.add(map);
        }
        if (i == 0) {
            homeGridAdapter = new HomeGridAdapter(getActivity(), arrayListCatagories);
            gridViewCatagory.setAdapter(homeGridAdapter);
        } else {
            // The outer class assigns the adapter's private data field directly;
            // notifyDataSetChanged then makes the grid read getCount and getView again. This
            // branch needs an earlier call with 0, which creates homeGridAdapter.
            homeGridAdapter.data = arrayListCatagories;
            homeGridAdapter.notifyDataSetChanged();
        }
    }

    /** A scanned card: the students whose ID it carries go to ActivityStudentsForQR. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scanner result is handled; the 255 results from the local-record
        // screens and cancelled scans fall through.
        if (requestCode == RC_BARCODE_CAPTURE && resultCode == Activity.RESULT_OK) {
            final String code = data.getStringExtra(BarcodeCaptureActivity.BarcodeObject);
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            // The token is built from the stored email and password; class_id and section_id of 0
            // are sent with it, and the reply is then filtered locally by the scanned code.
            params.put("token", AppGlobal.getToken(AppGlobal.readString(appContext, "userEmail", ""), AppGlobal.readString(appContext, "password", "")));
            params.put("class_id", 0);
            params.put("section_id", 0);
            new AsyncTaskBackgroundProcess(appContext, params, "getStudentsRecordNew", new OnAsyncRequestCompleted() {
                @Override
                public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject result) {
                    // Any missing level (null result, no result object, no Students array) leaves
                    // students null, so the loop below runs zero times.
                    JSONArray students = result == null || result.optJSONObject("result") == null ? null : result.optJSONObject("result").optJSONArray("Students");
                    JSONArray matches = new JSONArray();
                    for (int i = 0; students != null && i < students.length(); i++) {
                        // Exact string match of each student's ID against the scanned text;
                        // several students with the same ID all match.
                        if (students.optJSONObject(i).optString("ID").equals(code)) {
                            matches.put(students.optJSONObject(i));
                        }
                    }
                    // The screen opens even when nothing matched, receiving the text of an empty
                    // JSON array.
                    startActivity(new Intent(appContext, ActivityStudentsForQR.class).putExtra("jsonArrayStudents", matches.toString()));
                }
            }).execute();
        }
    }

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so each view lifetime pairs
     * one registration with one removal.
     */
    private final BroadcastReceiver thumbnailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new adapter makes the pager instantiate its pages again, and instantiateItem then
            // decodes the newly saved files; without DOWNSTATUS true, or before mResources is set,
            // nothing changes.
            if (intent.getBooleanExtra("DOWNSTATUS", false) && mResources != null) {
                mViewPager.setAdapter(new CustomPagerAdapter(appContext));
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the receiver here matches its registration in onCreateView; stopping the timer
        // ends page changes posted to a destroyed view.
        appContext.unregisterReceiver(thumbnailReceiver);
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
    }

    /**
     * Returns true when SMS_FEATURED rows were read and the pager set up, false when the query
     * gives null or a NullPointerException occurs, for example when getActivity() is null after
     * detachment. Each call replaces mResources, NUM_PAGES and objAppGlobal.arrayListThumbs.
     */
    private boolean GetFeatured(final Context appContext) {
        try {

            // Sorting case-insensitively by ImageFileName fixes the page order; each row must
            // supply ThumbnailUrl and ImageFileName as strings, or the casts throw.
            ArrayList<HashMap<String, Object>> listFeatured = objAppGlobal.SelectRecordWithColID(appContext, "SELECT * FROM SMS_FEATURED ORDER BY ImageFileName COLLATE NOCASE ASC;");

            if (listFeatured != null) {
                mResources = new String[listFeatured.size()];
                NUM_PAGES = listFeatured.size();
                // A fresh list is assigned on each call, so only files still missing after this
                // pass are queued.
                objAppGlobal.arrayListThumbs = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < NUM_PAGES; i++) {
                    HashMap<String, Object> row = listFeatured.get(i);
                    String strImageUrl = (String) row.get("ThumbnailUrl");
                    String strFileName = (String) row.get("ImageFileName");
                    mResources[i] = strFileName;
                    File clsFile = new File(getActivity().getExternalCacheDir(), strFileName);
                    // A zero-length file counts as missing, so an interrupted download is queued
                    // again; Position records the page index of the entry.
                    if (!clsFile.exists() || clsFile.length() == 0) {
                        HashMap<String, String> arrayListArguments = new HashMap<String, String>();
                        arrayListArguments.put("Position", String.valueOf(i));
                        arrayListArguments.put("ThumbnailUrl", strImageUrl);
                        arrayListArguments.put("ImageFileName", strFileName);
                        objAppGlobal.arrayListThumbs.add(arrayListArguments);
                    }
                }
                if (objAppGlobal.arrayListThumbs.size() > 0) {
                    // The service is started only when something is queued; otherwise every page
                    // is shown from the cache.
                    appContext.startService(new Intent(appContext, ThumbnailDownloadService.class));
                }
                // The adapter is set even while downloads run; a page whose file is not there yet
                // keeps the layout's own image until the broadcast rebuilds the pager.
                mCustomPagerAdapter = new CustomPagerAdapter(appContext);
                mViewPager.setAdapter(mCustomPagerAdapter);
                //After setting the adapter use the timer
                final Handler handler = new Handler();
                final Runnable Update = new Runnable() {
                    public void run() {
                        // Wraps at the end: with NUM_PAGES 3 the ticks show pages 0, 1 and 2, then
                        // currentPage equals 3, is reset, and page 0 follows again.
                        if (currentPage == NUM_PAGES) {
                            currentPage = 0;
                        }
                        mViewPager.setCurrentItem(currentPage++, true);
                    }
                };

                // Cancelling the old timer first keeps a second GetFeatured call, such as the one
                // after the sync, from leaving two swipe timers running at once.
                if (swipeTimer != null) {
                    swipeTimer.cancel();
                }
                swipeTimer = new Timer();
                swipeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(Update);
                    }
                }, 1000, 5000);
                return true;
            } else {
                return false;
            }

        } catch (NullPointerException nex) {
            return false;
        }
    }

    /**
     * Loads rows and queues missing files the same way as GetFeatured, but when any file is
     * missing it only starts the download service and leaves the pager and timer as they were; the
     * pager is set and the timer started only when every image is already cached.
     */
    private boolean GetFeaturedOnceCached(final Context appContext) {
        try {

            ArrayList<HashMap<String, Object>> listFeatured = objAppGlobal.SelectRecordWithColID(appContext, "SELECT * FROM SMS_FEATURED ORDER BY ImageFileName COLLATE NOCASE ASC;");

            if (listFeatured != null) {
                mResources = new String[listFeatured.size()];
                NUM_PAGES = listFeatured.size();
                objAppGlobal.arrayListThumbs = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < NUM_PAGES; i++) {
                    HashMap<String, Object> row = listFeatured.get(i);
                    String strImageUrl = (String) row.get("ThumbnailUrl");
                    String strFileName = (String) row.get("ImageFileName");
                    mResources[i] = strFileName;
                    File clsFile = new File(getActivity().getExternalCacheDir(), strFileName);
                    if (!clsFile.exists() || clsFile.length() == 0) {
                        HashMap<String, String> arrayListArguments = new HashMap<String, String>();
                        arrayListArguments.put("Position", String.valueOf(i));
                        arrayListArguments.put("ThumbnailUrl", strImageUrl);
                        arrayListArguments.put("ImageFileName", strFileName);
                        objAppGlobal.arrayListThumbs.add(arrayListArguments);
                    }
                }
                if (objAppGlobal.arrayListThumbs.size() > 0) {
                    Intent intentDownloader = new Intent(getActivity(), ThumbnailDownloadService.class);
                    getActivity().startService(intentDownloader);
                } else {
                    mCustomPagerAdapter = new CustomPagerAdapter(appContext);
                    mViewPager.setAdapter(mCustomPagerAdapter);
                    final Handler handler = new Handler();
                    final Runnable Update = new Runnable() {
                        public void run() {
                            if (currentPage == NUM_PAGES) {
                                currentPage = 0;
                            }
                            mViewPager.setCurrentItem(currentPage++, true);
                        }
                    };

                    if (swipeTimer != null) {
                        swipeTimer.cancel();
                    }
                    swipeTimer = new Timer();
                    swipeTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(Update);
                        }
                    }, 1000, 5000);
                }
                return true;
            } else {
                return false;
            }

        } catch (NullPointerException nex) {
            return false;
        }
    }

    /**
     * Fetches the whole class, section, student and parent tree and rebuilds the four local tables
     * from it. The tables are dropped and recreated before the response is parsed, so if parsing
     * throws, the rows saved up to that point stay and the rest are absent.
     */
    private void getStudentsFromService() {
        Map<String, Object> mapRequestParams = new LinkedHashMap<String, Object>();
        AppGlobal.userEmail = AppGlobal.readString(appContext, "userEmail", "");
        AppGlobal.password = AppGlobal.readString(appContext, "password", "");
        mapRequestParams.put("token", AppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));

        new AsyncTaskBackgroundProcess(appContext, mapRequestParams, "getStudentsRecord", new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject result) {
                // The shared refresh flag is cleared on every response, success or not.
                AppGlobal.isSwipeRefresh = false;
                try {
                    if (result != null) {
                        if (result.optBoolean("success")) {
                            // Tables are dropped only when success is true; a failed or null
                            // response leaves the existing tables untouched.
                            objAppGlobal.ExecuteQuery(appContext, "DROP TABLE IF EXISTS SMS_CLASSES;");
                            objAppGlobal.ExecuteQuery(appContext, "DROP TABLE IF EXISTS SMS_SECTIONS;");
                            objAppGlobal.ExecuteQuery(appContext, "DROP TABLE IF EXISTS SMS_STUDENTS;");
                            objAppGlobal.ExecuteQuery(appContext, "DROP TABLE IF EXISTS SMS_PARENTS;");

                            //Re-create table structure
                            objAppGlobal.ExecuteQuery(appContext, AppGlobal.CREATE_QUERY_SMS_CLASSES);
                            objAppGlobal.ExecuteQuery(appContext, AppGlobal.CREATE_QUERY_SMS_SECTIONS);
                            objAppGlobal.ExecuteQuery(appContext, AppGlobal.CREATE_QUERY_SMS_STUDENTS);
                            objAppGlobal.ExecuteQuery(appContext, AppGlobal.CREATE_QUERY_SMS_PARENTS);

                            // getJSONObject throws if result is missing, and the outer catch then
                            // leaves the freshly emptied tables as they are.
                            JSONObject arrayJsonResposeData = result.getJSONObject("result");
                            if (arrayJsonResposeData != null && arrayJsonResposeData.length() > 0) {
                                if (arrayJsonResposeData.has("classes")) {
                                    JSONArray arrayJsonClasses = arrayJsonResposeData.getJSONArray("classes");
                                    if (arrayJsonClasses != null && arrayJsonClasses.length() > 0)
                                        //loop through all the classes from the response
                                        for (int clsIndex = 0; clsIndex < arrayJsonClasses.length(); clsIndex++) {
                                            JSONObject jsonObjClass = arrayJsonClasses.getJSONObject(clsIndex);
                                            saveClasses(appContext, jsonObjClass);
                                            if (jsonObjClass.has("Sections")) {
                                                JSONArray arrayJsonSections = jsonObjClass.getJSONArray("Sections");
                                                if (arrayJsonSections != null && arrayJsonSections.length() > 0) {
                                                    //loop through all the sections from the response
                                                    for (int secIndex = 0; secIndex < arrayJsonSections.length(); secIndex++) {
                                                        JSONObject jsonObjSection = arrayJsonSections.getJSONObject(secIndex);
                                                        // Parent ids come from the enclosing objects through
                                                        // optLong, which yields 0 when ID is missing or not
                                                        // convertible to a number, so the child rows then
                                                        // carry 0 as their ClassID, SectionID or StudentID.
                                                        long lngClassId = jsonObjClass.optLong("ID");
                                                        saveSections(appContext, lngClassId, jsonObjSection);
                                                        if (jsonObjSection.has("Students")) {
                                                            JSONArray arrayJsonStudents = jsonObjSection.getJSONArray("Students");
                                                            if (arrayJsonStudents != null && arrayJsonStudents.length() > 0) {
                                                                //loop through all the student from the response
                                                                for (int stuIndex = 0; stuIndex < arrayJsonStudents.length(); stuIndex++) {
                                                                    JSONObject jsonObjStudent = arrayJsonStudents.getJSONObject(stuIndex);
                                                                    long lngSectionId = jsonObjSection.optLong("ID");
                                                                    long lngStudentId = jsonObjStudent.optLong("ID");
                                                                    saveStudents(appContext, lngClassId, lngSectionId, jsonObjStudent);
                                                                    if (jsonObjStudent.has("Parents")) {
                                                                        JSONArray arrayJsonParents = jsonObjStudent.getJSONArray("Parents");
                                                                        if (arrayJsonParents != null && arrayJsonParents.length() > 0) {
                                                                            //loop through all the parents from the response
                                                                            for (int prtIndex = 0; prtIndex < arrayJsonParents.length(); prtIndex++) {
                                                                                JSONObject jsonObjParent = arrayJsonParents.getJSONObject(prtIndex);
                                                                                // Each parent row carries the ids of the student,
                                                                                // class and section it was nested under, so a parent
                                                                                // listed under two students is inserted once per
                                                                                // student.
                                                                                saveParents(appContext, lngStudentId, lngClassId, lngSectionId, jsonObjParent);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).execute();
    }

    /**
     * Opens the database, inserts one SMS_CLASSES row with ID and Name, and closes it again, so a
     * sync opens and closes the database once per saved row. SQLiteDatabase.insert reports a
     * failed insert by returning -1 rather than throwing, and that value is not checked.
     */
    public void saveClasses(Context appContext, JSONObject objData) {
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = appContext.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);
            ContentValues objCntValues = new ContentValues();
            //Insert record into class table
            objCntValues.put("ID", objData.optString("ID"));
            objCntValues.put("Name", objData.optString("Name"));
            sqliteDatabase.insert("SMS_CLASSES", null, objCntValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
    }

    /**
     * Same pattern as saveClasses for SMS_SECTIONS, with the enclosing class id stored as ClassID.
     */
    public void saveSections(Context appContext, long lngClassId, JSONObject objData) {
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = appContext.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);
            ContentValues objCntValues = new ContentValues();
            //Insert record into section table
            objCntValues.put("ID", objData.optString("ID"));
            objCntValues.put("Name", objData.optString("Name"));
            objCntValues.put("ClassID", lngClassId);
            sqliteDatabase.insert("SMS_SECTIONS", null, objCntValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
    }

    /**
     * Inserts one SMS_STUDENTS row; text fields are copied as strings, missing ones become empty
     * strings, and the class and section ids come from the caller.
     */
    public void saveStudents(Context appContext, long lngClassId, long lngSectionId, JSONObject objData) {
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = appContext.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);
            ContentValues objCntValues = new ContentValues();
            //Insert record into student table
            objCntValues.put("ID", objData.optString("ID"));
            objCntValues.put("Name", objData.optString("Name"));
            objCntValues.put("Phone", objData.optString("Phone"));
            objCntValues.put("Gender", objData.optString("Gender"));
            objCntValues.put("Email", objData.optString("Email"));
            objCntValues.put("Birthday", objData.optString("Birthday"));
            objCntValues.put("Address", objData.optString("Address"));
            objCntValues.put("Profile_photo", objData.optString("Profile_photo"));
            objCntValues.put("ClassID", lngClassId);
            objCntValues.put("SectionID", lngSectionId);
            sqliteDatabase.insert("SMS_STUDENTS", null, objCntValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
    }

    /**
     * Inserts one SMS_PARENTS row linked to its student, class and section through the ids passed
     * in, using the same open, insert and close pattern.
     */
    public void saveParents(Context appContext, long lngStudentId, long lngClassId, long lngSectionId, JSONObject objData) {
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = appContext.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);
            ContentValues objCntValues = new ContentValues();
            //Insert record into parent table
            objCntValues.put("ID", objData.optString("ID"));
            objCntValues.put("StudentID", lngStudentId);
            objCntValues.put("Name", objData.optString("Name"));
            objCntValues.put("Phone", objData.optString("Phone"));
            objCntValues.put("Gender", objData.optString("Gender"));
            objCntValues.put("Email", objData.optString("Email"));
            objCntValues.put("Birthday", objData.optString("Birthday"));
            objCntValues.put("Address", objData.optString("Address"));
            objCntValues.put("Profile_photo", objData.optString("Profile_photo"));
            objCntValues.put("ClassID", lngClassId);
            objCntValues.put("SectionID", lngSectionId);
            sqliteDatabase.insert("SMS_PARENTS", null, objCntValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
    }

    /**
     * Grid adapter over the list built by InitilizeHomeScreen; the fragment swaps its data field
     * and calls notifyDataSetChanged when that list is rebuilt.
     */
    public class HomeGridAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String, String>> data;

        private LayoutInflater inflater = null;

        public HomeGridAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
            activity = a;
            data = d;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the map; the click listener reads the map
            // through arrayListCatagories instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                View vi = convertView;
                // A recycled view is reused, with only its text and image replaced below.
                if (convertView == null)
                    vi = inflater.inflate(R.layout.layout_activity_main, null);

                //Controls
                ImageView imageView = (ImageView) vi.findViewById(R.id.imgCatIcon);
                TextView txtView = (TextView) vi.findViewById(R.id.txtCatTitle);

                HashMap<String, String> item = data.get(position);
                txtView.setText(item.get("HOME_STRING"));
                // HOME_ICON holds the drawable id as a decimal string, parsed back here.
                imageView.setImageResource(Integer.parseInt(item.get("HOME_ICON")));
                return vi;
            } catch (Exception e) {
                // Any failure is written to the app log with its stack trace, and null is returned
                // for that position.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                objAppGlobal.WriteLog(appContext, "", errors.toString());
            }
            return null;
        }
    }

    /**
     * Banner pager adapter; it reads the outer mResources on every call, and GetFeatured and the
     * broadcast receiver set a new instance after changing that array.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Page count follows the current mResources length; three featured rows give three
            // pages.
            return mResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by the inflated view itself, which instantiateItem returns as
            // the page key.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.layout_featured_items, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full resolution.
            options.inSampleSize = 1;
            // Reads the file from the same external cache directory GetFeatured checks; decodeFile
            // returns null for a missing or undecodable file, and the ImageView then keeps
            // whatever the layout sets.
            Bitmap bmp = BitmapFactory.decodeFile(getActivity().getExternalCacheDir() + File.separator + mResources[position], options);

            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            }

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of layout_featured_items to be a LinearLayout, as
            // isViewFromObject also assumes.
            container.removeView((LinearLayout) object);
        }
    }
}
