/*
 * Shows one profile taken from the "ProfileInfo" JSON string extra, plus one row for each entry in
 * its "parent_info" array. onCreate reads the isForProfile and IsMyChild flags and sets up the
 * toolbar and drawer before filling the header views. Whether phone numbers are shown depends on
 * the role_id in the stored "userObject" combined with those flags. Parent rows reuse the
 * layout_students row layout and are appended to layoutContainer. Back presses and drawer clicks
 * close the drawer first, and drawer items go to AppGlobal after a short delay.
 */
package com.soltaro.sms.user_interface;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import com.soltaro.sms.bitmap_utility.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityUserProfile extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    Context appContext;
    AppGlobal objAppGlobal = null;
    public ImageLoader imageLoader;
    NavigationView navigationView;
    JSONArray jsonArray;

    JSONObject jsonObjectProfile = null;

    /**
     * Both flags come from intent extras and default to false. For non-admin roles they decide
     * whether real phone numbers replace "Private".
     */
    public boolean isForProfile = false;
    public boolean IsMyChild = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appContext = this;
        objAppGlobal = ((AppGlobal) appContext.getApplicationContext());

        isForProfile = getIntent().getBooleanExtra("isForProfile", false);
        IsMyChild = getIntent().getBooleanExtra("IsMyChild", false);

        InitMenuAndDrawer();

        try {
            imageLoader = new ImageLoader(appContext, true, 200);

            // Any failure from here on, including a missing or malformed extra, jumps to the outer
            // catch at the end of onCreate, and the views below it stay unfilled.
            jsonObjectProfile = new JSONObject(getIntent().getStringExtra("ProfileInfo"));

            TextView txtUserName = (TextView) findViewById(R.id.txtUserName);
            TextView txtFatherName = (TextView) findViewById(R.id.txtFatherName);
            TextView txtGender = (TextView) findViewById(R.id.txtGender);
            TextView txtPhone = (TextView) findViewById(R.id.txtPhone);
            TextView txtEmail = (TextView) findViewById(R.id.txtEmail);
            TextView txtBirthday = (TextView) findViewById(R.id.txtBirthday);
            TextView txtAddress = (TextView) findViewById(R.id.txtAddress);
            ImageView imageViewUser = (ImageView) findViewById(R.id.imageViewUser);

            LinearLayout layoutParentsInfo = (LinearLayout) findViewById(R.id.layoutParentsInfo);
            LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.layoutContainer);
            // Cleared first so the parent rows added below are the only children.
            layoutContainer.removeAllViews();

            layoutParentsInfo.setVisibility(View.GONE);

            TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
            // Overwrites the "Profile" title that InitMenuAndDrawer set earlier; if parsing fails
            // above, the title stays "Profile".
            toolbar_title.setText(jsonObjectProfile.optString("Name"));

            String UserName = jsonObjectProfile.optString("Name");
            txtUserName.setText(UserName);
            // Hidden by default and shown again only when a parent row is built. Each loop pass
            // overwrites it, so it ends up with the last parent's name: for parent_info [A, B] it
            // reads "B".
            txtFatherName.setVisibility(View.GONE);

            String UserGender = jsonObjectProfile.optString("Gender");
            txtGender.setText(UserGender);

            JSONObject jsonObject = new JSONObject(objAppGlobal.readString(appContext, "userObject", ""));
            int userRole = jsonObject.optInt("role_id");

            // Admin and vice-principal roles always see the number. Other roles see it only when
            // isForProfile or IsMyChild is set, and otherwise see "Private".
            if (userRole ==  AppGlobal.Role_Administrator ||
                    userRole ==  AppGlobal.Role_V_Principal) {

                String Phone = jsonObjectProfile.optString("Phone");
                txtPhone.setText(Phone);

            } else {

                if (isForProfile || IsMyChild) {

                    String Phone = jsonObjectProfile.optString("Phone");
                    txtPhone.setText(Phone);

                } else {

                    txtPhone.setText("Private");
                }
            }

            String Email = jsonObjectProfile.optString("Email");
            txtEmail.setText(Email);

            String Birthday = jsonObjectProfile.optString("Birthday");
            txtBirthday.setText(Birthday);

            String Address = jsonObjectProfile.optString("Address");
            txtAddress.setText(Address);

            // Same photo handling as the student list: empty means the default image, otherwise
            // the last path segment is used as the cache name.
            String url = jsonObjectProfile.optString("Profile_photo");
            String image_name = jsonObjectProfile.optString("Profile_photo");

            if (image_name.length() == 0) {

                image_name = "profile_default.png";
                url = "profile_default.png";
            } else {

                String[] split = url.split("/");
                image_name = split[split.length - 1];
            }

            imageLoader.DisplayUserImage(appContext, url, imageViewUser, image_name);

            // optJSONArray returns null if the key holds something other than an array, so both
            // checks below are needed before the rows are built.
            if (jsonObjectProfile.has("parent_info")) {

                JSONArray parent_info = jsonObjectProfile.optJSONArray("parent_info");
                if (parent_info != null && parent_info.length() > 0) {

                    layoutParentsInfo.setVisibility(View.VISIBLE);

                    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                    // Each parent is wrapped in its own try, so a bad entry skips only its own row
                    // and the loop moves on to the next one.
                    for (int i = 0; i < parent_info.length(); i++) {

                        try {

                            // Each parent needs its own row view; a view can only have one parent layout
                            View convertView = mInflater.inflate(R.layout.layout_students, null);

                            ImageView imgUserImage = (ImageView) convertView.findViewById(R.id.imgUserImage);
                            TextView txtStudentName = (TextView) convertView.findViewById(R.id.txtStudentName);
                            TextView txtStudentFatherName = (TextView) convertView.findViewById(R.id.txtFatherName);
                            TextView txtStudentPhone = (TextView) convertView.findViewById(R.id.txtStudentPhone);
                            TextView txtStudentAddress = (TextView) convertView.findViewById(R.id.txtStudentAddress);

                            txtStudentFatherName.setVisibility(View.GONE);

                            // Reuses the UserName and Address locals from the header. The header
                            // views were already set, so changing these locals does not alter
                            // them.
                            UserName = parent_info.getJSONObject(i).optString("p_Name");
                            String Phone = parent_info.getJSONObject(i).optString("p_Phone");
                            Address = parent_info.getJSONObject(i).optString("p_Address");
                            String Profile_photo = parent_info.getJSONObject(i)
                                    .optString("Profile_photo");

                            try {

                                txtFatherName.setVisibility(View.VISIBLE);
                                txtFatherName.setText(UserName);
                                txtStudentName.setText(UserName);

                                // The parent phone rule differs from the header: IsMyChild is not
                                // checked here, so only the privileged roles or isForProfile
                                // reveal a parent's phone.
                                if (userRole == AppGlobal.Role_Administrator ||
                                        userRole == AppGlobal.Role_V_Principal) {

                                    txtStudentPhone.setText(Phone);
                                } else if (isForProfile) {

                                    txtStudentPhone.setText(Phone);
                                } else {

                                    txtStudentPhone.setText("Private");
                                }

                                txtStudentAddress.setText(Address);

                                if (Profile_photo.length() == 0) {

                                    image_name = "profile_default.png";
                                    Profile_photo = "profile_default.png";

                                } else {

                                    String[] split = Profile_photo.split("/");
                                    int len = split.length;
                                    // A value made only of slashes, e.g. "/", splits into an empty
                                    // array. Index -1 then throws, and the continue skips this
                                    // parent without adding its row.
                                    try {

                                        image_name = split[len - 1];
                                    } catch (Exception ex) {

                                        ex.printStackTrace();
                                        continue;
                                    }
                                }


                                imageLoader.DisplayUserImage(appContext,
                                        Profile_photo, imgUserImage, image_name);

                                // The row is added only after all its fields and image are set;
                                // any exception before this point leaves the parent out.
                                layoutContainer.addView(convertView);

                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }
                    }
                }
            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Same toolbar setup as the student list: the up button finishes the screen and the drawer
     * indicator is hidden.
     */
    public void InitMenuAndDrawer() {

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);

        toolbar.setTitle("");
        toolbar_title.setText("Profile");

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

        objAppGlobal.updateNavigationDrawer(appContext, navigationView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A back press first closes an open drawer and only leaves the screen when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Inflates nothing, so the toolbar shows no option items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Every item, including home, is passed to the superclass without local handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * The drawer closes at once, and the 200 ms delay lets that finish before AppGlobal navigates.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        objAppGlobal.onNavigationItemSelect(appContext, item);
                    }
                }, 200L);

        return true;
    }
}
