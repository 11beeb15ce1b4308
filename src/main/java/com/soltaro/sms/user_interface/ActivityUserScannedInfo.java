/*
 * Shows the record of a student whose JSON arrives in the launching Intent, with a "no data for
 * this QR code" alert when it is absent. onCreate fills the profile fields and starts
 * AsyncTaskSyncScannedProcess with the student, class and section IDs. That task's completion
 * callback calls DisplayScannedData, which reads static AppGlobal arrays for attendance, accounts
 * and exams and inflates rows into container layouts. Attendance and fee sections appear only for
 * the administrator or vice-principal role, read from the stored "userObject". Drawer setup and
 * the handling of selected drawer items are passed to AppGlobal.
 */
package com.soltaro.sms.user_interface;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskSyncScannedProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.bitmap_utility.ImageLoader;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserScannedInfo extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set to this activity in onCreate and passed as the Context to AppGlobal, the image loader
     * and the async task.
     */
    Context appContext;
    AppGlobal objAppGlobal = null;
    NavigationView navigationView;
    /**
     * Holds the parsed Intent extra at first. DisplayScannedData later replaces it with the first
     * entry of AppGlobal.jsonArrayAccounts, and getFormatedJsonArrayAccounts reads "Fee" from
     * whatever this field holds at that moment.
     */
    public JSONObject jsonObjectStudent;
    /**
     * Created in onCreate before the sync task starts, so it already exists when
     * getFormatedJsonArrayExam uses it from the task callback.
     */
    public ImageLoader imageLoader;
    /**
     * The fee and exam containers are looked up in DisplayScannedData, so setForMonth and
     * getFormatedJsonArrayExam, which add views to them, must run after that lookup.
     */
    private LinearLayout layoutFeeContainer, layoutExamContainer,layoutMain;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_scanned_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext = ActivityUserScannedInfo.this;
        objAppGlobal = ((AppGlobal) appContext.getApplicationContext());
        layoutMain=findViewById(R.id.layoutMain);
        // Must run after appContext and objAppGlobal are set above, because it calls
        // objAppGlobal.updateNavigationDrawer with appContext.
        InitMenuAndDrawer();
        try {
            // If this throws a JSONException, the field stays null and the else branch below hides
            // the main layout and shows the no-data alert.
            jsonObjectStudent = new JSONObject(getIntent().getStringExtra("jsonObjectStudent"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any exception in this block, for example from parsing the stored user object, ends
        // onCreate at the catch, so the image load and the sync task are skipped.
        try {
            imageLoader=new ImageLoader(appContext,true,200);
            if(jsonObjectStudent!=null)
            {
                layoutMain.setVisibility(View.VISIBLE);
                // The view lookups happen only when student data exists; otherwise the main layout
                // is hidden and these views are never filled.
                TextView txtUserName = findViewById(R.id.txtUserName),
                        txtFatherName = findViewById(R.id.txtFatherName),
                        txtClassSection = findViewById(R.id.txtClassSection),
                        txtPhone = findViewById(R.id.txtPhone),
                        txtBirthday = findViewById(R.id.txtBirthday),
                        txtAddress=findViewById(R.id.txtAddress);
                ImageView imageViewUser=findViewById(R.id.imageViewUser);
                // The toolbar title, first set to "Scanned Information" by InitMenuAndDrawer, is
                // replaced here with the student's name.
                TextView tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title); // Title Text View
                tvTitle.setText(jsonObjectStudent.optString("Name"));
                txtUserName.setText(jsonObjectStudent.optString("Name"));
                // The father line stays hidden unless "Parents" is a non-empty array, and then
                // only the first parent's "p_Name" is shown.
                txtFatherName.setVisibility(View.GONE);
                JSONArray jsonArrayParent=jsonObjectStudent.optJSONArray("Parents");
                if(jsonArrayParent!=null && jsonArrayParent.length()>0)
                {
                    txtFatherName.setText("F-Name: "+jsonArrayParent.optJSONObject(0).optString("p_Name"));
                    txtFatherName.setVisibility(View.VISIBLE);
                }
                txtClassSection.setText(jsonObjectStudent.optString("Gender"));
                // The role stored with the logged-in user decides, here and in DisplayScannedData,
                // which sections may be shown.
                JSONObject objUser=new JSONObject(AppGlobal.readString(appContext,"userObject",""));
                int userRoleID=objUser.optInt("role_id");
                if(userRoleID==AppGlobal.Role_Administrator || userRoleID==AppGlobal.Role_V_Principal)
                {
                    txtPhone.setText(jsonObjectStudent.optString("Phone"));
                }else {
                    txtPhone.setText(jsonObjectStudent.optString("Phone"));
                }
                txtBirthday.setText(jsonObjectStudent.optString("Birthday"));
                txtAddress.setText(jsonObjectStudent.optString("Address"));
                // The last path segment becomes the image name passed to the loader. For example
                // "img/students/p1.png" splits on "/" into three parts and yields "p1.png". An
                // empty photo value uses "profile_default.png" as both the URL and the name.
                String userImageURL = jsonObjectStudent.optString("Profile_photo");
                String strImageName="";
                if(userImageURL.length()==0)
                {
                    userImageURL="profile_default.png";
                    strImageName="profile_default.png";
                }else
                {
                    String[] arrImageUrl=userImageURL.split("/");
                    strImageName=arrImageUrl[arrImageUrl.length-1];
                }
                imageLoader.DisplayUserImage(appContext,userImageURL,imageViewUser,strImageName);
                // optLong yields 0 for any of these three keys that is missing or not numeric, and
                // those values are still sent to the sync task.
                final long studentID = jsonObjectStudent.optLong("ID");
                final long classID = jsonObjectStudent.optLong("Class");
                final long sectionID = jsonObjectStudent.optLong("Section");
                AsyncTaskSyncScannedProcess mAsyncTaskSyncScannedProcess=new AsyncTaskSyncScannedProcess(appContext,  studentID,  classID,  sectionID, new OnAsyncRequestCompleted() {
                    @Override
                    public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject jsonObjectData) {
                        // Runs once the sync task completes, whether or not isSuccess is true.
                        // DisplayScannedData reads the AppGlobal static arrays, so it relies on
                        // the task having filled them before this callback.
                        DisplayScannedData(studentID,classID,sectionID);
                    }
                });
                // Runs asynchronously, so onCreate returns before any attendance, fee or exam rows
                // exist. They are built only when the callback calls DisplayScannedData.
                mAsyncTaskSyncScannedProcess.execute();
            }else
            {
                layoutMain.setVisibility(View.GONE);
                objAppGlobal.showAlert(appContext, "Error", "No data exists against this QR code.", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the attendance, fee and exam sections from the static AppGlobal arrays filled by the
     * sync task. Fee and exam containers are emptied on every call, so a repeated call does not
     * duplicate rows. The attendance container is emptied only when new attendance entries exist.
     * Each row-building step catches its own failures, and a failure anywhere else is caught at
     * the end of the method.
     */
    public void DisplayScannedData(long studentID, long classID, long sectionID)
    {
        try{
            LinearLayout layoutAttendanceHeader=findViewById(R.id.layoutAttendanceHeader),
                    layoutAccountsHeader=findViewById(R.id.layoutAccountsHeader);
            layoutFeeContainer=findViewById(R.id.layoutFeeContainer);
            layoutExamContainer=findViewById(R.id.layoutExamContainer);
            layoutFeeContainer.removeAllViews();
            layoutExamContainer.removeAllViews();
            JSONObject objUser=new JSONObject(AppGlobal.readString(appContext,"userObject",""));
            int userRoleID=objUser.optInt("role_id");
            // Other roles skip attendance and fees entirely, and these two headers then keep
            // whatever visibility the layout gives them. Only the exam section below is built for
            // every role.
            if(userRoleID==AppGlobal.Role_Administrator || userRoleID==AppGlobal.Role_V_Principal)
            {
                layoutAttendanceHeader.setVisibility(View.VISIBLE);layoutAccountsHeader.setVisibility(View.VISIBLE);

                LinearLayout  layoutAttendanceContainer=findViewById(R.id.layoutAttendanceContainer);
                JSONArray jsonArrayAttendance=AppGlobal.jsonArrayAttendance;
                if(jsonArrayAttendance!=null && jsonArrayAttendance.length()>0)
                {
                    layoutAttendanceContainer.removeAllViews();
                    for (int index=0; index < jsonArrayAttendance.length(); index++){
                        // Each attendance entry gets its own inflated row with no parent, then is
                        // appended to the container.
                        View objView =((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.layout_attendance_scan, null);
                        TextView txtStudentName = objView
                                .findViewById(R.id.txtStudentName),
                                txtStatus = objView.findViewById(R.id.txtStatus);
                        LinearLayout layoutStatus = objView.findViewById(R.id.layoutStatus);
                        String student_name=jsonArrayAttendance.getJSONObject(index).optString("student_name");
                        String status=jsonArrayAttendance.getJSONObject(index).optString("status");
                        String date=jsonArrayAttendance.getJSONObject(index).optString("date");
                        // The checks run in order and the first substring found wins. A status
                        // containing "Present" gets the first color, and a status matching none of
                        // the four words keeps the row layout's default background.
                        if(status.contains("Present")){
                            layoutStatus.setBackgroundColor(Color.parseColor("#009944"));
                        } else if(status.contains("Absent")){
                            layoutStatus.setBackgroundColor(Color.RED);
                        }else if(status.contains("Leave")){
                            layoutStatus.setBackgroundColor(Color.parseColor("#e6b121"));
                        }else if(status.contains("Holiday")){
                            layoutStatus.setBackgroundColor(Color.BLUE);
                        }
                        // The row's name field shows the entry's date, and the status field shows
                        // the raw status text.
                        txtStudentName.setText(date);
                        txtStatus.setText(status);
                        layoutAttendanceContainer.addView(objView);
                    }
                }

                try{
                    if (AppGlobal.jsonArrayAccounts != null && AppGlobal.jsonArrayAccounts.length() > 0){
                        // Order matters here: the field is replaced first because
                        // getFormatedJsonArrayAccounts reads "Fee" from jsonObjectStudent rather
                        // than from a parameter.
                        jsonObjectStudent = AppGlobal.jsonArrayAccounts.getJSONObject(0);
                        getFormatedJsonArrayAccounts();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            // The array was already checked for null and emptiness here, and
            // getFormatedJsonArrayExam checks for null again itself.
            if (AppGlobal.jsonArrayExam != null && AppGlobal.jsonArrayExam.length() > 0){
                getFormatedJsonArrayExam(studentID,classID,sectionID);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Renders fee sections month by month in calendar order, January to December, one setForMonth
     * call per month key present under "Fee". Month keys that are absent are skipped, and any
     * other keys are ignored. If a month's value is not an object, getJSONObject throws and the
     * catch ends the walk, so the later months are not shown.
     */
    public void getFormatedJsonArrayAccounts(){
        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try{
            if(jsonObjectStudent.has("Fee")){
                JSONObject months = jsonObjectStudent.getJSONObject("Fee");
                if (months.has("January")){
                    JSONObject january = months.getJSONObject("January");
                        setForMonth(li,january,"January");
                }
                if (months.has("February")){
                    JSONObject february = months.getJSONObject("February");
                    setForMonth(li,february,"February");
                }
                if (months.has("March")){
                    JSONObject march = months.getJSONObject("March");
                    setForMonth(li,march,"March");
                }
                if (months.has("April")){
                    JSONObject april = months.getJSONObject("April");
                    setForMonth(li,april,"April");
                }
                if (months.has("May")){
                    JSONObject may = months.getJSONObject("May");
                    setForMonth(li,may,"May");
                }
                if (months.has("June")){
                    JSONObject june = months.getJSONObject("June");
                    setForMonth(li,june,"June");
                }
                if (months.has("July")){
                    JSONObject july = months.getJSONObject("July");
                    setForMonth(li,july,"July");
                }
                if (months.has("August")){
                    JSONObject august = months.getJSONObject("August");
                    setForMonth(li,august,"August");
                }
                if (months.has("September")){
                    JSONObject september = months.getJSONObject("September");
                    setForMonth(li,september,"September");
                }
                if (months.has("October")){
                    JSONObject october = months.getJSONObject("October");
                    setForMonth(li,october,"October");
                }
                if (months.has("November")){
                    JSONObject november = months.getJSONObject("November");
                    setForMonth(li,november,"November");
                }
                if (months.has("December")){
                    JSONObject december = months.getJSONObject("December");
                    setForMonth(li,december,"December");
                }

            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Appends one month's fee block to layoutFeeContainer: a blank spacer, a title with the month
     * name, a header, and one row per fee head showing "Fee_name" and "paid". After those come the
     * advance, arrears and total rows. A missing "fee_heads" array throws and the catch skips the
     * month. An empty array adds nothing for that month, not even the totals.
     */
    public void setForMonth(LayoutInflater li,JSONObject data,String month){
        try{
            JSONArray feeHeads = data.getJSONArray("fee_heads");
            if (feeHeads.length()>0){
                View objViewBlank =li.inflate(R.layout.layout_fee_blank, null);
                View objViewTitle =li.inflate(R.layout.layout_fee_title, null);
                View objViewHeader =li.inflate(R.layout.layout_fee_header, null);
                TextView txtFeeTitle = objViewTitle.findViewById(R.id.txtFeeTitle);
                txtFeeTitle.setText(month);
                layoutFeeContainer.addView(objViewBlank);
                layoutFeeContainer.addView(objViewTitle);
                layoutFeeContainer.addView(objViewHeader);
                for(int i=0;i<feeHeads.length();i++){
                    View objView =li.inflate(R.layout.layout_fee_detail, null);
                    TextView txtFeeHead = (TextView) objView.findViewById(R.id.txtFeeHead),
                            txtAmount = (TextView) objView.findViewById(R.id.txtAmount);
                    JSONObject feeHead = feeHeads.getJSONObject(i);
                    txtFeeHead.setText(feeHead.optString("Fee_name"));
                    // optLong gives 0 when "paid" is missing or not numeric, so such a row shows
                    // "0".
                    txtAmount.setText(feeHead.optLong("paid")+"");
                    layoutFeeContainer.addView(objView);
                }
            // These three rows use optString, so a missing "advanced", "arrear" or "total_fee" key
            // shows an empty text.
            View objViewAdvance =li.inflate(R.layout.layout_fee_advance, null);
            TextView txtFeeAdvance = objViewAdvance.findViewById(R.id.txtFeeAdvance);
            txtFeeAdvance.setText(data.optString("advanced"));
            layoutFeeContainer.addView(objViewAdvance);

            View objViewArrears =li.inflate(R.layout.layout_fee_arrears, null);
            TextView txtFeeArrears = objViewArrears.findViewById(R.id.txtFeeArrears);
            txtFeeArrears.setText(data.optString("arrear"));
            layoutFeeContainer.addView(objViewArrears);

            View objViewTotal =li.inflate(R.layout.layout_fee_total, null);
            TextView txtFeeTotal = objViewTotal.findViewById(R.id.txtFeeTotal);
            txtFeeTotal.setText(data.optString("total_fee"));
            layoutFeeContainer.addView(objViewTotal);

            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * For each student entry in AppGlobal.jsonArrayExam, fills a student card and then appends
     * each of that student's exams to layoutExamContainer. Each exam gets a blank spacer, a title,
     * a header, one row per subject and a totals row. A JSONException from any entry ends the
     * whole loop at the catch.
     */
    public void getFormatedJsonArrayExam(long student_id,long class_code,long section_id){
        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try{
            JSONArray jsonArrayExam=AppGlobal.jsonArrayExam;
            if(jsonArrayExam==null) return;
                for (int main_index = 0; main_index < jsonArrayExam.length(); main_index++){
                    JSONObject studentInfo=jsonArrayExam.getJSONObject(main_index);

                    View objViewBlank =li.inflate(R.layout.layout_exam_blank, null),
                            objViewStudents =li.inflate(R.layout.layout_students, null);
                    ImageView imgUserImage=objViewStudents.findViewById(R.id.imgUserImage);
                    TextView txtStudentName = objViewStudents.findViewById(R.id.txtStudentName),
                            txtFatherName = objViewStudents.findViewById(R.id.txtFatherName),
                            txtStudentPhone = objViewStudents.findViewById(R.id.txtStudentPhone);
                    txtFatherName.setVisibility(View.GONE);
                    String student_name=studentInfo.optString("Name"),p_phone=studentInfo.optString("Phone"),Profile_photo=studentInfo.optString("Profile_photo");
                    txtStudentName.setText(student_name);txtStudentPhone.setText("# "+p_phone);
                    // The image name is derived as in onCreate: the last "/" segment of the photo
                    // path, or "profile_default.png" when the path is empty.
                    String strImageName="";
                    if(Profile_photo.length()==0)
                    {
                        Profile_photo="profile_default.png";
                        strImageName="profile_default.png";
                    }else
                    {
                        String[] arrImageUrl=Profile_photo.split("/");
                        strImageName=arrImageUrl[arrImageUrl.length-1];
                    }
                    imageLoader.DisplayUserImage(appContext,Profile_photo,imgUserImage,strImageName);
                    // Reads the same index of the static array again. optJSONArray returns null
                    // when "Exams" is missing or not an array, and that student's exams are then
                    // skipped.
                    JSONArray jsonArrayExamDetails=AppGlobal.jsonArrayExam.optJSONObject(main_index).optJSONArray("Exams");
                    if(jsonArrayExamDetails!=null)
                    {
                        for (int index=0; index < jsonArrayExamDetails.length(); index++){
                            JSONObject exam_details=jsonArrayExamDetails.getJSONObject(index);
                            View objViewTitle =li.inflate(R.layout.layout_exam_title, null);
                            View objViewHeader =li.inflate(R.layout.layout_exam_header, null);
                            TextView txtExamTitle = (TextView) objViewTitle.findViewById(R.id.txtExamTitle);
                            txtExamTitle.setText(exam_details.optString("Name")); // Exam Name
                            // A fresh spacer is inflated for every exam because a single view
                            // cannot be added to the container more than once.
                            objViewBlank =li.inflate(R.layout.layout_exam_blank, null);
                            layoutExamContainer.addView(objViewBlank);
                            layoutExamContainer.addView(objViewTitle);
                            layoutExamContainer.addView(objViewHeader);
                            JSONArray jsonArraySubjectMarks=jsonArrayExamDetails.optJSONObject(index).optJSONArray("Subject_marks");
                            if(jsonArraySubjectMarks!=null)
                            {
                                // The totals restart at zero for each exam, so every totals row
                                // sums only that exam's subjects.
                                double obtained_marks=0,total_marks=0;
                                for (int sub_index=0; sub_index < jsonArraySubjectMarks.length(); sub_index++){
                                    View objViewResult =li.inflate(R.layout.layout_exam_result, null);
                                    TextView txtSubjectName = (TextView) objViewResult.findViewById(R.id.txtSubjectName),
                                            txtObtainedMarks = (TextView) objViewResult.findViewById(R.id.txtObtainedMarks),
                                            txtTotalMarks = (TextView) objViewResult.findViewById(R.id.txtTotalMarks),
                                            txtGrade = (TextView) objViewResult.findViewById(R.id.txtGrade);
                                    JSONObject Subject_marks=jsonArraySubjectMarks.getJSONObject(sub_index);
                                    // A missing or non-numeric mark adds 0 to the running totals.
                                    obtained_marks += Subject_marks.optDouble("obtained_marks", 0);
                                    total_marks += Subject_marks.optDouble("total_marks", 0);

                                    txtSubjectName.setText(Subject_marks.optString("subject_name"));

                                    // The "#.00" pattern always prints two decimals with no forced
                                    // leading zero. For example, 7 prints as "7.00" and 0.5 prints
                                    // as ".50".
                                    DecimalFormat df = new DecimalFormat("#.00");
                                    String temp_obtained_marks=df.format(Subject_marks.optDouble("obtained_marks"));
                                    String temp_total_marks=df.format(Subject_marks.optDouble("total_marks"));

                                    txtObtainedMarks.setText(temp_obtained_marks);
                                    txtTotalMarks.setText(temp_total_marks);
                                    txtGrade.setText(Subject_marks.optString("grade")+"");
                                    layoutExamContainer.addView(objViewResult);
                                }

                                // Totals row example: subjects scoring 45 of 50 and 38.5 of 50
                                // give sums of 83.5 and 100, which print as "83.50" and "100.00".
                                // An exam with no subjects prints ".00" for both.
                                View objViewBottom =li.inflate(R.layout.layout_exam_total, null);
                                TextView txtExamObtained = objViewBottom.findViewById(R.id.txtExamObtained),
                                        txtExamTotal = objViewBottom.findViewById(R.id.txtExamTotal),
                                        txtExamGrade = objViewBottom.findViewById(R.id.txtExamGrade);
                                DecimalFormat df = new DecimalFormat("#.00");
                                String temp_obtained_marks_bottom=df.format(obtained_marks);
                                String temp_total_marks_bottom=df.format(total_marks);
                                txtExamObtained.setText(temp_obtained_marks_bottom);
                                txtExamTotal.setText(temp_total_marks_bottom);
                                // No overall grade is computed, so the exam grade cell is always
                                // set to empty text.
                                txtExamGrade.setText("");
                                layoutExamContainer.addView(objViewBottom);
                            }
                        }
                    }
                }

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView, since it looks up the toolbar, drawer and navigation view
     * from the inflated layout.
     */
    public void InitMenuAndDrawer()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Set toolbar title
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title); // Title Text View
        // Clearing the built-in title keeps it from showing next to the custom title TextView
        // inside the toolbar.
        toolbar.setTitle("");
        tvTitle.setText("Scanned Information");

        /** It enables home/back arrow button and will pass the implementation to drawer layout **/

        setSupportActionBar(toolbar);
        // The toggle is synced first and then its indicator is disabled. The toolbar therefore
        // shows the up arrow, and the click listener below closes the screen instead of opening
        // the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        /** Hide the drawer indicator so the back arrow is shown **/
        toggle.setDrawerIndicatorEnabled(false);

        /** Get default navigation drawer view by its id */
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        /** Set listener on navigation drawer items */
        navigationView.setNavigationItemSelectedListener(this);

        /** Keep the original colors of navigation icons */
        navigationView.setItemIconTintList(null);

        /** Update navigation drawer menu */
        objAppGlobal.updateNavigationDrawer(appContext, navigationView);

        /** Close this screen when the back arrow is clicked */
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends this activity, returning to whatever screen launched it.
                finish();
            }
        });

    }

    /**
     * The first back press closes an open drawer. Only when the drawer is already closed does back
     * leave the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /**
     * Returning true without adding items leaves the options menu with no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true marks the tapped item as selected. The Handler posts to the looper of the
     * thread calling this method, and runs the item handling 200 ms after the drawer starts
     * closing. The item is declared final so the Runnable can capture it.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        /** Close the navigation drawer strip after item selection */
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

        /** Delay handling of the selected item so the drawer can close first **/

        int DELAY_MILLIS_ITEM_SELECTION = 200;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                /**
                 * Handle the selected menu item globally
                 * */
                objAppGlobal.onNavigationItemSelect(appContext, item);

            }
        }, DELAY_MILLIS_ITEM_SELECTION);
        return true;
    }
}
