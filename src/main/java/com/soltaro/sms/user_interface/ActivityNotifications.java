/*
 * Shows the rows of the local SMS_NOTIFICATION table as a swipeable list, where each row's swipe
 * menu can open the message in a dialog, open a dialog that sends a new message through the
 * "addNotifications" API, or delete the row. onCreate sets up the toolbar and drawer, builds the
 * swipe menu, and then calls getNotifications(true,false). getNotifications queries the table
 * through AppGlobal and either creates the adapter or swaps the new array into the existing one.
 * The activity field jsonArray and the adapter's baseJsonArray hold the same query result, and
 * swipe positions index into jsonArray, so both are refreshed together. sendMessageSeen marks a
 * row synced once the server answers, and SaveJsonArrayInDb bulk-inserts contact rows into another
 * table.
 */
package com.soltaro.sms.user_interface;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.swipemenu.swipelibrary.SwipeMenu;
import com.swipemenu.swipelibrary.SwipeMenuCreator;
import com.swipemenu.swipelibrary.SwipeMenuItem;
import com.swipemenu.swipelibrary.SwipeMenuListView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNotifications extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The activity itself, used as the Context for AppGlobal database calls, dialogs and the
     * adapter.
     */
    Context appContext;
    /**
     * Application object cast to AppGlobal; onCreate assigns it before any other method here runs.
     */
    AppGlobal objAppGlobal = null;
    NavigationView navigationView;
    /**
     * Latest result of the SMS_NOTIFICATION query. The swipe menu handlers read the clicked row
     * from it by position, so it must hold the same array the adapter draws. It is null when the
     * query returned null.
     */
    JSONArray jsonArray = null;
    SwipeMenuListView listViewCommon;
    /**
     * Created only by the first successful load; later loads reuse it and only replace its array.
     */
    CustomAdapter adapter;


    /**
     * Order matters here: objAppGlobal must be set before InitMenuAndDrawer, and listViewCommon
     * must be found before InitializeSwipeMenuItem and the first load, since both use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        appContext = ActivityNotifications.this;
        objAppGlobal = (AppGlobal) appContext.getApplicationContext();


        InitMenuAndDrawer();
        // Clears the shared refresh flag on AppGlobal; getNotifications clears it again on every
        // load.
        objAppGlobal.isSwipeRefresh = false;
        listViewCommon=findViewById(R.id.listViewCommon);
        InitializeSwipeMenuItem();
        {
            // The first load passes isFirstTime true so the adapter is created and attached; later
            // calls pass false and expect that adapter to exist.
            getNotifications(true,false);
        }
    }

    /**
     * Sets up the toolbar title, a drawer whose indicator is replaced by an up arrow, and the
     * navigation view that AppGlobal fills.
     */
    public void InitMenuAndDrawer() {

        final Toolbar toolbar = findViewById(R.id.toolbar);
        final TextView txtTitle = toolbar.findViewById(R.id.toolbar_title);

        // The toolbar's own title is blanked so only the custom txtTitle text shows.
        toolbar.setTitle("");
        txtTitle.setText("Notifications");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // With the drawer indicator off, the toolbar shows the up arrow enabled above; its click
        // handler below finishes the activity instead of opening the drawer.
        toggle.setDrawerIndicatorEnabled(false);


        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps each menu icon's own colors.
        navigationView.setItemIconTintList(null);

        objAppGlobal.updateNavigationDrawer(appContext, navigationView);

        // Replaces the toggle's click handling, so tapping the arrow leaves this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Every row gets the same three buttons. They are added in the order View, Reply, Delete,
     * which gives the indexes 0, 1 and 2 that the click listener switches on, so reordering them
     * changes which action runs.
     */
    public void InitializeSwipeMenuItem(){

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "view" item
                SwipeMenuItem viewItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                viewItem.setBackground(new ColorDrawable(Color.rgb(0x2E,
                        0x8B, 0x57)));
                // set item width
                viewItem.setWidth(dp2px(90));
                // Each button is 90 dp wide, converted to pixels by dp2px.
                viewItem.setTitle("View");
                viewItem.setTitleSize(18);
                viewItem.setTitleColor(Color.WHITE);

                // add to menu
                menu.addMenuItem(viewItem);

                // create "reply" item
                SwipeMenuItem replyItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                replyItem.setBackground(new ColorDrawable(Color.parseColor("#FFB74D")));
                // set item width
                replyItem.setWidth(dp2px(90));
                // set item title
                replyItem.setTitle("Reply");
                // set item title fontsize
                replyItem.setTitleSize(18);
                // set item title font color
                replyItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(replyItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                deleteItem.setTitle("Delete");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);

                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listViewCommon.setMenuCreator(creator);
        // position is the list row and index is the button within the swipe menu.
        listViewCommon.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                AlertDialog.Builder dialog;
                JSONObject objData = null;
                final int syncFlag;
                final int ID;
                String messageText = "";
                String title = "";
                AlertDialog alertDialog;
                switch (index) {
                    case 0:

                        try {
                            // position indexes jsonArray, which matches the adapter's rows because
                            // getNotifications gives both the same array.
                            objData = jsonArray.getJSONObject(position);
                            ID = objData.optInt("ID");
                            title = objData.optString("Title");
                            messageText = objData.optString("Message");
                            syncFlag = objData.optInt("SyncFlag");

                            LayoutInflater inflater = LayoutInflater.from(ActivityNotifications.this);
                            // Inflated with no parent; the dialog supplies the layout container
                            // when setView attaches it.
                            View dialogView = inflater.inflate(R.layout.dialog_read_message, null);

                            TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                            txtMessage.setText(messageText);

                            dialog = new AlertDialog.Builder(ActivityNotifications.this, R.style.AlertDialogTheme);
                            dialog.setTitle(title);
                            dialog.setIcon(android.R.drawable.ic_dialog_info);
                            dialog.setView(dialogView);
                            dialog.setPositiveButton("Return", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            alertDialog = dialog.create();
                            // Touching outside does not close this dialog; the Return button or
                            // Back does.
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        // Reply does not use the clicked row; it opens the general send dialog.
                        messageDialog();
                        break;
                    case 2:
                        try {
                            objData = jsonArray.getJSONObject(position);
                            ID = objData.optInt("ID");
                            // Deletes by the row's ID, then reloads with isFirstTime false so the
                            // existing adapter receives the new array and the list redraws without
                            // the row.
                            objAppGlobal.ExecuteQuery(appContext, "DELETE FROM SMS_NOTIFICATION WHERE ID=" + ID);
                            getNotifications(false,false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }

                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // set SwipeListener
        listViewCommon.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            // Empty swipe start and end hooks; the swipe library calls them with the row position.
            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

    }

    /**
     * Converts density-independent pixels to real pixels for the screen's density, and the cast
     * drops any fraction. For example, 90 dp on a screen with density 2.0 gives 180 px, and on
     * density 1.5 gives 135 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * The first Back press closes an open drawer; a press with the drawer closed leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true without inflating a menu, so the toolbar shows no option items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Every item goes straight to the superclass handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * The drawer is told to close first, and AppGlobal acts on the chosen item 200 ms later, after
     * the close has begun. Returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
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
     * Keeps a row's views on the row via setTag, so getView looks them up once per inflated row
     * instead of on every bind.
     */
    class ControlHolder {

        RelativeLayout row_layout;
        TextView txtTitle, txtMessage;
        ImageView img_chevron;
        TextView txt_adress;
    }

    /**
     * Draws one title and message per JSON object. getNotifications replaces baseJsonArray
     * directly and then calls notifyDataSetChanged to redraw.
     */
    public class CustomAdapter extends BaseAdapter {
        JSONArray baseJsonArray;
        Context appContext;
        private LayoutInflater inflater = null;
        ControlHolder holder = null;

        public CustomAdapter(Context appContext, JSONArray arrayList) {

            this.appContext = appContext;
            this.baseJsonArray = arrayList;
            // The inflater is fetched once here and reused for every new row view.
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            // An empty array gives an empty list.
            return baseJsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the JSON object, so callers look up the data
            // in jsonArray by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows reuse the holder stored in their tag, while new rows are inflated,
            // have their views looked up once, and are tagged.
            View view = convertView;
            if (convertView == null) {
                holder = new ControlHolder();
                view = inflater.inflate(R.layout.layout_row_notifications, null);

                holder.row_layout = (RelativeLayout) view.findViewById(R.id.row_layout);
                holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                holder.txtMessage = (TextView) view.findViewById(R.id.txtMessage);

                view.setTag(holder);
            } else {
                holder = (ControlHolder) view.getTag();
            }

            try {
                // If this throws, the row keeps whatever texts the recycled view showed before.
                JSONObject objData = baseJsonArray.getJSONObject(position);

                holder.txtTitle.setText(objData.optString("Title"));
                holder.txtMessage.setText(objData.optString("Message"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Reloads every row of the table. With isFirstTime true it creates the adapter and shows the
     * list; with false it needs the adapter from an earlier successful first load.
     */
    private void getNotifications(boolean isFirstTime, boolean isOnlineData) {

        objAppGlobal.isSwipeRefresh = false;

        String sqlGetNotifications = "SELECT * FROM SMS_NOTIFICATION;";

        // AppGlobal turns the query result into a JSONArray; the null case is handled below.
        jsonArray = objAppGlobal.SelectRecordFromDatabse(appContext, sqlGetNotifications);

        if (jsonArray != null) {
            if (isFirstTime) {
                adapter = new CustomAdapter(appContext, jsonArray);
                listViewCommon.setAdapter(adapter);
                listViewCommon.setVisibility(View.VISIBLE);
            } else {
                // Swapping the array and notifying redraws the list in place, so the scroll
                // position is kept.
                adapter.baseJsonArray = jsonArray;
                adapter.notifyDataSetChanged();
            }
        } else {
            // A null result hides the list but keeps its space in the layout, because it is
            // INVISIBLE rather than GONE.
            listViewCommon.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Inserts each JSON object as one CRM_Contacts row. Every key is used as a column name and
     * every value is stored as its string form, so the keys must match the table's columns. All
     * inserts run inside one non-exclusive transaction, kept only when every row is read; exceptions
     * are only printed.
     */
    public void SaveJsonArrayInDb(JSONArray contactJsonArray) {

        SQLiteDatabase db = null;
        try {

            // Opens the app's private database file, creating it if absent.
            db = appContext.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);
            if (db != null) {

                db.beginTransactionNonExclusive();

                JSONObject childJsonObject = null;
                for (int i = 0; i < contactJsonArray.length(); i++) {
                    ContentValues cv = new ContentValues();
                    childJsonObject = contactJsonArray.getJSONObject(i);

                    Iterator iteratorObj = childJsonObject.keys();
                    while (iteratorObj.hasNext()) {
                        String key = (String) iteratorObj.next();
                        String colValue = childJsonObject.optString(key);

                        cv.put(key, colValue);

                    }
                    // SQLiteDatabase.insert reports a failed row by returning -1 rather than
                    // throwing, so such a row is skipped and the loop goes on.
                    db.insert("CRM_Contacts", null, cv);
                }
                // This line is skipped when getJSONObject throws, and endTransaction then rolls
                // back the rows inserted before it.
                db.setTransactionSuccessful();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                // endTransaction commits when setTransactionSuccessful was reached and rolls back
                // otherwise; the database is then closed.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * ID is the local row key and sno is the server's message number sent as message_id. Nothing
     * happens without a network connection. The stored email and password are read through
     * AppGlobal, and an empty string is used when none is saved.
     */
    public void sendMessageSeen(final int ID, int sno) {

        if (objAppGlobal.isNetworkAvailable(appContext)) {
            String API_NAME = "messageSeen";
            String userEmail = objAppGlobal.readString(appContext, "userEmail", "");
            String userPassword = objAppGlobal.readString(appContext, "password", "");

            // LinkedHashMap keeps the parameters in the order they are put.
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("email", userEmail);
            params.put("password", userPassword);
            params.put("device", "Android");
            params.put("message_id", sno);

            AsyncTaskBackgroundProcess objAPITask = new AsyncTaskBackgroundProcess(appContext, params, API_NAME, new OnAsyncRequestCompleted() {
                @Override
                public void OnAsyncRequestCompleted(boolean requestStatus, JSONObject objJsonResult) {

                    // The local row is updated only when a result object came back. SyncFlag 1
                    // records that the server was told, and the reload redraws the list.
                    if (objJsonResult != null) {
                        try {
                            String query = "Update SMS_NOTIFICATION Set SyncFlag = 1 WHERE ID = " + ID;
                            objAppGlobal.ExecuteQuery(appContext, query);
                            getNotifications(false,false);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } // End of Result not null
                } //End Of Request Complete Response
            }); //End of API Exec Interface
            objAPITask.execute();
        }
    }

    /**
     * Builds a dialog with a text field whose Send button posts the typed text to the
     * "addNotifications" API along with the stored credentials, or shows an alert when offline.
     */
    public void messageDialog() {

        AlertDialog dialog;
        AlertDialog.Builder dialog_builder;

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_layout_message, null);
        // Declared final so the Send listener can read the typed text when the button is pressed.
        final EditText edtxtMessage = (EditText) dialogView.findViewById(R.id.edtxtMessage);
        dialog_builder = new AlertDialog.Builder(ActivityNotifications.this, R.style.AlertDialogTheme);

        dialog_builder.setView(dialogView);
        dialog_builder.setIcon(android.R.drawable.ic_dialog_info);
        dialog_builder.setTitle("Send Message");
        dialog_builder.setMessage("Send message to company ");

        dialog_builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (objAppGlobal.isNetworkAvailable(appContext)) {

                    String API_NAME = "addNotifications";

                    String userEmail = objAppGlobal.readString(appContext, "userEmail", "");
                    String userPassword = objAppGlobal.readString(appContext, "password", "");

                    Map<String, Object> params = new LinkedHashMap<String, Object>();
                    params.put("email", userEmail);
                    params.put("password", userPassword);
                    params.put("device", "Android");
                    // getText returns the field's Editable, which goes into the map as an Object.
                    params.put("message", edtxtMessage.getText());

                    AsyncTaskBackgroundProcess objAPITask = new AsyncTaskBackgroundProcess(appContext, params, API_NAME, new OnAsyncRequestCompleted() {
                        @Override
                        public void OnAsyncRequestCompleted(boolean status, JSONObject objResult) {

                            if (objResult != null) {
                                try {

                                    JSONArray jsonArray = null;

                                    jsonArray = objResult.getJSONArray("result");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } //End of Result not null
                        } //End Of Request Complete Response
                    }); //End of API Exec Interface

                    objAPITask.execute();
                } else {
                    // Without a network connection, nothing is sent and an alert says so.
                    objAppGlobal.showAlert(appContext, "Error", "Network not available", false);
                }
            }
        });

        // The Cancel handler is empty because AlertDialog dismisses itself after any button click.
        dialog_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {

            }
        });

        // Back and outside taps do not close this dialog, so only Send or Cancel does.
        dialog_builder.setCancelable(false);

        dialog = dialog_builder.create();
        dialog.show();
    }

}
