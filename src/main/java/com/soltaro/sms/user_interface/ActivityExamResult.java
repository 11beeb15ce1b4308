/*
 * Shows exam results for one or more students, fetched from the remote "examsReportNew" request
 * and drawn as rows in a vertical container. Class and section filters come from the local
 * SMS_CLASSES and SMS_SECTIONS tables, and the student filter comes from a list fetched once and
 * cached on the application object; each is chosen through ActivityCustomDialog. The choices come
 * back in onActivityResult and are stored in static fields, which getExamResultFromService then
 * sends. The role read from the stored user object decides which filters appear and whether
 * results load at once. Pull-to-refresh empties the local SMS_EXAM table and fetches again, with a
 * shared flag blocking overlapping refreshes.
 */
package com.soltaro.sms.user_interface;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.ActivityCustomDialog;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.bitmap_utility.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the navigation listener so that drawer item taps reach onNavigationItemSelected,
 * which hands them to AppGlobal.
 */
public class ActivityExamResult extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    TextView txtFilterStudents;
    TextView edtxtFilterStartDate;
    JSONArray jsonArray;
    LinearLayout layoutFilters;
    TextView txtClasses;
    TextView txtSections;
    ArrayList<HashMap<String, String>> arrayList;
    SimpleAdapter simpleadapter = null;
    private int year;
    private int month;
    private int day;
    public static boolean isDateFired;
    /**
     * The selection fields are static, so they keep their values across new instances of this
     * screen while the process lives. The 0 and "" defaults are what the request sends when
     * nothing has been picked.
     */
    static long selectedClassID = 0;
    static String selectedClassName = "";
    static long selectedSectionID = 0;
    static String selectedSectionName = "";
    static long selectedStudentID = 0;
    static String selectedStudentName = "";
    RelativeLayout layoutNoData;
    Context appContext;
    AppGlobal objAppGlobal;
    /**
     * Its spinner is stopped in every response callback of getExamResultFromService.
     */
    private SwipeRefreshLayout swipeRefreshList;
    NavigationView navigationView;
    public ImageLoader imageLoader;
    /**
     * Cleared and refilled by getFormatedJsonArray each time a result arrives.
     */
    private LinearLayout layoutExamContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext = this;
        objAppGlobal = (AppGlobal) appContext.getApplicationContext();
        // Must come after objAppGlobal is assigned, because InitMenuAndDrawer passes it the
        // navigation view to update.
        InitMenuAndDrawer();
        // Resets the shared flag so the first pull-to-refresh on this screen is not ignored.
        objAppGlobal.isSwipeRefresh = false;
        swipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshList);
        swipeRefreshList.setColorSchemeResources(android.R.color.holo_blue_dark);
        swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // The flag is set before the request and cleared in its callback. A second pull
                // while a request is still pending does nothing, and the spinner keeps turning
                // until that first response arrives.
                if (objAppGlobal.isSwipeRefresh == false) {
                    objAppGlobal.isSwipeRefresh = true;
                    // Drops and recreates the local exam table so that it is empty before the
                    // fresh fetch.
                    objAppGlobal.ExecuteQuery(appContext,"DROP TABLE IF EXISTS SMS_EXAM;");
                    objAppGlobal.ExecuteQuery(appContext,AppGlobal.CREATE_QUERY_SMS_EXAM);
                    getExamResultFromService();
                }
            }
        });
        // getDimension returns pixels as a float, and the cast truncates it, for example 48.75
        // becomes 48.
        imageLoader = new ImageLoader(appContext,true,(int)appContext.getResources().getDimension(R.dimen.icon_size));
        layoutExamContainer  =(LinearLayout) findViewById(R.id.layoutExamContainer);
        layoutNoData=(RelativeLayout)findViewById(R.id.layoutNoData);
        txtFilterStudents = (TextView)findViewById(R.id.txtFilterStudents);
        layoutFilters = (LinearLayout)findViewById(R.id.layoutFilters);
        txtClasses = (TextView)findViewById(R.id.txtClasses);
        txtSections=(TextView) findViewById(R.id.txtSections);
        txtClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads every stored class row. If the table is empty, the tap opens nothing.
                JSONArray  jsonArray = objAppGlobal.SelectRecordFromDatabse(appContext,"SELECT * FROM SMS_CLASSES;");
                if(jsonArray!=null && jsonArray.length()>0){
                    // The dialog receives the rows as a JSON string plus the request code, and
                    // returns the chosen row as "ResultObject".
                    Intent _intent = new Intent(appContext, ActivityCustomDialog.class);
                    _intent.putExtra("jsonArray", jsonArray.toString());
                    _intent.putExtra("Request", AppGlobal.SelectClass);
                    startActivityForResult(_intent, AppGlobal.SelectClass);
                }
            }
        });
        txtSections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sections are filtered by the current selectedClassID. Before a class is chosen,
                // only rows with ClassID 0 match, and if none exist the tap does nothing.
                JSONArray  jsonArray = objAppGlobal.SelectRecordFromDatabse(appContext,"SELECT * FROM SMS_SECTIONS WHERE ClassID ="+selectedClassID+";");
                if(jsonArray!=null && jsonArray.length()>0){
                    Intent _intent = new Intent(appContext, ActivityCustomDialog.class);
                    _intent.putExtra("jsonArray", jsonArray.toString());
                    _intent.putExtra("Request", AppGlobal.SelectSection);
                    startActivityForResult(_intent, AppGlobal.SelectSection);
                }
            }
        });
        txtFilterStudents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                // The student list is requested only while the cache is null. After a successful
                // reply, later taps reuse it with no request. A reply with success false leaves
                // the cache null, so the next tap asks again. A reply with an empty Students array
                // caches that empty array, and after that taps open nothing.
                if(objAppGlobal.jsonArrayStudents==null) {
                    // Inside this block, R names the request map, not the generated resource
                    // class.
                    Map<String, Object> R = new LinkedHashMap<String, Object>();
                    objAppGlobal.userEmail = objAppGlobal.readString(appContext, "userEmail", "");
                    objAppGlobal.password = objAppGlobal.readString(appContext, "password", "");
                    // The token is rebuilt from the stored email and password on every request.
                    R.put("token", objAppGlobal.getToken(objAppGlobal.userEmail, objAppGlobal.password));
                    // If the stored user object is empty or is not JSON, this throws, the catch at
                    // the end of the listener handles it, and nothing opens.
                    JSONObject objUser_Detail = new JSONObject(objAppGlobal.readString(appContext, "userObject", ""));
                    int userRoleID = objUser_Detail.optInt("role_id");
                    // Parents ask for students across all classes with 0 for both IDs. Other roles
                    // send the IDs from the saved class and section filters.
                    if (userRoleID == objAppGlobal.Role_Parent) {
                        R.put("class_id", 0);
                        R.put("section_id", 0);
                    } else {
                        R.put("class_id", objAppGlobal.getClassFilters(appContext).optInt("ID"));
                        R.put("section_id", objAppGlobal.getSectionFilters(appContext).optInt("ID"));
                    }
                    new AsyncTaskBackgroundProcess(appContext, R, "getStudentsRecordNew", new OnAsyncRequestCompleted() {
                        @Override
                        public void OnAsyncRequestCompleted(boolean result, JSONObject response) {
                            objAppGlobal.isSwipeRefresh = false;
                            if (response != null) {
                                try {
                                    if (response.optBoolean("success")) {
                                        // getJSONObject throws if "result" is absent. The
                                        // surrounding catch swallows that, and nothing opens.
                                        objAppGlobal.jsonArrayStudents = response.getJSONObject("result").optJSONArray("Students");
                                        if (objAppGlobal.jsonArrayStudents != null && objAppGlobal.jsonArrayStudents.length() > 0) {
                                            Intent _intent = new Intent(appContext, ActivityCustomDialog.class);
                                            _intent.putExtra("jsonArray", objAppGlobal.jsonArrayStudents.toString());

                                            _intent.putExtra("Request", AppGlobal.SelectStudent);
                                            startActivityForResult(_intent, AppGlobal.SelectStudent);
                                        }
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }).execute();
                }else{
                    if (objAppGlobal.jsonArrayStudents != null && objAppGlobal.jsonArrayStudents.length() > 0) {
                        Intent _intent = new Intent(appContext, ActivityCustomDialog.class);
                        _intent.putExtra("jsonArray", objAppGlobal.jsonArrayStudents.toString());

                        _intent.putExtra("Request", AppGlobal.SelectStudent);
                        startActivityForResult(_intent, AppGlobal.SelectStudent);
                    }
                }
            }catch (JSONException ex){ex.printStackTrace();}
            }
        });
        // The role in the stored user object decides which filters are visible and whether results
        // load immediately.
        try {
                JSONObject objUser_Detail = new JSONObject(objAppGlobal.readString(appContext, "userObject", ""));
                int userRoleID = objUser_Detail.optInt("role_id");
                int class_id = 0;
                int section_id = 0;
                if (userRoleID==objAppGlobal.Role_Teacher
                        || userRoleID==objAppGlobal.Role_Student) {
                    String classID = objUser_Detail.optString("class");
                    String sectionID = objUser_Detail.optString("section");
                    // Empty class or section values become "0" so that parseInt gets a number. A
                    // non-numeric value would throw NumberFormatException, which the JSONException
                    // catch below does not handle.
                    if (classID.compareTo("") == 0) {
                        classID = "0";
                    }
                    if (sectionID.compareTo("") == 0) {
                        sectionID = "0";
                    }
                     class_id = Integer.parseInt(classID);
                     section_id = Integer.parseInt(sectionID);
                    // Stored in the static selection so that this load and later refreshes send
                    // the user's own class and section.
                    selectedClassID = class_id;
                    selectedSectionID = section_id;
                    layoutFilters.setVisibility(View.GONE);
                    // Teachers and students get results at once, with the filters hidden and
                    // student_id left at its current static value.
                    getExamResultFromService();
                } else {
                    // Any other role sees the class and section pickers and loads nothing until a
                    // section is chosen.
                    layoutFilters.setVisibility(View.VISIBLE);
                }
                // For parents, this overrides the visibility set above: only the student picker
                // shows, and results load after a student is picked.
                if(userRoleID==objAppGlobal.Role_Parent){
                    layoutFilters.setVisibility(View.GONE);
                    txtFilterStudents.setVisibility(View.VISIBLE);
                }else{
                    txtFilterStudents.setVisibility(View.GONE);
                }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

/**
 * Replaces the toolbar's built-in title with a custom TextView and wires the navigation drawer to
 * this activity. The drawer indicator is disabled, so the toolbar's navigation icon closes the
 * screen instead of opening the drawer. objAppGlobal must already be set.
 */
public void InitMenuAndDrawer(){
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
    toolbar.setTitle("");
    mTitle.setText("Exam Result");
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.setDrawerListener(toggle);
    toggle.syncState();
    // With the indicator turned off, taps on the toolbar icon go to the click listener set below,
    // not to the toggle.
    toggle.setDrawerIndicatorEnabled(false);
    navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);
    navigationView.setItemIconTintList(null);
    objAppGlobal.updateNavigationDrawer(appContext, navigationView);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    });
}
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 255: profile content load request
        if (resultCode == RESULT_OK && requestCode == 255) {
            objAppGlobal.isSwipeRefresh = false;
        }else if (requestCode == AppGlobal.SelectStudent && resultCode == RESULT_OK) {
            try {

                JSONObject obj = new JSONObject(intent.getStringExtra("ResultObject"));
                // A student row carries its own class and section, so the request filters on all
                // three IDs.
                selectedClassID = obj.optLong("ClassID");
                selectedSectionID = obj.optLong("SectionID");
                selectedStudentID = obj.optLong("ID");
                selectedStudentName = obj.optString("Name");
                txtFilterStudents.setText(selectedStudentName);
               getExamResultFromService();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }else if (requestCode == AppGlobal.SelectClass && resultCode == RESULT_OK) {
            try {

                // Choosing a class clears the section and student and sends no request. Results
                // wait for a section.
                JSONObject obj = new JSONObject(intent.getStringExtra("ResultObject"));
                selectedClassID = obj.optLong("ID");
                selectedClassName = obj.optString("Name");
                selectedSectionID = 0;
                selectedSectionName ="";
                selectedStudentID = 0;
                txtClasses.setText(selectedClassName);
                txtSections.setText("");

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }else if (requestCode == AppGlobal.SelectSection && resultCode == RESULT_OK) {
            try {

                JSONObject obj = new JSONObject(intent.getStringExtra("ResultObject"));
                // Choosing a section fetches with the current class, this section and student 0.
                selectedSectionID = obj.optLong("ID");
                selectedSectionName = obj.optString("Name");
                selectedStudentID = 0;
                txtSections.setText(selectedSectionName);
                getExamResultFromService();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Converts density-independent pixels using the display metrics and truncates the result. For
     * example, 8 dp at density 2.0 gives 16 px, and at density 1.5 gives 12 px.
     */
    private int dp2px(int dp_value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp_value, getResources().getDisplayMetrics());

    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                objAppGlobal.onNavigationItemSelect(appContext, item);
            }
        }, 200);


        return true;
    }
    /**
     * Rebuilds the container from the student array. For each student it adds a spacer and a
     * student card. For each exam it adds a spacer, a title, a header, one row per subject and a
     * total row. The container is cleared even when the input is null. A JSONException stops the
     * build, and any rows already added stay on screen.
     */
    public void getFormatedJsonArray(JSONArray jsonArray){
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutExamContainer.removeAllViews();
    if(jsonArray==null)
    {
        return;
    }
    try{
        for(int i = 0; i<jsonArray.length(); i++){

            JSONObject examObject = jsonArray.getJSONObject(i);
            View blankView = layoutInflater.inflate(R.layout.layout_exam_blank, null);
            View studentView = layoutInflater.inflate(R.layout.layout_students, null);
            ImageView imgUserImage=(ImageView)studentView.findViewById(R.id.imgUserImage);
            TextView txtStudentName = (TextView)studentView.findViewById(R.id.txtStudentName);
            TextView txtFatherName = (TextView)studentView.findViewById(R.id.txtFatherName);
            TextView txtStudentPhone = (TextView)studentView.findViewById(R.id.txtStudentPhone);
            // The student card layout is reused here without the father's name.
            txtFatherName.setVisibility(View.GONE);
            String studentName = examObject.optString("Name");
            String studentNumber = examObject.optString("Phone");
            String studentImageURL = examObject.optString("Profile_photo");
            String imageName="";

            txtStudentName.setText(studentName);
            // The phone is shown with a "# " prefix, so a missing phone shows just "# ".
            txtStudentPhone.setText("# "+studentNumber);
            // The image name is the last segment of the image path. For example,
            // "photos/2/a.jpg" gives "a.jpg". With no photo, the default image name is used for
            // both.
            if(studentImageURL.length()==0){
                studentImageURL="profile_default.png";
                imageName = studentImageURL;
            }else{
                String[] strSplit = studentImageURL.split("/");
                imageName=strSplit[strSplit.length-1];
            }
            // The loader receives both the full path and the bare file name worked out above.
            imageLoader.DisplayUserImage(appContext,studentImageURL, imgUserImage,imageName);
            layoutExamContainer.addView(blankView);
            layoutExamContainer.addView(studentView);
            // A student with no "Exams" array shows only the card.
            JSONArray examArray=examObject.optJSONArray("Exams");
            if(examArray!=null){

                for(int j = 0; j<examArray.length(); j++) {

                    JSONObject object = examArray.getJSONObject(j);


                   View layoutExam = layoutInflater.inflate(R.layout.layout_exam_title, null);
                   View layoutExamHeader = layoutInflater.inflate(R.layout.layout_exam_header, null);
                   TextView txtExamTitle = (TextView) layoutExam.findViewById(R.id.txtExamTitle);
                   String examName = object.optString("Name");
                   txtExamTitle.setText(examName);
                   View newView = layoutInflater.inflate(R.layout.layout_exam_blank, null);
                   layoutExamContainer.addView(newView);
                   layoutExamContainer.addView(layoutExam);
                   layoutExamContainer.addView(layoutExamHeader);
                   JSONArray subject_marks = object.optJSONArray("Subject_marks");
                   // Totals restart for each exam.
                   double GrandTotal=0;
                   double grandObtain=0;
                   if(subject_marks!=null){

                       for(int k = 0; k<subject_marks.length(); k++){
                           View newExamResultView = layoutInflater.inflate(R.layout.layout_exam_result, null);
                           TextView txtSubjectName = (TextView) newExamResultView.findViewById(R.id.txtSubjectName);
                           TextView txtObtainedMarks = (TextView) newExamResultView.findViewById(R.id.txtObtainedMarks);
                           TextView txtTotalMarks = (TextView) newExamResultView.findViewById(R.id.txtTotalMarks);
                           TextView txtGrade = (TextView) newExamResultView.findViewById(R.id.txtGrade);

                           JSONObject subject = subject_marks.getJSONObject(k);
                           // optDouble gives NaN for a missing or non-numeric value, so one such
                           // subject makes that exam's total NaN.
                           grandObtain+=subject.optDouble("marks");
                           GrandTotal+=subject.optDouble("total_marks");
                           String name = subject.optString("subject_name");
                           txtSubjectName.setText(name);
                           // "#.00" always prints two decimals and may drop a zero integer part.
                           // For example, 45 gives "45.00" and 0.5 gives ".50".
                           DecimalFormat decimalFormat =  new DecimalFormat("#.00");
                           String marks = decimalFormat.format(subject.optDouble("marks"));
                           String total_marks = decimalFormat.format(subject.optDouble("total_marks"));
                           txtObtainedMarks.setText(marks);
                           txtTotalMarks.setText(total_marks);
                           String grade = subject.optString("grade");
                           txtGrade.setText("" + grade);
                           layoutExamContainer.addView(newExamResultView);

                       }
                       // The total row is added only when "Subject_marks" exists. For example,
                       // subjects at 40/50 and 35/50 give 75.00 and 100.00. The grade cell is left
                       // blank.
                       View newExamTotalView = layoutInflater.inflate(R.layout.layout_exam_total, null);
                       TextView txtExamObtained = (TextView)newExamTotalView.findViewById(R.id.txtExamObtained);
                       TextView txtExamTotal = (TextView)newExamTotalView.findViewById(R.id.txtExamTotal);
                       TextView txtExamGrade = (TextView)newExamTotalView.findViewById(R.id.txtExamGrade);
                       DecimalFormat decimalFormat =  new DecimalFormat("#.00");
                       txtExamObtained.setText(decimalFormat.format(grandObtain));
                       txtExamTotal.setText(decimalFormat.format(GrandTotal));
                       txtExamGrade.setText("");
                       layoutExamContainer.addView(newExamTotalView);
                       // The no-data panel is hidden only once an exam with subject marks is
                       // drawn. Otherwise it keeps whatever visibility it had.
                       layoutNoData.setVisibility(View.GONE);
                   }
               }

            }

        }
    }catch (JSONException ex){ex.printStackTrace();}
    }
    /**
     * Sends the token and the three static IDs, then updates the screen in the callback. A
     * successful reply with a non-empty Students array is drawn. An empty array clears the rows
     * and shows no-data. success false shows no-data but keeps the old rows. A null reply shows a
     * toast. A successful reply without Students changes nothing.
     */
    private void getExamResultFromService(){

        Map<String, Object> R = new LinkedHashMap<String, Object>();
        objAppGlobal.userEmail = objAppGlobal.readString(appContext, "userEmail", "");
        objAppGlobal.password = objAppGlobal.readString(appContext, "password", "");
        R.put("token", objAppGlobal.getToken(objAppGlobal.userEmail, objAppGlobal.password));
        R.put("class_id", selectedClassID);
        R.put("section_id", selectedSectionID);
        R.put("student_id",selectedStudentID);
        new AsyncTaskBackgroundProcess(appContext, R, "examsReportNew", new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean result, JSONObject response) {
                // The spinner and refresh flag are reset first, so they are reset on every
                // response, whether it succeeded, failed or was null.
                swipeRefreshList.setRefreshing(false);
                objAppGlobal.isSwipeRefresh = false;
                if (response != null) {
                    try {
                        if(response.optBoolean("success")){
                            JSONObject resultObject =response.getJSONObject("result");
                            // getJSONObject has already thrown if "result" is absent. The generic
                            // catch below handles that, and the screen is left as it was.
                            if (resultObject!= null && resultObject.length() > 0)
                            {
                                if(resultObject.has("Students")){
                                    JSONArray studentsArray = resultObject.getJSONArray("Students");

                                    if (studentsArray != null && studentsArray.length() > 0) {
                                        getFormatedJsonArray(studentsArray);
                                    } else {
                                        layoutExamContainer.removeAllViews();
                                        layoutNoData.setVisibility(View.VISIBLE);
                                    }

                                }
                            }
                        }else{
                            layoutNoData.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                } else {
                    showToast("Record not available.");
                }
            }
        }).execute();
    }


    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu stays empty.
        return true;
    }

    /**
     * An attendance-style list adapter over a JSON array. Each row shows a name and a status
     * colored by the words the status contains, always with the default profile image. getItem
     * returns null and getItemId returns 0, so callers cannot look up rows through them.
     */
    public class StudentsAdapter extends BaseAdapter {


        String previousRoleName = "";
        public Context context;
        public ImageLoader imageLoader;
        JSONArray jsonArray;

        /**
         * Each adapter builds its own image loader with the same icon size as the activity's
         * loader.
         */
        public StudentsAdapter(Context c, JSONArray _jsonArray) {
            context = c;
            jsonArray = _jsonArray;
            imageLoader = new ImageLoader(context, true, (int) context.getResources().getDimension(R.dimen.icon_size));
        }

        @Override
        public int getCount() {
            // The array passed to the constructor must not be null, or this call throws.
            return jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, final ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is, and only a new one is inflated.
            if (v == null) {

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.layout_attendance, null);

            }
            try {

                ImageView imgUserImage = (ImageView) v.findViewById(R.id.imgUserImage);
                TextView txtStudentName = (TextView) v.findViewById(R.id.txtStudentName);
                TextView txtStatus = (TextView) v.findViewById(R.id.txtStatus);
                LinearLayout layoutStatus = (LinearLayout) v.findViewById(R.id.layoutStatus);

                String studentName = jsonArray.getJSONObject(position).optString("Name");
                String status = jsonArray.getJSONObject(position).optString("Status");


                // Matching is by substring in this order, so a status containing both "Present"
                // and "Leave" is colored green. A status that matches none keeps the background
                // that a recycled row already had.
                if (status.contains("Present")) {
                    layoutStatus.setBackgroundColor(Color.parseColor("#009944"));
                } else if (status.contains("Absent")) {
                    layoutStatus.setBackgroundColor(Color.RED);
                }else if (status.contains("Leave")) {
                    layoutStatus.setBackgroundColor(Color.parseColor("#e6b121"));
                } else if (status.contains("Holiday")) {
                    layoutStatus.setBackgroundColor(Color.BLUE);
                }

                txtStudentName.setText(studentName);
                txtStatus.setText(status);
                // Rows always show the default image, whatever the item holds.
                imageLoader.DisplayUserImage(context, "profile_default.png", imgUserImage, "profile_default.png");


            } catch (Exception ex) {

            }
            return v;
        }
    }//Adaptor Ends
}
