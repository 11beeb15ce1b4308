/*
 * Shows a list of students passed in as a JSON string extra and opens a detail screen for the one
 * tapped. onCreate sets up the toolbar and drawer, then parses the "jsonArrayStudents" extra into
 * the jsonArrayStudents field. getStudentsData then either binds a StudentsAdapter to the list or
 * shows the no-data layout. The adapter reads each row by position from that same JSONArray, and
 * tapping a row sends that student's JSON object as a string extra to ActivityUserScannedInfo.
 * Drawer item clicks are handed to AppGlobal after a short delay.
 */
package com.soltaro.sms.user_interface;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.bitmap_utility.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStudentsForQR extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    AppGlobal objAppGlobal;
    Context appContext;

    private ListView listViewCommon;
    RelativeLayout layoutNoData;

    JSONArray jsonArrayStudents = null;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_students);

        appContext = this;
        // Resets the shared static flag on AppGlobal each time this screen is created.
        AppGlobal.isSwipeRefresh = false;
        // The cast requires the manifest's application class to be AppGlobal; any other class
        // would throw ClassCastException here.
        objAppGlobal = (AppGlobal) appContext.getApplicationContext();

        // Must run after setContentView and after objAppGlobal is set, because it looks up views
        // and calls objAppGlobal.updateNavigationDrawer.
        InitMenuAndDrawer();

        layoutNoData = (RelativeLayout) findViewById(R.id.layoutNoData);
        listViewCommon = (ListView) findViewById(R.id.listViewCommon);

        try {
            // Malformed JSON, or a null extra reaching the parser, is caught here and leaves
            // jsonArrayStudents null, which getStudentsData treats the same as an empty list.
            jsonArrayStudents = new JSONArray(getIntent().getStringExtra("jsonArrayStudents"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        getStudentsData(true);
    }

    /**
     * With the drawer indicator turned off, the toolbar's navigation button acts as an up button
     * that closes this screen, while the drawer stays reachable by swipe.
     */
    public void InitMenuAndDrawer() {

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);

        toolbar.setTitle("");
        toolbar_title.setText("Students Info");

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        toggle.setDrawerIndicatorEnabled(false);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        // Lets AppGlobal fill in the drawer's contents for the current context.
        objAppGlobal.updateNavigationDrawer(appContext, navigationView);

        // Set after the toggle is built, so this listener is the one the toolbar keeps: the up
        // button calls finish instead of opening the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();

        // The 200 ms delay lets the drawer's close animation run before AppGlobal handles the
        // chosen item.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        objAppGlobal.onNavigationItemSelect(appContext, item);
                    }
                }, 200L);

        return true;
    }

    /**
     * A null or zero-length array shows layoutNoData and hides the list. Any other array gets a
     * fresh adapter on each call, so calling again after changing jsonArrayStudents rebuilds every
     * row.
     */
    public void getStudentsData(boolean isFirstLoading) {

        try {

            if (jsonArrayStudents != null && jsonArrayStudents.length() > 0) {

                try {

                    layoutNoData.setVisibility(View.GONE);
                    listViewCommon.setVisibility(View.VISIBLE);

                    StudentsAdapter adapter = new StudentsAdapter(ActivityStudentsForQR.this, jsonArrayStudents);
                    listViewCommon.setAdapter(adapter);

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            } else {

                try {

                    layoutNoData.setVisibility(View.VISIBLE);
                    listViewCommon.setVisibility(View.GONE);

                    // Detaches any earlier adapter, so the hidden list no longer keeps the old
                    // rows.
                    listViewCommon.setAdapter(null);

                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    /**
     * Holds a reference to the activity's JSONArray, not a copy, so getCount and every row read
     * the live array.
     */
    public class StudentsAdapter extends BaseAdapter {

        public Context context;
        public ImageLoader imageLoader;
        JSONArray jsonArray;
        String previousRoleName = "";

        public StudentsAdapter(Context context, JSONArray jsonArray) {
            this.context = context;
            this.jsonArray = jsonArray;

            // getDimension returns pixels as a float, and the cast truncates it to an int size for
            // the loader.
            imageLoader = new ImageLoader(context, true,
                    (int) context.getResources().getDimension(R.dimen.icon_size));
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
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            // ListView hands back recycled rows here, so every view whose state depends on the
            // student must be reset below on each bind.
            if (convertView == null) {

                LayoutInflater mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.layout_students, null);
            }

            try {

                ImageView imgUserImage = (ImageView) convertView.findViewById(R.id.imgUserImage);
                TextView txtStudentName = (TextView) convertView.findViewById(R.id.txtStudentName);
                TextView txtFatherName = (TextView) convertView.findViewById(R.id.txtFatherName);
                TextView txtStudentPhone = (TextView) convertView.findViewById(R.id.txtStudentPhone);
                TextView txtStudentAddress = (TextView) convertView.findViewById(R.id.txtStudentAddress);

                // Hidden first because a recycled row may still show the father name of another
                // student.
                txtFatherName.setVisibility(View.GONE);

                // optJSONArray gives null when "Parents" is missing or not an array. Only the
                // first parent is used: for Parents [{p_Name:"A"},{p_Name:"B"}] the row shows
                // "F-Name: A".
                JSONArray jsonArrayParents = jsonArray.getJSONObject(position).optJSONArray("Parents");
                if(jsonArrayParents!=null && jsonArrayParents.length() > 0) {

                    txtFatherName.setText("F-Name: "+jsonArrayParents.optJSONObject(0).optString("p_Name"));
                    txtFatherName.setVisibility(View.VISIBLE);
                }

                String UserName = jsonArray.getJSONObject(position).optString("Name");
                String Phone = jsonArray.getJSONObject(position).optString("Phone");
                String Address = jsonArray.getJSONObject(position).optString("Address");
                String Profile_photo = jsonArray
                        .getJSONObject(position)
                        .optString("Profile_photo");

                txtStudentName.setText(UserName);

                // The signed-in user's stored object is parsed again for every row. If it does not
                // parse, the empty catch at the end silently leaves the rest of this row unset,
                // including its click listener.
                JSONObject jsonObject = new JSONObject(objAppGlobal.readString(appContext, "userObject", ""));
                int userRole = jsonObject.optInt("role_id");

                // Only administrator and vice-principal roles see student phone numbers; every
                // other role gets the phone view hidden.
                if (userRole ==  AppGlobal.Role_Administrator ||
                        userRole ==  AppGlobal.Role_V_Principal) {

                    txtStudentPhone.setText("Phone: "+Phone);

                } else{

                    txtStudentPhone.setVisibility(View.GONE);
                }

                txtStudentAddress.setText("Address: "+Address);

                String url = Profile_photo;
                String image_name = Profile_photo;

                // An empty photo value falls back to the default image name for both the URL and
                // the cache name. Otherwise the name is the last path segment, e.g. "a/b/abc.jpg"
                // gives "abc.jpg".
                if (image_name.length() == 0) {

                    image_name = "profile_default.png";
                    url = "profile_default.png";

                } else {

                    String[] split = url.split("/");
                    image_name = split[split.length - 1];
                }

                imageLoader.DisplayUserImage(context, url, imgUserImage, image_name);


                // Set on every bind because the row view is recycled; the captured final position
                // ties the listener to the row now shown.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {

                            // Reads the student at click time from the shared array and passes it
                            // on as a JSON string.
                            JSONObject jsonObject = jsonArray.getJSONObject(position);
                            Intent i = new Intent(ActivityStudentsForQR.this, ActivityUserScannedInfo.class);
                            i.putExtra("jsonObjectStudent", jsonObject.toString());
                            startActivity(i);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


            } catch (Exception ex) {
            }

            return convertView;
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it; the toast itself is shown on
     * the main thread.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
            }
        });

    }
}
