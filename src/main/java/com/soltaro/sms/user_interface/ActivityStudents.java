/*
 * Shows a list of students fetched from a remote service, filtered by class and section, and opens
 * a profile screen when a row is tapped. onCreate parses the signed-in user's stored JSON, and its
 * role_id picks the path. Teachers get their own class and section stored as filters and an
 * immediate fetch. Parents get filters of 0 and an immediate fetch. Other roles get a filter bar:
 * picking a class and then a section through ActivityCustomDialog triggers the fetch in
 * onActivityResult. getStudentsFromService binds StudentsAdapter or shows the second refresh
 * layout, and the static AppGlobal.isSwipeRefresh flag, shared by both refresh layouts, blocks a
 * second request until the callback clears it.
 */
package com.soltaro.sms.user_interface;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.ActivityCustomDialog;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.bitmap_utility.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStudents extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to this activity in onCreate and used as the Context for preferences, database queries,
     * intents and toasts, including inside the adapter and callbacks.
     */
    Context appContext;
    /**
     * The application object cast to AppGlobal; it holds the class and section filters and offers
     * database access, network checks and drawer handling.
     */
    AppGlobal objAppGlobal;
    LinearLayout layoutFilters;
    TextView txtClasses,txtSections;
    /**
     * Holds student rows and sits inside swipeRefreshList; swipeRefreshList1 is the other layout,
     * shown instead when no students come back.
     */
    private ListView listViewCommon;
    private SwipeRefreshLayout swipeRefreshList,swipeRefreshList1;
    NavigationView navigationView;
    /**
     * Parsed once in onCreate from the stored "userObject" string; it stays null if that text is
     * not valid JSON.
     */
    JSONObject jsonObjectUsers;
    SimpleAdapter simpleadapter = null;
    ArrayList<HashMap<String, String>> arrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_students);
        appContext=this;
        // Reset because the flag is static and shared between screens; a stale true value would
        // make both refresh listeners ignore every pull here.
        AppGlobal.isSwipeRefresh = false;
        objAppGlobal=(AppGlobal)appContext.getApplicationContext();
        try {
            // The stored user object supplies role_id, class and section, which decide below
            // whether filters are fixed or chosen by hand.
            jsonObjectUsers=new JSONObject(AppGlobal.readString(appContext,"userObject",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        InitMenuAndDrawer();

        swipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshList);
        swipeRefreshList1 = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshList1);
        swipeRefreshList.setColorSchemeResources(android.R.color.holo_blue_dark);
        swipeRefreshList1.setColorSchemeResources(android.R.color.holo_blue_dark);

        // Pull-to-refresh on the populated list; it re-requests students with whatever class and
        // section filters are currently stored.
        swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try
                {
                    // Students and parents cannot refresh: the spinner is stopped at once and the
                    // flag cleared, so the next pull behaves the same way.
                    int id = jsonObjectUsers.optInt("role_id");
                    if (id==AppGlobal.Role_Student || id==AppGlobal.Role_Parent) {
                        swipeRefreshList.setRefreshing(false);
                        AppGlobal.isSwipeRefresh=false;
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only one request may be in flight; the flag is set here and cleared in the
                // getStudentsFromService callback, so pulls made meanwhile are ignored.
                if (!AppGlobal.isSwipeRefresh){
                    AppGlobal.isSwipeRefresh=true;
                    if (objAppGlobal.isNetworkAvailableForUpload(appContext)) {
                        getStudentsFromService();
                    }else {
                        showToast("Network not available.");
                    }
                }
            }
        });
        // Same logic for the layout shown when the list is empty or the request failed, so a user
        // can retry from that state too.
        swipeRefreshList1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try
                {
                    int id = jsonObjectUsers.optInt("role_id");
                    if (id==AppGlobal.Role_Student || id==AppGlobal.Role_Parent) {
                        swipeRefreshList1.setRefreshing(false);
                        AppGlobal.isSwipeRefresh=false;
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!AppGlobal.isSwipeRefresh){
                    AppGlobal.isSwipeRefresh=true;
                    if (objAppGlobal.isNetworkAvailableForUpload(appContext)) {
                        getStudentsFromService();
                    }else {
                        showToast("Network not available.");
                    }
                }
            }
        });

        layoutFilters = (LinearLayout) findViewById(R.id.layoutFilters);
        txtClasses = (TextView) findViewById(R.id.txtClasses);
        txtSections = (TextView) findViewById(R.id.txtSections);
        txtClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Classes come from the local SMS_CLASSES table; if the query returns null or no
                // rows, no dialog opens. The choice is read back through getClassFilters in
                // onActivityResult.
                JSONArray jsonArray = objAppGlobal.SelectRecordFromDatabse(appContext,"SELECT * FROM SMS_CLASSES;");
                if(jsonArray != null && jsonArray.length()>0) {
                    Intent intent = new Intent(appContext,ActivityCustomDialog.class);
                    intent.putExtra("jsonArray",jsonArray.toString());
                    intent.putExtra("Request",AppGlobal.SelectClass);
                    startActivityForResult(intent,AppGlobal.SelectClass);
                }
            }
        });
        txtSections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sections are limited to the class currently stored as the filter; optInt gives 0
                // when that filter has no ID, so the query then asks for ClassID = 0.
                String sqlQuery = "SELECT * FROM SMS_SECTIONS WHERE ClassID =" + objAppGlobal.getClassFilters(appContext).optInt("ID") + ";";
                JSONArray jsonArray = objAppGlobal.SelectRecordFromDatabse(appContext,sqlQuery);
                if(jsonArray != null && jsonArray.length()>0) {
                    Intent intent = new Intent(appContext,ActivityCustomDialog.class);
                    intent.putExtra("jsonArray",jsonArray.toString());
                    intent.putExtra("Request",AppGlobal.SelectSection);
                    startActivityForResult(intent,AppGlobal.SelectSection);
                }

            }
        });

        listViewCommon = (ListView) findViewById(R.id.listViewCommon);
        // Teachers see only their own class and section. Empty strings become "0" so parseInt does
        // not fail; for example class "5" and section "" store the filters {ID:5, Name:""} and
        // {ID:0, Name:""}.
        if(jsonObjectUsers.optInt("role_id")==AppGlobal.Role_Teacher){
            String strClass=jsonObjectUsers.optString("class");
            String strSection=jsonObjectUsers.optString("section");
            if (strClass.compareTo("")==0){
                strClass="0";
            }
            if (strSection.compareTo("")==0){
                strSection="0";
            }
            try {
                JSONObject jsonClases = new JSONObject();
                jsonClases.put("ID",Integer.parseInt(strClass));
                jsonClases.put("Name","");
                objAppGlobal.setClassFilters(appContext,jsonClases);
                JSONObject jsonSections = new JSONObject();
                jsonSections.put("ID",Integer.parseInt(strSection));
                jsonSections.put("Name","");
                objAppGlobal.setSectionFilters(appContext,jsonSections);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The filter bar is hidden because the filters are fixed, and the list loads at once
            // if the network check passes.
            layoutFilters.setVisibility(View.GONE);
            if(objAppGlobal.isNetworkAvailableForUpload(appContext)) {
                getStudentsFromService();
            }else {
                showToast("Network not available.");
            }
        }else if(jsonObjectUsers.optInt("role_id")==AppGlobal.Role_Parent){
            String strClass=jsonObjectUsers.optString("class");
            String strSection=jsonObjectUsers.optString("section");
            if (strClass.compareTo("")==0){
                strClass="0";
            }
            if (strSection.compareTo("")==0){
                strSection="0";
            }
            try {
                JSONObject jsonClases = new JSONObject();
                jsonClases.put("ID",0);
                jsonClases.put("Name","");
                objAppGlobal.setClassFilters(appContext,jsonClases);
                JSONObject jsonSections = new JSONObject();
                jsonSections.put("ID",0);
                jsonSections.put("Name","");
                objAppGlobal.setSectionFilters(appContext,jsonSections);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            layoutFilters.setVisibility(View.GONE);
            if(objAppGlobal.isNetworkAvailableForUpload(appContext)) {
                getStudentsFromService();
            }else {
                showToast("Network not available.");
            }
        }else {
            layoutFilters.setVisibility(View.VISIBLE);
        }

    }

   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 2 && resultCode==RESULT_OK){
            AppGlobal.isSwipeRefresh=false;
        }
        else if(requestCode == AppGlobal.SelectClass && resultCode == RESULT_OK) {
            try {
                JSONObject jsonClass = objAppGlobal.getClassFilters(appContext);
                txtClasses.setText(jsonClass.optString("Name"));
                txtSections.setText("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(requestCode == AppGlobal.SelectSection && resultCode == RESULT_OK) {
            try {
                JSONObject jsonSection = objAppGlobal.getSectionFilters(appContext);
                txtSections.setText(jsonSection.optString("Name"));
                getStudentsFromService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the toolbar title and the drawer. The toolbar's navigation icon closes this screen
     * rather than opening the drawer.
     */
    public void InitMenuAndDrawer(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar.setTitle("");
        toolbar_title.setText("Students Info");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // Turning the drawer indicator off after syncState lets the up arrow from
        // setDisplayHomeAsUpEnabled show; its click handler below calls finish.
        toggle.setDrawerIndicatorEnabled(false);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        // The drawer's menu is adjusted by AppGlobal for the current user.
        objAppGlobal.updateNavigationDrawer(appContext,navigationView);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Closes the drawer first and hands the item to AppGlobal 200 ms later on the main thread, so
     * the drawer can close before the chosen action runs. Returning true marks the item as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                objAppGlobal.onNavigationItemSelect(appContext,item);
            }
        }, 200);

        return  true;
    }

    /**
     * Builds the request from stored credentials and the two filter IDs and runs it on
     * AsyncTaskBackgroundProcess under the call name "getStudentsRecordNew".
     */
    private void getStudentsFromService() {
        // LinkedHashMap keeps the parameters in insertion order: token, class_id, section_id.
        Map<String, Object> postDataParams = new LinkedHashMap<>();
        // Email and password are reread from preferences into AppGlobal's static fields on every
        // call, and the token is derived from them.
        AppGlobal.userEmail = AppGlobal.readString(appContext,"userEmail","");
        AppGlobal.password = AppGlobal.readString(appContext,"password","");
        postDataParams.put("token", AppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));
        // A filter with no ID is sent as 0, which is what the parent path stores for both filters.
        postDataParams.put("class_id",objAppGlobal.getClassFilters(appContext).optInt("ID"));
        postDataParams.put("section_id",objAppGlobal.getSectionFilters(appContext).optInt("ID"));
        AsyncTaskBackgroundProcess backgroundProcess = new AsyncTaskBackgroundProcess(appContext, postDataParams, "getStudentsRecordNew", new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean success, JSONObject responseObject) {
                // Both spinners stop and the flag clears before the response is examined, so a
                // failure still allows the next pull-to-refresh.
                swipeRefreshList.setRefreshing(false);
                swipeRefreshList1.setRefreshing(false);
                AppGlobal.isSwipeRefresh=false;
                if(responseObject != null) {
                    try {
                        if (responseObject.optBoolean("success")) {
                            // getJSONObject throws when "result" is absent; the outer catch then
                            // leaves the current views unchanged. The array is kept in the static
                            // AppGlobal.jsonArrayStudents.
                            AppGlobal.jsonArrayStudents = responseObject.getJSONObject("result").optJSONArray("Students");
                            // A non-empty array shows the list layout with a fresh adapter; an
                            // empty or missing array shows the other layout and removes the
                            // adapter.
                            if (AppGlobal.jsonArrayStudents != null && AppGlobal.jsonArrayStudents.length() > 0) {
                                swipeRefreshList1.setVisibility(View.GONE);
                                swipeRefreshList.setVisibility(View.VISIBLE);
                                StudentsAdapter studentsAdapter = new StudentsAdapter(ActivityStudents.this, AppGlobal.jsonArrayStudents);
                                listViewCommon.setAdapter(studentsAdapter);
                            } else {
                                try {
                                    swipeRefreshList1.setVisibility(View.VISIBLE);
                                    swipeRefreshList.setVisibility(View.GONE);
                                    listViewCommon.setAdapter(null);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }else {
                            try {
                                swipeRefreshList1.setVisibility(View.VISIBLE);
                                swipeRefreshList.setVisibility(View.GONE);
                                listViewCommon.setAdapter(null);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                } else {
                    showToast("Record not available.");
                }
            }
        });
        backgroundProcess.execute();
    }

    /**
     * Posts through runOnUiThread so the toast can be shown from any thread.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //Custom Adapter
    public class StudentsAdapter extends BaseAdapter
    {
        public  Context context;
        /**
         * One loader per adapter, built with the icon_size dimension in pixels and used for every
         * row's photo.
         */
        public  ImageLoader imageLoader;
        JSONArray jsonArray;
        String previousRoleName = "";

        public StudentsAdapter(Context context, JSONArray jsonArray) {
            super();
            this.context = context;
            this.jsonArray = jsonArray;
            imageLoader=new ImageLoader(context, true, (int)context.getResources().getDimension(R.dimen.icon_size));
        }
        /**
         * The row count follows the array, so each student object gives exactly one row.
         */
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

        /**
         * Reuses the recycled row when given one; otherwise inflates layout_students without a
         * parent. Any exception inside the try leaves the row partly filled but still returned.
         */
        @Override
        public View getView(final int position, View rowView, ViewGroup viewGroup) {
            if(rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.layout_students, null);
            }
            try {
                ImageView imgUserImage = (ImageView) rowView.findViewById(R.id.imgUserImage);
                TextView txtStudentName = (TextView) rowView.findViewById(R.id.txtStudentName);
                TextView txtFatherName = (TextView) rowView.findViewById(R.id.txtFatherName);
                TextView txtStudentPhone = (TextView) rowView.findViewById(R.id.txtStudentPhone);
                TextView txtStudentAddress = (TextView) rowView.findViewById(R.id.txtStudentAddress);

                // Hidden first because a recycled row may still show the previous student's
                // father; it is shown again only when the Parents array has an entry, using the
                // first parent's p_Name.
                txtFatherName.setVisibility(View.GONE);
                JSONArray jsonParents= jsonArray.getJSONObject(position).optJSONArray("Parents");
                if (jsonParents!=null && jsonParents.length()>0){
                    txtFatherName.setText("F-Name: "+jsonParents.optJSONObject(0).optString("p_Name"));
                    txtFatherName.setVisibility(View.VISIBLE);
                }
                String studentName = jsonArray.getJSONObject(position).optString("Name");
                String studentPhone = jsonArray.getJSONObject(position).optString("Phone");
                String studentAddress = jsonArray.getJSONObject(position).optString("Address");
                String userImageURL = jsonArray.getJSONObject(position).optString("Profile_photo");
                txtStudentName.setText(studentName);

                // The role is read again from the stored user object for each row; only
                // administrators and vice principals see the phone line.
                JSONObject object = new JSONObject(AppGlobal.readString(appContext,"userObject",""));
                int id = object.optInt("role_id");
                if(id == AppGlobal.Role_Administrator || id == AppGlobal.Role_V_Principal) {
                    txtStudentPhone.setText("Phone: "+studentPhone);
                }else {
                    txtStudentPhone.setVisibility(View.GONE);
                }

                txtStudentAddress.setText("Address: "+studentAddress);

                // bitmap utility
                String imageName = "";
                // An empty photo URL falls back to the default image; otherwise the name is the
                // last path segment, so "uploads/photos/abc.jpg" gives "abc.jpg".
                if(userImageURL.length() == 0) {
                    userImageURL = "profile_default.png";
                    imageName = "profile_default.png";
                }else {
                    String[] splited = userImageURL.split("/");
                    imageName = splited[splited.length-1];
                }
                imageLoader.DisplayUserImage(context,userImageURL,imgUserImage,imageName);

                // Tapping a row opens ActivityUserProfile with that student's JSON. When parents
                // exist they are copied under "parent_info" into the same object held in the
                // array, so the change stays in the adapter's data.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(appContext,ActivityUserProfile.class);
                        try {
                            JSONObject object = jsonArray.getJSONObject(position);
                            JSONArray jsonParent = jsonArray.getJSONObject(position).optJSONArray("Parents");
                            if (jsonParent!=null && jsonParent.length()>0){
                                object.put("parent_info",jsonParent);
                            }

                            intent.putExtra("ProfileInfo", object.toString());
                            JSONObject userObject = new JSONObject(AppGlobal.readString(appContext,"userObject",""));
                            // IsMyChild is true only when the viewer is a parent; every other role
                            // sends false.
                            if (userObject.optInt("role_id")==AppGlobal.Role_Parent){
                                intent.putExtra("IsMyChild",true);
                            }else {
                                intent.putExtra("IsMyChild",false);
                            }
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

            } catch (Exception e) {
            }
            return rowView;
        }
    }

}
