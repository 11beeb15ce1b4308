/*
 * Base class of the screens. InitMenuAndDrawer sets appContext and objAppGlobal, which
 * postToServer, showToast, pick and the adapter rely on. A subclass therefore calls it right after
 * setContentView, with a layout holding the toolbar, drawer_layout and nav_view. postToServer adds
 * the stored user's token to each request and runs it on AsyncTaskBackgroundProcess. The class and
 * section filters keep their choice in classID and sectionID: pick opens ActivityCustomDialog, and
 * the subclass's onActivityResult passes the answer to takeChoice.
 */
package com.soltaro.sms.user_interface;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.ActivityCustomDialog;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The toolbar, drawer and server call that the screens share, as the other screens set them up:
 * the toolbar shows the title and an up arrow that closes the screen, and the drawer's items are
 * handled by AppGlobal.
 */
public abstract class ActivityDrawerBase extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null until InitMenuAndDrawer runs; it then holds the activity itself.
     */
    Context appContext;
    AppGlobal objAppGlobal;

    public void InitMenuAndDrawer(String title) {
        appContext = this;
        // The application object must be an AppGlobal, or this cast throws.
        objAppGlobal = (AppGlobal) getApplicationContext();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is blanked; the title text goes to the toolbar_title view
        // instead.
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Turning off the drawer indicator shows the up arrow in place of the menu icon.
        toggle.setDrawerIndicatorEnabled(false);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps each menu icon's own colours.
        navigationView.setItemIconTintList(null);
        objAppGlobal.updateNavigationDrawer(appContext, navigationView);

        // Set after the toggle, so this listener replaces the one the toggle installed; the arrow
        // closes the screen rather than opening the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        // The 200 ms delay lets the drawer start closing before AppGlobal handles the item.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                objAppGlobal.onNavigationItemSelect(appContext, item);
            }
        }, 200);
        return true;
    }

    /** Posts the endpoint with the stored user's token and the given parameters. */
    public void postToServer(String endpoint, Map<String, Object> params, OnAsyncRequestCompleted callback) {
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        // The stored email and password are read again on each call and copied into AppGlobal's
        // static fields before the token is built.
        AppGlobal.userEmail = AppGlobal.readString(appContext, "userEmail", "");
        AppGlobal.password = AppGlobal.readString(appContext, "password", "");
        request.put("token", AppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));
        // The token goes in first; putAll replaces it if params carry a token key of their own,
        // and the LinkedHashMap keeps this order.
        request.putAll(params);
        new AsyncTaskBackgroundProcess(appContext, request, endpoint, callback).execute();
    }

    public void showToast(String text) {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }

    /** A click that runs the action when the phone is online, else says it is not. */
    public View.OnClickListener whenOnline(final Runnable action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppGlobal.isNetworkAvailable(appContext)) {
                    action.run();
                } else {
                    showToast("Network not available.");
                }
            }
        };
    }

    /**
     * 0 means nothing chosen; takeChoice sets them, and the subclasses send them to the server.
     */
    long classID, sectionID;
    TextView txtClasses, txtSections;

    /** The class and section filters: a class from SMS_CLASSES, then one of its sections. */
    public void InitClassSectionFilters() {
        txtClasses = (TextView) findViewById(R.id.txtClasses);
        txtSections = (TextView) findViewById(R.id.txtSections);
        txtClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_CLASSES"), AppGlobal.SelectClass);
            }
        });
        txtSections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the sections of the chosen class are offered; with no class chosen, the
                // query asks for ClassID 0.
                pick(objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_SECTIONS WHERE ClassID = ?", String.valueOf(classID)), AppGlobal.SelectSection);
            }
        });
    }

    /** Opens ActivityCustomDialog with the choices, for the request's result. */
    public void pick(JSONArray choices, int request) {
        // Null or empty choices open nothing, so no result comes back; the request code is also
        // sent as the Request extra.
        if (choices != null && choices.length() > 0) {
            Intent intent = new Intent(appContext, ActivityCustomDialog.class);
            intent.putExtra("jsonArray", choices.toString());
            intent.putExtra("Request", request);
            startActivityForResult(intent, request);
        }
    }

    /** The row chosen in ActivityCustomDialog, or null; a class or section chosen becomes the filter. */
    public JSONObject takeChoice(int requestCode, int resultCode, Intent data) {
        // Null on a cancel, a missing ResultObject or unreadable JSON; the callers then do
        // nothing.
        if (resultCode != RESULT_OK || data == null || !data.hasExtra("ResultObject")) {
            return null;
        }
        try {
            JSONObject chosen = new JSONObject(data.getStringExtra("ResultObject"));
            // A new class zeroes the section and clears its text, since sections are listed per
            // class; other request codes only return the row.
            if (requestCode == AppGlobal.SelectClass) {
                classID = chosen.optLong("ID");
                sectionID = 0;
                txtClasses.setText(chosen.optString("Name"));
                txtSections.setText("");
            } else if (requestCode == AppGlobal.SelectSection) {
                sectionID = chosen.optLong("ID");
                txtSections.setText(chosen.optString("Name"));
            }
            return chosen;
        } catch (JSONException e) {
            return null;
        }
    }

    /** A list of JSON rows, each drawn by bind into a new row of the layout. */
    public abstract class RowsAdapter extends BaseAdapter {
        final JSONArray rows;
        final int layout;

        public RowsAdapter(JSONArray rows, int layout) {
            // A null array becomes an empty list.
            this.rows = rows == null ? new JSONArray() : rows;
            this.layout = layout;
        }

        abstract void bind(View row, JSONObject item);

        @Override
        public int getCount() {
            return rows.length();
        }

        @Override
        public Object getItem(int position) {
            return rows.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // The row's ID when it has one, else its position.
            return rows.optJSONObject(position).optLong("ID", position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused: each call inflates and binds a new row, so per-row
            // choices must be kept outside the view, as ActivityAttendanceAdd does with its
            // statuses map.
            View row = LayoutInflater.from(appContext).inflate(layout, parent, false);
            bind(row, rows.optJSONObject(position));
            return row;
        }
    }
}
