/*
 * Shows one student's fees as a month-by-month list of inflated rows. onCreate parses the
 * "FeeObject" intent extra into jsonObjectStudent, and getFormatedJsonArray walks its "Fee" object
 * in calendar order, calling setForMonth to append each month's block to layoutFeeContainer.
 * Pulling to refresh sends the static selection fields and a login token to the "getStudentFees"
 * service. On success, the first returned student replaces jsonObjectStudent, and the container is
 * cleared and rebuilt by the same path. The static AppGlobal.isSwipeRefresh flag is shared
 * app-wide; it keeps refreshes from overlapping and is cleared when the callback runs.
 */
package com.soltaro.sms.user_interface;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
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

public class ActivityAccountsDetailFee extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public ImageLoader imageLoader;
    ArrayList<HashMap<String, String>> arrayList;
    NavigationView navigationView;
    AppGlobal objAppGlobal;
    Context appContext;
    RelativeLayout layoutNoData;
    JSONArray jsonArray;
    /**
     * Student record being shown; its "Fee" object drives every rebuild, and a successful refresh
     * overwrites it.
     */
    JSONObject jsonObjectStudent;
    SimpleAdapter simpleadapter = null;
    /**
     * These static filters are shared by every instance of the activity and read only when
     * building the refresh request. Until something assigns them, they go out as empty strings and
     * zeros.
     */
    static String selectedClassName = "";
    static long selectedClassID = 0;
    static String selectedSectionName = "";
    static long selectedSectionID = 0;
    static long selectedStudent = 0;
    static String selectedStartDate = "";
    static String selectedEndDate = "";
    /**
     * Parent of every fee row; it must be emptied before each rebuild, because setForMonth only
     * ever appends.
     */
    private LinearLayout layoutFeeContainer;
    private SwipeRefreshLayout swipeRefreshList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_detail_fee);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        appContext = this;
        objAppGlobal = (AppGlobal) appContext.getApplicationContext();
        InitMenuAndDrawer();
        // The flag is static, so reset it here to keep a value left true elsewhere from blocking
        // the first pull on this screen.
        AppGlobal.isSwipeRefresh = false;
        swipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshList);
        swipeRefreshList.setColorSchemeResources(android.R.color.holo_blue_dark);
        swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores a pull while a request is still pending; the callback clears the flag
                // again.
                if (!AppGlobal.isSwipeRefresh) {
                    AppGlobal.isSwipeRefresh = true;
                    getAccountsFeeFromService();
                }
            }
        });
        layoutFeeContainer = (LinearLayout) findViewById(R.id.layoutFeeContainer);
        layoutNoData = (RelativeLayout) findViewById(R.id.layoutNoData);
        layoutNoData.setVisibility(View.GONE);
        layoutFeeContainer.removeAllViews();

        try {
            // The extra must be a JSON object string. If parsing throws, jsonObjectStudent stays
            // null, getFormatedJsonArray is skipped and the screen starts empty until a refresh
            // succeeds.
            jsonObjectStudent = new JSONObject(getIntent().getStringExtra("FeeObject"));
            getFormatedJsonArray();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after objAppGlobal is assigned, since it passes objAppGlobal the navigation view.
     * The toolbar's own title is blanked so that only the custom title TextView shows text.
     */
    public void InitMenuAndDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView TxtToolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar.setTitle("");
        TxtToolbarTitle.setText("Students Fee");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // After syncing, the drawer indicator is turned off, so the toolbar shows an up arrow; the
        // click listener below makes that arrow close the screen instead of opening the drawer.
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        objAppGlobal.updateNavigationDrawer(appContext, navigationView);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second press leaves the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the toolbar gets no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // The 200 ms delay lets the drawer start closing before AppGlobal handles the chosen item.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                objAppGlobal.onNavigationItemSelect(appContext, item);
            }
        }, 200);
        return true;
    }

    /**
     * Re-queries the service for the current filters and redraws from the first student it
     * returns; the result arrives through the callback below.
     */
    private void getAccountsFeeFromService() {
        Map<String, Object> params = new LinkedHashMap<>();
        // Credentials are re-read from storage into AppGlobal's static fields each time, and the
        // token is built from them.
        AppGlobal.userEmail = AppGlobal.readString(appContext, "userEmail", "");
        AppGlobal.password = AppGlobal.readString(appContext, "password", "");
        params.put("token", AppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));
        // LinkedHashMap keeps the parameters in the order they are put; the long IDs are autoboxed
        // into the Object map.
        params.put("class_id", selectedClassID);
        params.put("section_id", selectedSectionID);
        params.put("student_id", selectedStudent);
        params.put("startDate", selectedStartDate);
        params.put("endDate", selectedEndDate);


        AsyncTaskBackgroundProcess async = new AsyncTaskBackgroundProcess(appContext,
                params, "getStudentFees", new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject response) {
                // The spinner and the flag are reset before the response is inspected, so a failed
                // or empty reply cannot leave refresh stuck.
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;
                // Only a null response shows a toast. A reply with success false, or with no
                // "Students" entries, leaves the current rows untouched.
                if (response != null) {
                    try {
                        if (response.optBoolean("success")) {
                            JSONObject result = response.getJSONObject("result");
                            // The reloaded student replaces the one from the extra.
                            if (result.has("Students") && result.getJSONArray("Students").length() > 0) {
                                jsonObjectStudent = result.getJSONArray("Students").getJSONObject(0);
                                // Clearing here, rather than before the request, keeps the old
                                // rows visible until new data is ready. Without it, the new months
                                // would be appended below the old ones.
                                layoutFeeContainer.removeAllViews();
                                getFormatedJsonArray();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    showToast("Record not available.");
                }
            }
        });
        async.execute();
    }

    /**
     * Posts through runOnUiThread, so it can be called from a non-UI thread.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Appends one month block to layoutFeeContainer in a fixed order: spacer, month title, column
     * header, one row per fee head, then advance, arrears and total. For example, two fee heads
     * produce 3 + 2 + 3 = 8 views. A month whose "fee_heads" is empty adds nothing, even if it has
     * totals. If "fee_heads" is missing, the JSONException is caught and nothing is added. A
     * failure inside the loop leaves the rows already added on screen.
     */
    public void setForMonth(LayoutInflater layoutInflater, JSONObject jsonObjectMonth, String month) {
        try {
            JSONArray jsonArrayFeeHeads = jsonObjectMonth.getJSONArray("fee_heads");
            if (jsonArrayFeeHeads.length() > 0) {

                // Each layout is inflated with no parent, so its root layout_ attributes are
                // ignored and addView applies the container's defaults.
                View layoutBlank = layoutInflater.inflate(R.layout.layout_fee_blank, null);

                View layoutFeeTitle = layoutInflater.inflate(R.layout.layout_fee_title, null);
                View layoutFeeHeader = layoutInflater.inflate(R.layout.layout_fee_header, null);


                TextView txtFeeTitle = (TextView) layoutFeeTitle.findViewById(R.id.txtFeeTitle);
                txtFeeTitle.setText(month);

                layoutFeeContainer.addView(layoutBlank);
                layoutFeeContainer.addView(layoutFeeTitle);
                layoutFeeContainer.addView(layoutFeeHeader);

                for (int j = 0; j < jsonArrayFeeHeads.length(); j++) {
                    View layoutFeeDetails = layoutInflater.inflate(R.layout.layout_fee_detail, null);
                    TextView txtFeeHead = (TextView) layoutFeeDetails.findViewById(R.id.txtFeeHead);
                    TextView txtAmount = (TextView) layoutFeeDetails.findViewById(R.id.txtAmount);

                    JSONObject jsonObjectFeeDetails = jsonArrayFeeHeads.getJSONObject(j);
                    txtFeeHead.setText(jsonObjectFeeDetails.optString("Fee_name"));
                    // optLong gives 0 when "paid" is absent or not numeric, and a fractional
                    // amount loses its fraction, so 1500.75 shows as "1500".
                    txtAmount.setText(jsonObjectFeeDetails.optLong("paid") + "");

                    layoutFeeContainer.addView(layoutFeeDetails);
                }
                View layoutAdvance = layoutInflater.inflate(R.layout.layout_fee_advance, null);
                TextView txtFeeAdvance = (TextView) layoutAdvance.findViewById(R.id.txtFeeAdvance);
                // optString yields an empty string for a missing key, so the advance, arrears and
                // total rows appear blank rather than failing.
                txtFeeAdvance.setText(jsonObjectMonth.optString("advanced"));

                layoutFeeContainer.addView(layoutAdvance);

                View layoutArrears = layoutInflater.inflate(R.layout.layout_fee_arrears, null);
                TextView txtFeeArrears = (TextView) layoutArrears.findViewById(R.id.txtFeeArrears);
                txtFeeArrears.setText(jsonObjectMonth.optString("arrear"));

                layoutFeeContainer.addView(layoutArrears);

                View layoutFeeTotal = layoutInflater.inflate(R.layout.layout_fee_total, null);
                TextView txtFeeTotal = (TextView) layoutFeeTotal.findViewById(R.id.txtFeeTotal);
                txtFeeTotal.setText(jsonObjectMonth.optString("total_fee"));

                layoutFeeContainer.addView(layoutFeeTotal);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks the twelve English month names in calendar order, so months always appear January to
     * December whatever the JSON key order; any other key spelling is skipped. If a month's value
     * is not an object, getJSONObject throws and the remaining months are skipped. For example, a
     * bad "March" leaves January and February drawn but nothing after them.
     */
    public void getFormatedJsonArray() {
        // One inflater is fetched and shared by all setForMonth calls.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            if (jsonObjectStudent.has("Fee")) {
                JSONObject jsonObjectFee = jsonObjectStudent.getJSONObject("Fee");
                if (jsonObjectFee.has("January")) {
                    JSONObject jsonObjectJanuary = jsonObjectFee.getJSONObject("January");
                    setForMonth(mInflater, jsonObjectJanuary, "January");
                }
                if (jsonObjectFee.has("February")) {
                    JSONObject jsonObjectFebruary = jsonObjectFee.getJSONObject("February");
                    setForMonth(mInflater, jsonObjectFebruary, "February");
                }
                if (jsonObjectFee.has("March")) {
                    JSONObject jsonObjectMarch = jsonObjectFee.getJSONObject("March");
                    setForMonth(mInflater, jsonObjectMarch, "March");
                }
                if (jsonObjectFee.has("April")) {
                    JSONObject jsonObjectApril = jsonObjectFee.getJSONObject("April");
                    setForMonth(mInflater, jsonObjectApril, "April");
                }
                if (jsonObjectFee.has("May")) {
                    JSONObject jsonObjectMay = jsonObjectFee.getJSONObject("May");
                    setForMonth(mInflater, jsonObjectMay, "May");
                }
                if (jsonObjectFee.has("June")) {
                    JSONObject jsonObjectJune = jsonObjectFee.getJSONObject("June");
                    setForMonth(mInflater, jsonObjectJune, "June");
                }
                if (jsonObjectFee.has("July")) {
                    JSONObject jsonObjectJuly = jsonObjectFee.getJSONObject("July");
                    setForMonth(mInflater, jsonObjectJuly, "July");
                }
                if (jsonObjectFee.has("August")) {
                    JSONObject jsonObjectAugust = jsonObjectFee.getJSONObject("August");
                    setForMonth(mInflater, jsonObjectAugust, "August");
                }
                if (jsonObjectFee.has("September")) {
                    JSONObject jsonObjectSeptember = jsonObjectFee.getJSONObject("September");
                    setForMonth(mInflater, jsonObjectSeptember, "September");
                }
                if (jsonObjectFee.has("October")) {
                    JSONObject jsonObjectOctober = jsonObjectFee.getJSONObject("October");
                    setForMonth(mInflater, jsonObjectOctober, "October");
                }
                if (jsonObjectFee.has("November")) {
                    JSONObject jsonObjectNovember = jsonObjectFee.getJSONObject("November");
                    setForMonth(mInflater, jsonObjectNovember, "November");
                }
                if (jsonObjectFee.has("December")) {
                    JSONObject jsonObjectDecember = jsonObjectFee.getJSONObject("December");
                    setForMonth(mInflater, jsonObjectDecember, "December");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
