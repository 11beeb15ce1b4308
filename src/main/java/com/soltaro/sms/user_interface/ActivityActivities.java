/*
 * Shows a list of school activities (image and video files) fetched from the server for a chosen
 * class, section and date range, grouped under day headers. The date fields are set through a date
 * picker. Class and section are picked in ActivityCustomDialog, started for a result.
 * onActivityResult stores the pick in static fields and calls getActivitiesFromService, which
 * posts the token, filters and dates. The reply is tagged with HeaderDate values and bound through
 * ActivitiesAdapter, and administrators can flip a row's publish state through PublishedActivity.
 * The static AppGlobal.isSwipeRefresh flag keeps swipe refreshes from overlapping and is cleared
 * in every request callback; onCreate itself starts no fetch.
 */
package com.soltaro.sms.user_interface;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.ActivityCustomDialog;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.bitmap_utility.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer listener so that menu picks in the navigation view reach
 * onNavigationItemSelected.
 */
public class ActivityActivities extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to the activity itself in onCreate and used as the context for intents, dialogs,
     * preferences and database helpers.
     */
    Context appContext;
    private ListView listViewCommon;
    RelativeLayout layoutNoData;
    ArrayList<HashMap<String, String>> arrayList;
    SimpleAdapter simpleadapter = null;
    LinearLayout layoutFilters;
    TextView edtxtFilterStartDate, edtxtFilterEndDate;
    /**
     * year, month and day hold the date last picked in showDateTimeDialog, with month zero-based
     * as Calendar gives it.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Reset to false each time a date dialog opens, so that only the first onDateSet of that
     * dialog writes a date.
     */
    public static boolean isDateFired;
    AppGlobal objAppGlobal;
    NavigationView navigationView;
    TextView txtClasses, txtSections;
    /**
     * The selection fields are static, so they outlive one instance of this screen and are read by
     * every request it builds. Class ID 0 is the "General Activities" entry.
     */
    static long selectedClassID;
    static String selectedClassName = "";
    static long selectedSectionID;
    static String selectedSectionName = "";
    private SwipeRefreshLayout swipeRefreshList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities);

        appContext = this;
        // While this shared flag is true, a swipe starts no request; clearing it here lets the
        // first swipe on this screen load.
        AppGlobal.isSwipeRefresh = false;

        objAppGlobal = (AppGlobal) appContext.getApplicationContext();

        InitMenuAndDrawer();

        swipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshList);
        swipeRefreshList.setColorSchemeResources(android.R.color.holo_blue_dark);
        swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag stays set until a request callback clears it, so a swipe made while a
                // load is running is ignored.
                if (!AppGlobal.isSwipeRefresh) {
                    AppGlobal.isSwipeRefresh = true;
                    getActivitiesFromService();
                }
            }
        });

        try {
            // The stored profile JSON supplies role_id for the static roleID, which the adapter
            // and onActivityResult read. If the string is empty or malformed, the parse throws and
            // roleID keeps its earlier value.
            String UserObject = AppGlobal.readString(appContext, "userObject", "");
            JSONObject userObject = new JSONObject(UserObject);
            roleID = userObject.optInt("role_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        layoutNoData = (RelativeLayout) findViewById(R.id.layoutNoData);
        listViewCommon = (ListView) findViewById(R.id.listViewCommon);


        //Filter section
        layoutFilters = (LinearLayout) findViewById(R.id.layoutFilters);
        edtxtFilterStartDate = (TextView) findViewById(R.id.edtxtFilterStartDate);
        edtxtFilterEndDate = (TextView) findViewById(R.id.edtxtFilterEndDate);
        edtxtFilterStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimeDialog(edtxtFilterStartDate);
            }
        });
        edtxtFilterEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimeDialog(edtxtFilterEndDate);
            }
        });
        // The filter defaults to a range ending today in yyyy-MM-dd form; the start comes from
        // AppGlobal for -360 days. Both texts are sent unchanged as startDate and endDate.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(new Date());
        String DateBefore360Days = objAppGlobal.getDateBeforeGivinDays(-360);
        edtxtFilterStartDate.setText(DateBefore360Days);
        edtxtFilterEndDate.setText(formattedDate);

        //Selection Class & Section
        layoutFilters = (LinearLayout) findViewById(R.id.layoutFilters);
        txtClasses = (TextView) findViewById(R.id.txtClasses);
        txtSections = (TextView) findViewById(R.id.txtSections);
        // Builds the class picker list. It begins with ID 0 "General Activities". A teacher or
        // student gets one more entry for their own class, and the section from their profile is
        // preset. Any other role gets every row of SMS_CLASSES.
        txtClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONArray jsonArray = new JSONArray();

                    JSONObject jsonObjectGenral = new JSONObject();
                    jsonObjectGenral.put("ID", 0);
                    jsonObjectGenral.put("Name", "General Activities");
                    jsonArray.put(jsonObjectGenral);

                    //if user is Teacher or Student then he will select only class in filter list.
                    JSONObject userObject = new JSONObject(AppGlobal.readString(appContext, "userObject", ""));
                    int roleID = userObject.optInt("role_id");
                    if (roleID == AppGlobal.Role_Teacher || roleID == AppGlobal.Role_Student) {
                        String UserClass_ID = userObject.optString("class");
                        String UserSection_ID = userObject.optString("section");
                        // Empty profile values become "0" before parseInt. For example, class "7"
                        // with section "" gives selectedClassID 7 and selectedSectionID 0. A
                        // non-numeric value throws, the outer catch takes it, and no dialog opens.
                        if (UserClass_ID.compareTo("") == 0) UserClass_ID = "0";
                        if (UserSection_ID.compareTo("") == 0) UserSection_ID = "0";

                        selectedClassID = Integer.parseInt(UserClass_ID);
                        selectedSectionID = Integer.parseInt(UserSection_ID);

                        JSONObject jsonObjectClass = new JSONObject();
                        jsonObjectClass.put("ID", selectedClassID);
                        jsonObjectClass.put("Name", "Class Activities");
                        jsonArray.put(jsonObjectClass);
                    } else {
                        //Get Classes from Database SMS_CLASSES
                        JSONArray jsonClasses = objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_CLASSES;");
                        for (int i = 0; i < jsonClasses.length(); i++) {
                            jsonArray.put(jsonClasses.optJSONObject(i));
                        }
                    }
                    if (jsonArray.length() > 0) {
                        Intent intent = new Intent(appContext, ActivityCustomDialog.class);
                        intent.putExtra("jsonArray", jsonArray.toString());
                        intent.putExtra("Request", AppGlobal.SelectClass);
                        // The request code is also passed as the "Request" extra. The reply comes
                        // back to the SelectClass branch of onActivityResult as a "ResultObject"
                        // JSON string.
                        startActivityForResult(intent, AppGlobal.SelectClass);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        txtSections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Get Section from Database
                String query = "SELECT * FROM SMS_SECTIONS WHERE ClassID =" + selectedClassID + ";";
                JSONArray jsonArray = objAppGlobal.SelectRecordFromDatabse(appContext, query);
                if (jsonArray != null && jsonArray.length() > 0) {
                    Intent intent = new Intent(appContext, ActivityCustomDialog.class);
                    intent.putExtra("jsonArray", jsonArray.toString());
                    intent.putExtra("Request", AppGlobal.SelectSection);
                    startActivityForResult(intent, AppGlobal.SelectSection);
                }
            }
        });
    }

    /**
     * Fetches the student list and stores it in AppGlobal.jsonArrayStudents, leaving this screen's
     * list untouched. The filters come from AppGlobal's saved class and section filters, not from
     * this screen's static selection. A parent sends 0 for both.
     */
    public void getStudentRecord() {
        try {
            final Map<String, Object> postDataParams = new LinkedHashMap<String, Object>();
            // The token is built from the stored email and password, which are first copied into
            // AppGlobal's static fields.
            AppGlobal.userEmail = objAppGlobal.readString(appContext, "userEmail", "");
            AppGlobal.password = objAppGlobal.readString(appContext, "password", "");
            postDataParams.put("token", objAppGlobal.getToken(objAppGlobal.userEmail, objAppGlobal.password));
            JSONObject jsonUser = new JSONObject(objAppGlobal.readString(appContext, "userObject", ""));
            int roleID = jsonUser.optInt("role_id");

            //Parent gets no class/section filter
            if (roleID == AppGlobal.Role_Parent) {
                postDataParams.put("class_id", 0);
                postDataParams.put("section_id", 0);
            } else {
                postDataParams.put("class_id", objAppGlobal.getClassFilters(appContext).optInt("ID"));
                postDataParams.put("section_id", objAppGlobal.getSectionFilters(appContext).optInt("ID"));
            }

            AsyncTaskBackgroundProcess postDataBackendAfterDialogResult = new AsyncTaskBackgroundProcess(appContext, postDataParams, "getStudentsRecordNew", new OnAsyncRequestCompleted() {
                @Override
                public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject jsonresult) {
                    AppGlobal.isSwipeRefresh = false;
                    if (jsonresult != null) {
                        try {
                            if (jsonresult.optBoolean("success")) {
                                JSONObject jsonObject = jsonresult.getJSONObject("result");
                                AppGlobal.jsonArrayStudents = jsonObject.optJSONArray("Students");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            postDataBackendAfterDialogResult.execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView and after objAppGlobal is set, since it looks up views and
     * fills the drawer header through AppGlobal. The drawer toggle is synced and then has its
     * indicator turned off, so the toolbar shows the up arrow; that arrow's click finishes the
     * activity.
     */
    public void InitMenuAndDrawer() {
        // Initializing Toolbar and setting it to action bar
        Toolbar tb_toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) tb_toolbar.findViewById(R.id.toolbar_title);
        tb_toolbar.setTitle("");
        toolbar_title.setText("Activities");
        setSupportActionBar(tb_toolbar);

        // Drawer section
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, tb_toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);

        // Navigation View section
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list leaves menu icons in their own colours instead of the theme tint.
        navigationView.setItemIconTintList(null);//this line for displaying icon original color

        //Update user info on navigation menu bar
        objAppGlobal.updateNavigationDrawer(appContext, navigationView);

        //setting on back button toolbar
        tb_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                objAppGlobal.onNavigationItemSelect(appContext, item);
            }
        }, 200);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request code 2 reloads the list; the flag is cleared first so
        // the load is not treated as a running swipe.
        if (resultCode == RESULT_OK && requestCode == 2) {
            //We can do refresh here
            AppGlobal.isSwipeRefresh = false;
            getActivitiesFromService();
        } else if (requestCode == AppGlobal.SelectClass && resultCode == RESULT_OK) {
            //Class selected from the filter dialog
            try {
                String ResultObject = data.getStringExtra("ResultObject");
                JSONObject jsonObject = new JSONObject(ResultObject);
                // optLong returns 0 when "ID" is missing, which sends the pick down the
                // general-activities path.
                selectedClassID = jsonObject.optLong("ID");
                selectedClassName = jsonObject.optString("Name");
                // A new class clears the section, because sections belong to a class and the old
                // one may not be valid; a teacher's or student's own class keeps the section
                // preset from the profile.
                if (selectedClassID == 0 || (roleID != AppGlobal.Role_Teacher && roleID != AppGlobal.Role_Student)) {
                    selectedSectionID = 0;
                }
                selectedSectionName = "";
                // For a teacher whose profile gives class 7 and section 3, picking "Class
                // Activities" keeps selectedSectionID 3 but blanks the section label. The load
                // below then runs with class_id 7 and section_id 3.
                txtClasses.setText(selectedClassName);
                txtSections.setText("");

                // Other classes wait for a section pick before loading; the general entry and a
                // preset section load straight away.
                if (selectedClassID == 0 || selectedSectionID != 0) {
                    getActivitiesFromService();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == AppGlobal.SelectSection && resultCode == RESULT_OK) {
            //Section selected from the filter dialog
            try {
                String ResultObject = data.getStringExtra("ResultObject");
                JSONObject jsonObject = new JSONObject(ResultObject);
                // A section pick keeps the chosen class and always reloads.
                selectedSectionID = jsonObject.optLong("ID");
                selectedSectionName = jsonObject.optString("Name");
                txtSections.setText(selectedSectionName);
                getActivitiesFromService();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the static class and section IDs and the two date texts to "getActivitiesNew", then
     * rebuilds the list from the reply.
     */
    private void getActivitiesFromService() {
        Map<String, Object> postDataParams = new LinkedHashMap<String, Object>();
        AppGlobal.userEmail = objAppGlobal.readString(appContext, "userEmail", "");
        AppGlobal.password = objAppGlobal.readString(appContext, "password", "");
        postDataParams.put("token", objAppGlobal.getToken(objAppGlobal.userEmail, objAppGlobal.password));
        postDataParams.put("class_id", selectedClassID);
        postDataParams.put("section_id", selectedSectionID);
        postDataParams.put("startDate", edtxtFilterStartDate.getText().toString());
        postDataParams.put("endDate", edtxtFilterEndDate.getText().toString());

        AsyncTaskBackgroundProcess postDataBackendAfterDialogResult = new AsyncTaskBackgroundProcess(appContext, postDataParams, "getActivitiesNew", new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject jsonresult) {
                // The spinner and the flag are reset before the reply is checked, so a failed or
                // empty reply still allows the next swipe.
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;

                if (jsonresult != null) {
                    try {
                        if (jsonresult.optBoolean("success")) {
                            JSONObject result = jsonresult.getJSONObject("result");
                            // If the result is empty or has no "activities" key, none of the views
                            // change and the screen keeps what it showed before.
                            if (result != null && result.length() > 0) {
                                if (result.has("activities")) {
                                    JSONArray jsonArray = result.getJSONArray("activities");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        try {
                                            // Tags each item with the day part of activity_date,
                                            // taken as the text before the first space. That day
                                            // is kept only when it differs from the previous
                                            // item's day; otherwise JSON null is stored. For
                                            // example, "D1 x", "D1 y", "D2 z" get D1, null and D2.
                                            // Only neighbouring items share a header.
                                            JSONArray jsonArrayCopy = new JSONArray();
                                            String CheckHeaderDate = "";
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                String SourceDate = jsonObject.optString("activity_date");
                                                // An activity_date without a space makes indexOf
                                                // return -1, so substring throws. The inner catch
                                                // then leaves the list as it was.
                                                String NewHeaderDate = SourceDate.substring(0, SourceDate.indexOf(" "));
                                                if (CheckHeaderDate.compareTo(NewHeaderDate) != 0) {
                                                    CheckHeaderDate = NewHeaderDate;
                                                    jsonObject.put("HeaderDate", NewHeaderDate);
                                                } else {
                                                    jsonObject.put("HeaderDate", JSONObject.NULL);
                                                }
                                                jsonArrayCopy.put(jsonObject);
                                            }

                                            layoutNoData.setVisibility(View.GONE);
                                            listViewCommon.setVisibility(View.VISIBLE);
                                            // A new adapter, with its own two image loaders, is
                                            // built for every successful load.
                                            ActivitiesAdapter activitiesAdapter = new ActivitiesAdapter(ActivityActivities.this, jsonArrayCopy);
                                            listViewCommon.setAdapter(activitiesAdapter);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else //No record found
                                    {
                                        try {
                                            layoutNoData.setVisibility(View.VISIBLE);
                                            listViewCommon.setVisibility(View.GONE);
                                            listViewCommon.setAdapter(null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {
                            try {
                                layoutNoData.setVisibility(View.VISIBLE);
                                listViewCommon.setVisibility(View.GONE);
                                listViewCommon.setAdapter(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null reply leaves the list as it was and only shows a toast.
                    showToast("Record not available.");
                }
            }
        });
        postDataBackendAfterDialogResult.execute();
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds one row per entry of the tagged activities array. getItem and getItemId return fixed
     * values; the click handlers read the row straight from jsonArray by position instead.
     */
    public class ActivitiesAdapter extends BaseAdapter {
        public Context context;
        public ImageLoader imageLoader;
        public ImageLoader imageLoaderActivities;
        String previousRoleName = "";
        ActivityHolder holder = null;
        private LayoutInflater inflater = null;
        JSONArray jsonArray;
        /**
         * Holds the row being bound in getView. Click handlers fetch their row again by position,
         * because by click time this field points at whichever row was bound last.
         */
        JSONObject jsonObject;

        public ActivitiesAdapter(Context context, JSONArray jsonArray) {
            this.context = context;
            this.jsonArray = jsonArray;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The profile loader uses the icon_size dimension in pixels, and the thumbnail loader
            // uses 150. The two loaders are built with different boolean flags.
            int profileSize = (int) (appContext.getResources().getDimension(R.dimen.icon_size));
            int activitiesSize = 150;

            imageLoaderActivities = new ImageLoader(appContext, false, activitiesSize);
            imageLoader = new ImageLoader(appContext, true, profileSize);
        }

        @Override
        public int getCount() {
            return jsonArray.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                jsonObject = jsonArray.getJSONObject(position);
                // A row view is inflated only when the list has none to recycle; its holder rides
                // in the view tag.
                if (convertView == null) {
                    holder = new ActivityHolder();
                    convertView = inflater.inflate(R.layout.layout_activities, null);
                    holder.layoutDate = (RelativeLayout) convertView.findViewById(R.id.layoutDate);
                    holder.txtStringDate = (TextView) convertView.findViewById(R.id.txtStringDate);
                    holder.profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
                    holder.img_thumbnail = (ImageView) convertView.findViewById(R.id.img_thumbnail);
                    holder.txt_filetime = (TextView) convertView.findViewById(R.id.txt_filetime);
                    holder.txt_filename = (TextView) convertView.findViewById(R.id.txt_filename);
                    holder.txt_created = (TextView) convertView.findViewById(R.id.txt_created);
                    holder.img_playround = (ImageView) convertView.findViewById(R.id.img_playround);
                    holder.switchIsPublish = (Switch) convertView.findViewById(R.id.switchIsPublish);
                    convertView.setTag(holder);
                } else holder = (ActivityHolder) convertView.getTag();

                // A recycled view can carry the previous row's visibility, so every optional view
                // is hidden first and shown again only as this row needs.
                holder.layoutDate.setVisibility(View.GONE);
                holder.txtStringDate.setVisibility(View.GONE);
                holder.img_playround.setVisibility(View.GONE);
                holder.txt_filetime.setVisibility(View.GONE);
                holder.switchIsPublish.setVisibility(View.GONE);

                String HeaderDate = jsonObject.optString("HeaderDate");
                // optString turns a JSON null into the text "null", which is why the test looks
                // for that text. A row with no HeaderDate key gets "" and shows an empty header.
                if (HeaderDate != null && !HeaderDate.contains("null")) {
                    holder.layoutDate.setVisibility(View.VISIBLE);
                    holder.txtStringDate.setVisibility(View.VISIBLE);
                } else {
                    holder.layoutDate.setVisibility(View.GONE);
                    holder.txtStringDate.setVisibility(View.GONE);
                }
                holder.txtStringDate.setText(jsonObject.optString("HeaderDate"));


                String FilePath = jsonObject.optString("activity_file");
                // The file name is the last segment after "/"; a path without "/" is shown whole.
                String[] Splites = FilePath.split("/");
                String FileName = Splites[Splites.length - 1];

                int FileType = jsonObject.optInt("activity_file_type");
                int IsPublished = jsonObject.optInt("IsPublished");
                // The publish switch is shown only to administrators and vice principals. For
                // other roles it stays hidden from the reset above.
                if (roleID == AppGlobal.Role_Administrator || roleID == AppGlobal.Role_V_Principal) {
                    holder.switchIsPublish.setVisibility(View.VISIBLE);
                    if (IsPublished == 1) {
                        holder.switchIsPublish.setChecked(true);
                    } else {
                        holder.switchIsPublish.setChecked(false);
                    }
                }
                holder.txt_filename.setText(FileName);
                holder.txt_created.setText(jsonObject.optString("activity_date"));

                // Video rows also show the play overlay and the time text.
                if (FileType == AppGlobal.TYPE_VIDEO) {
                    holder.img_playround.setVisibility(View.VISIBLE);
                    holder.txt_filetime.setVisibility(View.VISIBLE);
                }

                String url = jsonObject.optString("Profile_photo");
                String profileUserPhoto = "";
                // An empty Profile_photo falls back to the default image name, which serves as
                // both the URL and the cached name.
                if (url.length() == 0) {
                    url = "profile_default.png";
                    profileUserPhoto = "profile_default.png";
                } else {
                    Splites = url.split("/");
                    profileUserPhoto = Splites[Splites.length - 1];
                }

                // Rows with IsSharedActivity 0 show the poster's photo, and other rows show the
                // school logo from the stored profile. With an empty logo nothing is loaded, so
                // the view keeps the image it held before.
                if (jsonObject.optInt("IsSharedActivity") == 0) {
                    imageLoader.DisplayUserImage(context, url, holder.profileImage, profileUserPhoto);
                } else {
                    JSONObject object = new JSONObject(AppGlobal.readString(context, "userObject", ""));
                    String school_Logo = object.optString("school_logo");
                    if (school_Logo.length() != 0) {
                        String school_LogoUrl = AppGlobal.logoURL + school_Logo;
                        imageLoader.DisplayUserImage(context, school_LogoUrl, holder.profileImage, school_Logo);
                    }
                }

                // The thumbnail URL is cloudFrontUrl followed by the raw activity_file path.
                imageLoaderActivities.DisplayImage(AppGlobal.cloudFrontUrl + jsonObject.optString("activity_file"), holder.img_thumbnail);
                // Keep this row's switch; the adapter's holder field points to the last bound row
                final Switch rowSwitchIsPublish = holder.switchIsPublish;
                holder.switchIsPublish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Reads the row at click time by position, and keeps the state sent
                            // in it, so the next tap sends the other state.
                            JSONObject object = jsonArray.getJSONObject(position);
                            int IsPublish = object.optInt("IsPublished");
                            if (IsPublish == 1) {
                                rowSwitchIsPublish.setChecked(false);
                                // The row's stored flag flips as soon as the request is started,
                                // whatever the server later replies.
                                PublishedActivity(0, object.optLong("ID"));
                                object.put("IsPublished", 0);
                            } else {
                                rowSwitchIsPublish.setChecked(true);
                                PublishedActivity(1, object.optLong("ID"));
                                object.put("IsPublished", 1);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(position);
                            // The click reads the keys that the row is drawn from.
                            int FileType = jsonObject.optInt("activity_file_type");

                            int VideoID = jsonObject.optInt("ID");
                            String FilePath = jsonObject.optString("activity_file");
                            String videoName = FilePath.substring(FilePath.lastIndexOf("/") + 1);
                            String videoDate = jsonObject.optString("activity_date");

                            if (FileType == AppGlobal.TYPE_VIDEO) {
                                Intent intent = new Intent(appContext, ActivityOfflineGalleryDetail.class);
                                intent.putExtra("VIDEOID", VideoID);
                                intent.putExtra("VIDEOURL", FilePath);
                                intent.putExtra("VIDEONAME", videoName);
                                intent.putExtra("VIDEODATE", videoDate);
                                // Passes the ID, path, last path segment and activity date under
                                // the keys ActivityOfflineGalleryDetail reads.
                                startActivityForResult(intent, 255);
                            } else if (FileType == AppGlobal.TYPE_IMAGES) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // The image URL is cloudFrontUrl plus the stored path; if no
                                    // app can view it, the exception is swallowed and nothing
                                    // happens.
                                    intent.setDataAndType(Uri.parse(AppGlobal.cloudFrontUrl + FilePath), "image/*");
                                    appContext.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public void PlayVideoInFullScreen(String FilePath) {
            int DevicePlayerSettings = AppGlobal.readInteger(appContext, "PLAYER_SETTINGS", 0);
            if (DevicePlayerSettings == 0) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(FilePath), "video/h264");
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        showVlcPlayereNotFoundDialog();
                    }
                } else {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(FilePath), "video/*");
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        showVlcPlayereNotFoundDialog();
                    }
                }
            } else if (DevicePlayerSettings == 1) {
                try {
                    Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                    vlcIntent.setPackage("org.videolan.vlc");
                    vlcIntent.setDataAndType(Uri.parse(FilePath), "video/h264");
                    startActivity(vlcIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    showVlcPlayereNotFoundDialog();
                }
            }
        }

        /**
         * The dialog cannot be dismissed by back or an outside tap, and both buttons finish this
         * activity. "Settings" opens ActivityWorkDiary; if that start fails, it opens a store page
         * in a view intent instead.
         */
        public void showVlcPlayereNotFoundDialog() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
            alertDialogBuilder.setTitle("Media Error");
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
            alertDialogBuilder.setMessage("We are unable to play video using your default player, please go to \u201cVideo and Network Settings\u201d and change your default player.");
            alertDialogBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Intent intent = new Intent(appContext.getApplicationContext(), ActivityWorkDiary.class);
                        startActivity(intent);
                        finish();
                    } catch (android.content.ActivityNotFoundException ex) {
                        Intent vlcIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?hl=en&id=org.videolan.vlc"));
                        startActivity(vlcIntent);
                    }
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.create().show();
        }
    }

    /**
     * Caches the views of one layout_activities row so getView avoids repeated lookups; getView
     * binds nine of these fields.
     */
    class ActivityHolder {
        LinearLayout layout_pending;
        ImageView img_playround;
        LinearLayout layout_uploading;
        ImageView img_thumbnail;
        ProgressBar progress_upload;
        ImageView img_upload;
        ImageView img_delete;
        ImageView img_check;
        TextView txt_created;
        TextView txt_filename;
        TextView txt_filetime;
        TextView txt_upload_progress;
        ImageView imgPauseUploading;
        ImageView imgResumeUploading;
        ImageView imgCancelUpload;
        ImageView imgDownload;
        ImageView profileImage;
        RelativeLayout layoutDate;
        TextView txtStringDate;
        Switch switchIsPublish;
    }

    /**
     * Posts the new state to "publishActivity". Only on a success reply does it write the same
     * IsPublished value into the SMS_SERVER_ACTIVITIES row with that ActivityID. It also stops the
     * spinner and clears the refresh flag like the list load does.
     */
    private void PublishedActivity(final int IsPublish, final long ActivityID) {
        Map<String, Object> postDataParams = new LinkedHashMap<String, Object>();
        AppGlobal.userEmail = objAppGlobal.readString(appContext, "userEmail", "");
        AppGlobal.password = objAppGlobal.readString(appContext, "password", "");
        postDataParams.put("token", objAppGlobal.getToken(objAppGlobal.userEmail, objAppGlobal.password));
        postDataParams.put("activity_id", ActivityID);
        postDataParams.put("IsPublished", IsPublish);

        AsyncTaskBackgroundProcess postDataBackendAfterDialogResult = new AsyncTaskBackgroundProcess(appContext, postDataParams, "publishActivity", new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject jsonresult) {
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;

                if (jsonresult != null) {
                    try {
                        if (jsonresult.optBoolean("success")) {
                            String Query = "UPDATE SMS_SERVER_ACTIVITIES SET IsPublished = " + IsPublish + " WHERE ActivityID = " + ActivityID + " ;";
                            objAppGlobal.ExecuteQuery(appContext, Query);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        postDataBackendAfterDialogResult.execute();
    }

    /**
     * Set from the stored profile in onCreate and shared by all instances. The adapter's switch
     * and onActivityResult's section rule both depend on it.
     */
    static int roleID;

    /**
     * Inserts one server activity into SMS_SERVER_ACTIVITIES and opens and closes the database on
     * each call. FileSize is always stored as 0. SQLiteDatabase.insert reports a failed insert by
     * returning -1 rather than throwing.
     */
    public void saveActivities(Context context, long ClassID, long SectionID, JSONObject jsonObject) {
        SQLiteDatabase db = null;
        try {
            /* Open/Create Database */
            db = context.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);

            ContentValues contentValues = new ContentValues();
            contentValues.put("FilePath", jsonObject.optString("activity_file"));
            String FilePath = jsonObject.optString("activity_file");
            // Takes the text after the last "/"; with no "/", lastIndexOf gives -1 and the whole
            // path is kept.
            String FileName = FilePath.substring(FilePath.lastIndexOf("/") + 1, FilePath.length());
            contentValues.put("FileName", FileName);
            contentValues.put("FileSize", 0);
            contentValues.put("FileType", jsonObject.optString("activity_file_type"));
            FilePath = jsonObject.optString("activity_file");
            // The thumbnail path swaps the last three characters for "png", so "a/clip.mp4"
            // becomes "a/clip.png". Paths of three characters or fewer are stored unchanged.
            if (FilePath.length() > 3) {
                FilePath = FilePath.substring(0, FilePath.length() - 3) + "png";
            }
            contentValues.put("ThumbnailUrl", FilePath);
            contentValues.put("Duration", jsonObject.optString("duration"));
            contentValues.put("CreatedDate", jsonObject.optString("activity_date"));
            contentValues.put("ActivityDetail", jsonObject.optString("activity_text"));
            contentValues.put("IsSharedActivity", jsonObject.optString("school_activity"));
            contentValues.put("ClassID", ClassID);
            contentValues.put("SectionID", SectionID);
            contentValues.put("Profile_photo", jsonObject.optString("Profile_photo"));
            contentValues.put("ActivityID", jsonObject.optString("ID"));
            contentValues.put("IsPublished", jsonObject.optInt("IsPublished"));
            db.insert("SMS_SERVER_ACTIVITIES", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Opens the picker at today's date, not at the field's current value. It writes the pick into
     * the given field and does not reload the list; the new range applies at the next fetch.
     */
    public void showDateTimeDialog(final TextView txtvwDate) {
        // Process to get Current Date
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        isDateFired = false;
        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(appContext,
                R.style.AlertDialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Display Selected date in textbox
                        if (view.isShown() && !isDateFired) {
                            isDateFired = true;
                            ActivityActivities.this.year = year;
                            ActivityActivities.this.month = monthOfYear;
                            ActivityActivities.this.day = dayOfMonth;
                            StringBuilder day_month_year = new StringBuilder();
                            // The month is zero-based, so picking the third month, day 5, writes
                            // year-03-05. %02d pads month and day to two digits.
                            day_month_year.append(String.format("%02d", ActivityActivities.this.year)).append("-").append(String.format("%02d", ActivityActivities.this.month + 1)).append("-").append(String.format("%02d", ActivityActivities.this.day));
                            // If the start field is empty, it receives the same date, so a range
                            // never goes out with a blank start.
                            if (edtxtFilterStartDate.length() == 0)
                                edtxtFilterStartDate.setText(day_month_year);
                            txtvwDate.setText(day_month_year);
                        }
                    }
                }, year, month, day);
        dpd.show();
    }
}
