/*
 * Picks recipients and queues text messages for them, with the kind of message set by the integer
 * extra "MessageType". Depending on that kind, the list comes from one of four web requests, from
 * local attendance tables, or from a birthday array held in AppGlobal. Each loader stores its rows
 * in jsonArrayStudents and wraps them in a new CustomAdapter. The selection lives only in the
 * ListView's checked positions, and SendMessage reads them back by index against
 * jsonArrayStudents, so the adapter's array and that field must stay the same. Sending inserts one
 * row per valid checked phone into SMS_SENDQUEUE, then hands the queue to MessageSendUtility and
 * closes the screen.
 */
package com.soltaro.sms.user_interface;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.soltaro.sms.sms_manager.MessageSendUtility;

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
 * The message kind and the class and section choice are static fields. They are shared by every
 * instance and carry into the next opening of this screen in the same process. onCreate overwrites
 * messageType but leaves the class and section as they were.
 */
public class ActivitySendMessage extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult acts only on results
     * that carry this value and forwards all others to the superclass.
     */
    public static final int SENT_SMS_PERMISSIONS_REQUEST = 1;
    Context appContext;
    AppGlobal objAppGlobal;
    NavigationView navigationView;
    TextView edtxtFilterStartDate,txtClasses,txtSections;
    TextView txtMessage;
    /**
     * Rows currently listed; every loader replaces it, and SendMessage and the "All" checkbox read
     * it. ListView position i shows element i of this array.
     */
    JSONArray jsonArrayStudents = null;
    SimpleAdapter simpleadapter = null;
    ArrayList<HashMap<String, String>> arrayList;
    private BroadcastReceiver sentStatusReceiver, deliveredStatusReceiver;
    String SENT = "SMS_SENT", DELIVERED = "SMS_DELIVERED";
    /**
     * Zero means no specific class or section. The class picker's "All Classes" entry gives class
     * 0, and picking any class resets the section to 0.
     */
    static long selectedClassID, selectedSectionID;
    /**
     * As the loaders and message texts show: 1 lists the phone directory, 2 parents, 3 absent
     * students, 4 students on leave, 5 fee defaulters and 6 birthdays. Any other value matches no
     * branch in getInitialData.
     */
    static int messageType;
    static String selectedClassName = "",selectedSectionName = "";
    private ListView listViewCommon;
    private SwipeRefreshLayout swipeRefreshList;

    RelativeLayout layoutNoData, layoutDate;
    LinearLayout layoutFilters;

    /**
     * Status label set for the current kind, such as "Absent", "Leave", "Defaulters" or
     * "Birthday".
     */
    String paramStatus = "Present";
    /**
     * Last date taken from the picker. The month is zero-based, as Calendar and DatePicker give
     * it.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Reset to false each time the picker opens and set on the first accepted onDateSet, so a
     * repeated callback from the same dialog is ignored.
     */
    public static boolean isDateFired;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_messages);
        appContext = ActivitySendMessage.this;
        // Clears the shared refresh guard in case an earlier screen left it set; otherwise the
        // first pull to refresh here would be dropped at the check below.
        AppGlobal.isSwipeRefresh = false;
        // The application object is cast to AppGlobal, which this screen uses for database
        // queries, stored strings and navigation.
        objAppGlobal = (AppGlobal) appContext.getApplicationContext();
        // Must run after setContentView, because it looks up the toolbar and drawer views from the
        // inflated layout.
        InitMenuAndDrawer();

        swipeRefreshList = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshList);
        swipeRefreshList.setColorSchemeResources(android.R.color.holo_blue_dark);
        swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh(){
                // The shared flag drops pulls that arrive while a load is running. The loaders'
                // callbacks and the permission-denied branch set it back to false.
                if (!AppGlobal.isSwipeRefresh) {
                    AppGlobal.isSwipeRefresh = true;
                    // Without the permission, the refresh only asks for it, and the load then runs
                    // from onRequestPermissionsResult once it is granted.
                    if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.SEND_SMS) !=
                            PackageManager.PERMISSION_GRANTED) {
                        getPermissionToSendSMS();
                    } else {
                        getInitialData();
                    }
                }
            }
        });

        // Kind of message to prepare, passed by the caller
        Intent intent = getIntent();
        // Defaults to 0 when the caller passes no extra. That value matches none of the kind
        // branches, so nothing loads and no text is required.
        messageType = intent.getIntExtra("MessageType", 0);

        txtMessage = (TextView) findViewById(R.id.txtMessage);
        layoutFilters = (LinearLayout) findViewById(R.id.layoutFilters);
        layoutDate = (RelativeLayout) findViewById(R.id.layoutDate);
        txtClasses = (TextView) findViewById(R.id.txtClasses);
        txtSections = (TextView) findViewById(R.id.txtSections);
        edtxtFilterStartDate = (TextView) findViewById(R.id.edtxtFilterStartDate);
        edtxtFilterStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the date field opens the picker, which writes the chosen day back into
                // this same field.
                showDateTimeDialog(edtxtFilterStartDate);
            }
        });

        txtClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Builds the picker list with a synthetic "All Classes" entry of ID 0 ahead of
                    // the rows of SMS_CLASSES. Choosing that entry makes onActivityResult reload
                    // without a class filter.
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ID", 0);
                    jsonObject.put("Name", "All Classes");
                    jsonArray.put(jsonObject);

                    String selectAll = "SELECT * FROM SMS_CLASSES;";
                    JSONArray jsonArrayClasses = objAppGlobal.SelectRecordFromDatabse(appContext, selectAll);
                    for (int i = 0; i < jsonArrayClasses.length(); i++) {
                        jsonArray.put(jsonArrayClasses.optJSONObject(i));
                    }

                    if (jsonArray != null && jsonArray.length() > 0) {
                        Intent intent = new Intent(appContext, ActivityCustomDialog.class);
                        intent.putExtra("jsonArray", jsonArray.toString());
                        intent.putExtra("Request", AppGlobal.SelectClass);
                        // The chosen entry returns as JSON in the "ResultObject" extra and is
                        // handled in onActivityResult under AppGlobal.SelectClass.
                        startActivityForResult(intent, AppGlobal.SelectClass);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        txtSections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sections are read for the currently selected class. When the query yields no
                // rows, the tap does nothing.
                String selectAll = "SELECT * FROM SMS_SECTIONS WHERE ClassID =" + selectedClassID + ";";
                JSONArray jsonArray = objAppGlobal.SelectRecordFromDatabse(appContext, selectAll);
                if (jsonArray != null && jsonArray.length() > 0) {
                    Intent intent = new Intent(appContext, ActivityCustomDialog.class);
                    intent.putExtra("jsonArray", jsonArray.toString());
                    intent.putExtra("Request", AppGlobal.SelectSection);
                    startActivityForResult(intent, AppGlobal.SelectSection);
                }
            }
        });

        Button btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SendMessage();
            }
        });

        layoutNoData = (RelativeLayout) findViewById(R.id.layoutNoData);
        listViewCommon = (ListView) findViewById(R.id.listViewCommon);
        // Multiple-choice mode keeps a checked state for each position. That state is the only
        // record of the selection, and CustomAdapter and SendMessage both read it.
        listViewCommon.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The start-date field defaults to today in yyyy-MM-dd, the same format that
        // showDateTimeDialog writes and getStudentsFromService sends as "date".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        edtxtFilterStartDate.setText(df.format(date));

        // If the permission is missing, it is requested and the first load waits for the grant
        // callback. If it is present, only kind 1 starts a load here; kinds 2 to 6 at most adjust
        // their views and wait for a refresh or a class or section pick.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            getPermissionToSendSMS();
        } else {
            if (messageType == 1) {
                txtMessage.setText("");
                getContactData();
                layoutDate.setVisibility(View.GONE);
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;
            } else if (messageType == 2) {
                txtMessage.setText("");
                layoutDate.setVisibility(View.GONE);
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;
            } else if (messageType == 5) {
                // Fee and birthday texts are built per row in SendMessage, so the text box and the
                // class and section filters are hidden.
                txtMessage.setVisibility(View.GONE);
                layoutFilters.setVisibility(View.GONE);
                layoutDate.setVisibility(View.GONE);
            } else if (messageType == 6) {
                txtMessage.setVisibility(View.GONE);
                layoutFilters.setVisibility(View.GONE);
                layoutDate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the device and the text, asks for confirmation, then queues one message per checked
     * row with an acceptable phone. With a null or empty list, no dialog is shown and nothing
     * happens.
     */
    public void SendMessage() {
        try {
            // Devices below API 23 get an information dialog, and nothing is queued.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
                builder.setTitle("SMS");
                builder.setMessage("Your phone is not compatible to send the messages. Please upgrade your phone to Marshmallow version or above.");
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog levelDialog = builder.create();
                levelDialog.show();
            }
            else {
                // Only kinds 1 and 2 send the typed text, so only they require it. Kinds 3 to 6
                // build their text per row inside the loop.
                if (messageType == 1 || messageType == 2) {
                    if (txtMessage.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
                        builder.setTitle("SMS");
                        builder.setMessage("Message text can't left blank.");
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog levelDialog = builder.create();
                        levelDialog.show();
                        return;
                    }
                }

                // The confirmation dialog is built only when rows exist. The actual queueing
                // happens later, in its Ok handler.
                if (jsonArrayStudents != null && jsonArrayStudents.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
                    builder.setTitle("SMS");
                    builder.setMessage("All messages will be send in background, Please see message queue.");
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            SQLiteDatabase db = null;
                            try {
                                // Checked again because Ok runs after the dialog has been open a
                                // while, and a finished load may have replaced the list by then.
                                if (jsonArrayStudents != null && jsonArrayStudents.length() > 0) {
                                    JSONObject jsonObject;
                                    // Opens the app database by file name for the whole loop. The
                                    // finally block closes it even when a row throws.
                                    db = appContext.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);

                                    for (int i = 0; i < jsonArrayStudents.length(); i++) {
                                        // Unchecked positions are skipped. Position i must be the
                                        // same row that the adapter drew at i, which holds because
                                        // the adapter is built from this same array.
                                        if (listViewCommon.isItemChecked(i)) {
                                            jsonObject = jsonArrayStudents.getJSONObject(i);
                                            String name = jsonObject.optString("Name");
                                            // Spaces and dashes are removed before the length
                                            // checks. For example, "0300-123 4567" becomes
                                            // "03001234567", which has 11 digits and is accepted.
                                            // A birthday row is sent to its first parent, whose phone the row shows.
                                            JSONArray parents = messageType == 6 ? jsonObject.optJSONArray("Parents") : null;
                                            String phone = (parents != null && parents.length() > 0 ? parents.optJSONObject(0).optString("p_Phone") : jsonObject.optString("Phone")).trim().replaceAll(" ", "").replaceAll("-", "");
                                            String message = "";

                                            // Only 11-digit local or 13-digit +92 numbers are queued
                                            if (phone.startsWith("0")) {
                                                // For example, "00923001111111" starts with 0 but
                                                // has 14 characters, so it is skipped.
                                                if (phone.length() != 11)
                                                    continue;
                                            } else if (phone.startsWith("+92")) {
                                                // For example, "+92-300-1111111" becomes
                                                // "+923001111111", which has 13 characters and is
                                                // queued.
                                                if (phone.length() != 13)
                                                    continue;
                                            } else {
                                                // Any other start, including an empty phone, skips
                                                // the row without telling the user. When no row
                                                // passes, the screen still closes with nothing
                                                // queued.
                                                continue;
                                            }

                                            // Class and Section are read for every row, but only
                                            // the kind 5 text uses them; missing keys give empty
                                            // strings.
                                            String className = jsonObject.optString("Class");
                                            String sectionName = jsonObject.optString("Section");

                                            // Kinds 3 and 4 insert the row's Name into a fixed
                                            // sentence. Kind 5 adds the class and section, and
                                            // kind 6 adds the school name.
                                            if (messageType == 1 || messageType == 2)
                                                message = txtMessage.getText().toString();
                                            else if (messageType == 3)
                                                message = "It is to inform that " + name + " is absent from school today.\nPlease contact us for further inquiry.";
                                            else if (messageType == 4) {
                                                paramStatus = "Leave";
                                                message = "It is to inform that " + name + " is on leave from school today.\nPlease contact us for further inquiry.";
                                            } else if (messageType == 5) {
                                                message = "Respected parents please deposit outstanding fee amount of " + name +". Class = " + className + " , Section = " + sectionName + ".\nThanks.";
                                            } else if (messageType == 6) {
                                                // The stored userObject string is parsed again for
                                                // each birthday row. An invalid stored string
                                                // throws, which ends the whole loop in the catch
                                                // below.
                                                JSONObject userObject = new JSONObject(objAppGlobal.readString(appContext, "userObject", ""));
                                                message = "Happy birthday to " + name + " May this birthday bring you luck And end all your strife.\nRegards:\n" + userObject.optString("school_name");
                                            }

                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("PhoneNumber", phone);
                                            contentValues.put("Message", message);
                                            contentValues.put("SyncFlag", 0);
                                            // One row per accepted recipient, with no merging of
                                            // duplicates. Two checked rows with the same phone
                                            // queue two messages.
                                            db.insert("SMS_SENDQUEUE", null, contentValues);
                                        }
                                    }

                                    db.close();
                                    // Only after every checked row has been handled is
                                    // MessageSendUtility asked to look for the next queued message
                                    // to send.
                                    MessageSendUtility objMessageSendUtility = new MessageSendUtility(appContext);
                                    objMessageSendUtility.CheckForNextAvailableMessageInQueue();
                                    // Finishing returns to the caller. The queue itself is shown
                                    // by ActivityMessageQueue, which viewMessageQueue opens.
                                    ActivitySendMessage.this.finish();
                                }
                            } catch (Exception e) {
                                // Rows inserted before a failure stay queued, but the queue is not
                                // started and the screen stays open.
                                e.printStackTrace();
                            }
                            finally {
                                if (db != null)
                                    db.close();
                            }
                        }
                    });

                    // Cancel only closes the dialog. The checked rows stay checked.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog levelDialog = builder.create();
                    levelDialog.show();
                }
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Starts the load for the current kind. Kinds 1, 2 and 6 clear the refresh spinner and the
     * guard right away; kinds 3 to 5 leave that to the callback of their web request.
     */
    private void getInitialData() {
        if (messageType == 1) {
            txtMessage.setText("");
            getContactData();
            layoutDate.setVisibility(View.GONE);
            swipeRefreshList.setRefreshing(false);
            AppGlobal.isSwipeRefresh = false;
        } else if (messageType == 2) {
            txtMessage.setText("");
            layoutDate.setVisibility(View.GONE);
            // Parents are requested for the static class and section IDs, which are 0 when nothing
            // has been picked.
            getParentsData();
            swipeRefreshList.setRefreshing(false);
            AppGlobal.isSwipeRefresh = false;
        }
        else if (messageType == 3) {
            txtMessage.setText("It is to inform that your child is absent from school today.\nPlease contact us for further inquiry.");
            paramStatus = "Absent";
            txtMessage.setVisibility(View.GONE);
            // Absent students come from the web request for the date in the start-date field and
            // the current class and section.
            getStudentsFromService();
        } else if (messageType == 4) {
            paramStatus = "Leave";
            txtMessage.setText("It is to inform that your child is on leave from school today.\nPlease contact us for further inquiry.");
            txtMessage.setVisibility(View.GONE);
            getStudentsFromService();
        } else if (messageType == 5) {
            txtMessage.setText("Respected parents please deposit your child's outstanding fee amount. Thanks.");
            paramStatus = "Defaulters";
            txtMessage.setVisibility(View.GONE);
            layoutFilters.setVisibility(View.GONE);
            layoutDate.setVisibility(View.GONE);
            // Fee defaulters are requested with the token alone, so the class, section and date
            // controls are hidden.
            getFeeDefaultersFromService();
        }
        else if (messageType == 6) {
            paramStatus = "Birthday";
            txtMessage.setVisibility(View.GONE);
            layoutFilters.setVisibility(View.GONE);
            layoutDate.setVisibility(View.GONE);
            // Birthday rows are taken from AppGlobal.jsonArrayBirthday as they are, and no request
            // is made. The adapter holds this same array object.
            jsonArrayStudents = AppGlobal.jsonArrayBirthday;
            swipeRefreshList.setRefreshing(false);
            AppGlobal.isSwipeRefresh = false;

            if (jsonArrayStudents != null && jsonArrayStudents.length() > 0) {
                try {
                    layoutNoData.setVisibility(View.GONE);
                    listViewCommon.setVisibility(View.VISIBLE);
                    CustomAdapter customAdapter = new CustomAdapter(appContext, jsonArrayStudents);
                    listViewCommon.setAdapter(customAdapter);
                } catch (Exception e) { e.printStackTrace();}
            }
            else {
                try {
                    layoutNoData.setVisibility(View.VISIBLE);
                    listViewCommon.setVisibility(View.GONE);
                    listViewCommon.setAdapter(null);
                } catch (Exception e) { e.printStackTrace();}
            }

            swipeRefreshList.setRefreshing(false);
            AppGlobal.isSwipeRefresh = false;
        }
    }

    /**
     * Adds an "All" checkbox to the action bar that checks or clears every row at once.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.mnu_message, menu);
        CheckBox checkBox = (CheckBox) menu.findItem(R.id.menuCheckAll).getActionView();
        checkBox.setText("All   ");

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets each position's checked state to the box's new state. This is the same
                // state SendMessage reads, so "All" selects every row for sending.
                if (jsonArrayStudents != null && listViewCommon != null && jsonArrayStudents.length() > 0) {
                    CheckBox checkBox = (CheckBox) menu.findItem(R.id.menuCheckAll).getActionView();
                    for (int i = 0; i < jsonArrayStudents.length(); i++) {
                        if (checkBox.isChecked())
                            listViewCommon.setItemChecked(i, true);
                        else
                            listViewCommon.setItemChecked(i, false);
                    }
                }
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 2 only clears the refresh guard.
        if (resultCode == RESULT_OK && requestCode == 2) {
            AppGlobal.isSwipeRefresh = false;
        } else if (requestCode == AppGlobal.SelectClass && resultCode == RESULT_OK) {
            try {
                JSONObject jsonObject = new JSONObject(data.getStringExtra("ResultObject"));
                // optLong gives 0 when "ID" is missing, which acts the same as choosing "All
                // Classes".
                selectedClassID = jsonObject.optLong("ID");
                selectedClassName = jsonObject.optString("Name");
                // Picking a class clears the section, because sections are listed per class.
                selectedSectionID = 0;
                selectedSectionName= "";
                txtClasses.setText(selectedClassName);
                txtSections.setText("");
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    getPermissionToSendSMS();
                }
                else if (selectedClassID == 0) {
                    getInitialData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == AppGlobal.SelectSection && resultCode == RESULT_OK) {
            try {
                JSONObject jsonObject = new JSONObject(data.getStringExtra("ResultObject"));
                selectedSectionID = jsonObject.optLong("ID");
                selectedSectionName = jsonObject.optString("Name");
                txtSections.setText(selectedSectionName);
                // Reload the list for the selected section
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    getPermissionToSendSMS();
                }
                else {
                    // Any section pick reloads the list for the current kind with the new class
                    // and section.
                    getInitialData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the school phone directory for kind 1 and hides the class filters, since the request
     * takes no class or section.
     */
    public void getContactData(){
        try {
            layoutFilters.setVisibility(View.GONE);

            Map<String, Object> jsonParams = new LinkedHashMap<>();
            AppGlobal.userEmail = objAppGlobal.readString(appContext, "userEmail", "");
            AppGlobal.password = objAppGlobal.readString(appContext, "password", "");
            // Email and password are read from storage into AppGlobal's fields on each call and
            // turned into the request token.
            jsonParams.put("token", AppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));
            AsyncTaskBackgroundProcess objAsyncTaskBackgroundProcess = new AsyncTaskBackgroundProcess(appContext, jsonParams, "schoolPhoneDirectory", new OnAsyncRequestCompleted() {
                @Override
                public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject jsonObject) {
                    // Check for result here
                    swipeRefreshList.setRefreshing(false);
                    AppGlobal.isSwipeRefresh = false;
                    if (jsonObject != null) {
                        try {
                            if (jsonObject.optBoolean("success")) {
                                // A new array replaces the old list only when the response reports
                                // success.
                                jsonArrayStudents = new JSONArray();

                                // The response carries "keys", a list of group names, and
                                // "result", an object that maps each name to an array of records.
                                // getJSONArray throws when a key is missing, which the outer catch
                                // absorbs.
                                JSONArray jsonArrayKeys = jsonObject.getJSONArray("keys");
                                JSONObject jsonObjectResult = jsonObject.getJSONObject("result");

                                for (int k = 0; k < jsonArrayKeys.length(); k++) {
                                    String groupName = jsonArrayKeys.optString(k);
                                    JSONArray jsonArrayRecords = jsonObjectResult.getJSONArray(groupName);
                                    // The check is a case-sensitive substring test. For example,
                                    // keys "Teachers", "Parents" and "StudentsA" keep only the
                                    // Teachers records.
                                    if (!groupName.contains("Parent") && !groupName.contains("Student")) {
                                        for (int i = 0; i < jsonArrayRecords.length(); i++) {
                                            JSONObject record = jsonArrayRecords.getJSONObject(i);
                                            // Each kept record is tagged with RoleID 0 and its
                                            // group name as RoleName.
                                            record.put("RoleID", 0);
                                            record.put("RoleName", groupName);
                                            jsonArrayStudents.put(record);
                                        }
                                    }
                                }
                                try {
                                    // Even when every group was filtered out, the list is shown
                                    // empty rather than the no-data panel.
                                    layoutNoData.setVisibility(View.GONE);
                                    listViewCommon.setVisibility(View.VISIBLE);
                                    CustomAdapter customAdapter = new CustomAdapter(ActivitySendMessage.this, jsonArrayStudents);
                                    listViewCommon.setAdapter(customAdapter);
                                } catch (Exception e) { e.printStackTrace();}
                            } else {
                                try {
                                    layoutNoData.setVisibility(View.VISIBLE);
                                    listViewCommon.setVisibility(View.GONE);
                                    listViewCommon.setAdapter(null);
                                } catch (Exception e) { e.printStackTrace();}
                            }
                        } catch (Exception e) { e.printStackTrace();}
                    } else {
                        // With no response object, only a toast is shown, and the list and the
                        // panels stay as they were.
                        showToast("Record not available.");
                    }
                }
            });
            objAsyncTaskBackgroundProcess.execute();
        } catch (Exception e) {e.printStackTrace();}
    }


    /**
     * Loads parents for kind 2, sending the static class and section IDs as numbers.
     */
    public void getParentsData() {
        Map<String, Object> jsonParams = new LinkedHashMap<>();
        AppGlobal.userEmail = objAppGlobal.readString(appContext, "userEmail", "");
        AppGlobal.password = objAppGlobal.readString(appContext, "password", "");
        jsonParams.put("token", AppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));
        jsonParams.put("class_id", selectedClassID);
        jsonParams.put("section_id", selectedSectionID);

        AsyncTaskBackgroundProcess objAsyncTaskBackgroundProcess = new AsyncTaskBackgroundProcess(appContext, jsonParams, "listOfSchoolParents", new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject jsonObject) {
                // Check for result here
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;
                if (jsonObject != null) {
                    try {
                        if (jsonObject.optBoolean("success")) {
                            // optJSONArray returns null when "result" is missing or not an array,
                            // which leads to the no-data panel.
                            jsonArrayStudents = jsonObject.optJSONArray("result");
                            if (jsonArrayStudents != null && jsonArrayStudents.length() > 0) {
                                try {
                                    layoutNoData.setVisibility(View.GONE);
                                    listViewCommon.setVisibility(View.VISIBLE);
                                    CustomAdapter customAdapter = new CustomAdapter(ActivitySendMessage.this, jsonArrayStudents);
                                    listViewCommon.setAdapter(customAdapter);
                                } catch (Exception e) { e.printStackTrace();}
                            }
                            else {
                                try {
                                    layoutNoData.setVisibility(View.VISIBLE);
                                    listViewCommon.setVisibility(View.GONE);
                                    listViewCommon.setAdapter(null);
                                } catch (Exception e) { e.printStackTrace();}
                            }
                        } else {
                            try {
                                layoutNoData.setVisibility(View.VISIBLE);
                                listViewCommon.setVisibility(View.GONE);
                                listViewCommon.setAdapter(null);
                            } catch (Exception e) { e.printStackTrace();}
                        }
                    } catch (Exception e) { e.printStackTrace();}
                }
                else {
                    showToast("Record not available.");
                }
            }
        });
        objAsyncTaskBackgroundProcess.execute();
    }

    /**
     * Reads students with the given attendance status from the local tables for the picked date.
     * When none are found and callFromService is true, it falls back to the web request.
     */
    public void getStudentsData(boolean callFromService, String status) {
        try {
            JSONObject userObject = new JSONObject(objAppGlobal.readString(appContext, "userObject", ""));
            int roleID = userObject.optInt("role_id");
            // Teachers and students are pinned to the class and section stored in their profile,
            // and the filters are hidden. Other roles keep their own choice and see the filters.
            if (roleID == AppGlobal.Role_Teacher || roleID == AppGlobal.Role_Student) {
                String classID = userObject.optString("class");
                String sectionID = userObject.optString("section");
                // An empty stored class or section becomes "0", so parseInt gets a number. A
                // non-numeric value throws, and the outer catch then leaves the list unchanged.
                if (classID.compareTo("") == 0)
                    classID = "0";

                if (sectionID.compareTo("") == 0)
                    sectionID = "0";

                selectedClassID = Integer.parseInt(classID);
                selectedSectionID = Integer.parseInt(sectionID);
                layoutFilters.setVisibility(View.GONE);
            }
            else
                layoutFilters.setVisibility(View.VISIBLE);

            // Students are joined with attendance, parents, classes and sections, and filtered in
            // WHERE by the date field and the given status. The parent phone comes back as
            // P_Phone.
            String selectAll = "SELECT SMS_STUDENTS.*, SMS_ATTENDANCE_STATUS.Status, SMS_ATTENDANCE_STATUS.AttDate, SMS_PARENTS.Phone AS P_Phone, SMS_CLASSES.Name AS Class, SMS_SECTIONS.Name AS Section FROM SMS_STUDENTS LEFT JOIN SMS_ATTENDANCE_STATUS ON SMS_STUDENTS.ID = SMS_ATTENDANCE_STATUS.StudentID LEFT JOIN  SMS_PARENTS ON SMS_PARENTS.StudentID = SMS_STUDENTS.ID LEFT JOIN  SMS_CLASSES ON SMS_ATTENDANCE_STATUS.ClassID = SMS_CLASSES.ID AND SMS_ATTENDANCE_STATUS.ClassID = " + selectedClassID + " LEFT JOIN  SMS_SECTIONS ON SMS_ATTENDANCE_STATUS.SectionID = SMS_SECTIONS.ID AND SMS_ATTENDANCE_STATUS.SectionID = " + selectedSectionID + " WHERE SMS_ATTENDANCE_STATUS.AttDate ='" + edtxtFilterStartDate.getText().toString() + "' AND Status ='" + status + "';";
            // With class 0, the class and section IDs are left out of the joins.
            if (selectedClassID == 0) {
                selectAll = "SELECT SMS_STUDENTS.*, SMS_ATTENDANCE_STATUS.Status, SMS_ATTENDANCE_STATUS.AttDate, SMS_PARENTS.Phone AS P_Phone, SMS_CLASSES.Name AS Class, SMS_SECTIONS.Name AS Section FROM SMS_STUDENTS LEFT JOIN SMS_ATTENDANCE_STATUS ON SMS_STUDENTS.ID = SMS_ATTENDANCE_STATUS.StudentID LEFT JOIN  SMS_PARENTS ON SMS_PARENTS.StudentID = SMS_STUDENTS.ID LEFT JOIN  SMS_CLASSES ON SMS_ATTENDANCE_STATUS.ClassID = SMS_CLASSES.ID LEFT JOIN  SMS_SECTIONS ON SMS_ATTENDANCE_STATUS.SectionID = SMS_SECTIONS.ID WHERE SMS_ATTENDANCE_STATUS.AttDate ='" + edtxtFilterStartDate.getText().toString() + "' AND Status ='" + status + "';";
            }

            jsonArrayStudents = objAppGlobal.SelectRecordFromDatabse(appContext, selectAll);
            // Local rows go straight into a new adapter; the visibility of the list and the
            // no-data panel is not changed here.
            if (jsonArrayStudents != null && jsonArrayStudents.length() > 0) {
                try {
                    CustomAdapter customAdapter = new CustomAdapter(this, jsonArrayStudents);
                    listViewCommon.setAdapter(customAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (callFromService) {
                getStudentsFromService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads students with an attendance status for kinds 3 and 4, for the current class, section
     * and date.
     */
    private void getStudentsFromService() {
        Map<String, Object> jsonParams = new LinkedHashMap<>();
        AppGlobal.userEmail = objAppGlobal.readString(appContext, "userEmail", "");
        AppGlobal.password = objAppGlobal.readString(appContext, "password", "");
        jsonParams.put("token", AppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));
        jsonParams.put("class_id", selectedClassID);
        jsonParams.put("section_id", selectedSectionID);
        jsonParams.put("date", edtxtFilterStartDate.getText().toString());
        // The status depends on the kind. A kind other than 3, 4 or 5 sends no status at all.
        if (messageType == 3)
            jsonParams.put("status", "Absent");
        else if (messageType == 4)
            jsonParams.put("status", "Leave");
        else if (messageType == 5)
            jsonParams.put("status", "Present");

        AsyncTaskBackgroundProcess objAsyncTaskBackgroundProcess = new AsyncTaskBackgroundProcess(appContext, jsonParams, "getAttendanceStatusRecordNew", new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject jsonObject) {
                // Check for result here
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;
                if (jsonObject != null) {
                    try {
                        if (jsonObject.optBoolean("success")) {
                            // getJSONObject throws when "result" is missing, and the outer catch
                            // then leaves the list as it was.
                            JSONObject objResult = jsonObject.getJSONObject("result");
                            // A result without "Students" also leaves the list and the panels
                            // unchanged.
                            if (objResult != null && objResult.has("Students")) {
                                jsonArrayStudents = objResult.getJSONArray("Students");
                                if (jsonArrayStudents != null && jsonArrayStudents.length() > 0) {
                                    try {
                                        layoutNoData.setVisibility(View.GONE);
                                        listViewCommon.setVisibility(View.VISIBLE);
                                        CustomAdapter customAdapter = new CustomAdapter(ActivitySendMessage.this, jsonArrayStudents);
                                        listViewCommon.setAdapter(customAdapter);
                                    } catch (Exception e) { e.printStackTrace();}
                                }
                                else {
                                    try {
                                        layoutNoData.setVisibility(View.VISIBLE);
                                        listViewCommon.setVisibility(View.GONE);
                                        listViewCommon.setAdapter(null);
                                    } catch (Exception e) { e.printStackTrace();}
                                }
                            }
                        } else {
                            try {
                                layoutNoData.setVisibility(View.VISIBLE);
                                listViewCommon.setVisibility(View.GONE);
                                listViewCommon.setAdapter(null);
                            } catch (Exception e) { e.printStackTrace();}
                        }
                    } catch (Exception e) { e.printStackTrace();}
                }
                else {
                    showToast("Record not available.");
                }
            }
        });
        objAsyncTaskBackgroundProcess.execute();
    }

    //----------------------- Navigation Drawer Code ---------------------
    public void InitMenuAndDrawer() {
        // Puts the title in the toolbar's own TextView and blanks the standard title, so it is not
        // shown twice.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txtToolbar = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar.setTitle("");
        txtToolbar.setText("Send Message");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // With the drawer indicator off, the toolbar shows the up arrow. Its click handler below
        // finishes the screen instead of opening the drawer.
        toggle.setDrawerIndicatorEnabled(false);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the navigation icons in their own colors.
        navigationView.setItemIconTintList(null);
        objAppGlobal.updateNavigationDrawer(appContext, navigationView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivitySendMessage.this.finish();
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closes the drawer, then runs the selection 200 ms later through AppGlobal.
        drawer.closeDrawers();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                objAppGlobal.onNavigationItemSelect(appContext, item);
            }
        }, 200);
        return true;
    }
    //----------------------- Navigation Drawer Code ---------------------

    public void viewMessageQueue(View view){
        // Opens the queue screen. The View parameter lets a layout bind this method as an onClick
        // handler.
        Intent intent = new Intent(appContext, ActivityMessageQueue.class);
        startActivity(intent);
    }

    public void showToast(final String toast)
    {
        // Posts to the UI thread, so callers may use it from any thread.
        runOnUiThread(new Runnable() {
            public void run()
            {
                Toast.makeText(ActivitySendMessage.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * A non-static inner class, because each row reads listViewCommon's checked state and
     * messageType from the activity. Each loader builds a new adapter over its array.
     */
    public class CustomAdapter extends BaseAdapter {
        public Context context;
        public ImageLoader imageLoader;
        JSONArray jsonArray;
        String previousRoleName = "";
        public CustomAdapter(Context c, JSONArray jsonArray){
            context = c;
            this.jsonArray = jsonArray;
            // Create Object of ImageLoader
            imageLoader=new ImageLoader(c, true, (int)context.getResources().getDimension(R.dimen.icon_size));
        }

        @Override
        public int getCount() {
            // The count follows the array passed in, not the field. A later change to
            // jsonArrayStudents only shows once a new adapter is set.
            return this.jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            // A row view is inflated only when there is no recycled one. A recycled view keeps the
            // old row's content and listener, and both are replaced below.
            if(convertView==null)
                vi = ((LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_send_message, null);
            try {

                ImageView imgUserImage = (ImageView) vi.findViewById(R.id.imgUserImage);
                TextView txtStudentName = (TextView) vi.findViewById(R.id.txtStudentName);
                TextView txtFatherName = (TextView) vi.findViewById(R.id.txtFatherName);
                TextView txtStudentPhone = (TextView) vi.findViewById(R.id.txtStudentPhone);
                TextView txtStudentAddress = (TextView) vi.findViewById(R.id.txtStudentAddress);

                final CheckBox chkSelect = (CheckBox) vi.findViewById(R.id.chkSelect);
                // The checkbox is set from the ListView on every bind. Recycled views would
                // otherwise show the checked state of the row they came from.
                if (listViewCommon.isItemChecked(position))
                    chkSelect.setChecked(true);
                else
                    chkSelect.setChecked(false);

                // optString gives an empty string for missing keys, so a row with no Phone shows a
                // blank number.
                String empName = jsonArray.getJSONObject(position).optString("Name");
                String empPhone = jsonArray.getJSONObject(position).optString("Phone");
                String empAddress = jsonArray.getJSONObject(position).optString("Address");
                String empUserPhoto = jsonArray.getJSONObject(position).optString("Profile_photo");
                String empImage = "";

                // If Birthday is selected as a pre message type
                if (messageType == 6) {
                    // Birthday records carry the phone inside a "Parents" array. The first
                    // parent's p_Phone is shown, and the send loop sends to it.
                    JSONArray jArrayParent = jsonArray.optJSONObject(position).optJSONArray("Parents");
                    if (jArrayParent != null && jArrayParent.length() > 0) {
                        JSONObject jParentObject = jArrayParent.optJSONObject(0);
                        empPhone = jParentObject.optString("p_Phone");
                    }
                }

                txtStudentName.setText(empName);
                // The father-name field is always hidden on this screen.
                txtFatherName.setVisibility(View.GONE);
                txtStudentPhone.setText(empPhone);
                txtStudentAddress.setText(empAddress);

                // An empty photo falls back to a default file name. Otherwise the last path
                // segment is used as the image name, so "users/42/pic.png" gives "pic.png".
                if (empUserPhoto.length() == 0) {
                    empUserPhoto = "profile_default.png";
                    empImage = "profile_default.png";
                } else {
                    String[] parts = empUserPhoto.split("/");
                    empImage = parts[parts.length - 1];
                }
                imageLoader.DisplayUserImage(context, empUserPhoto, imgUserImage, empImage);

                // Set Click event
                chkSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (listViewCommon.isItemChecked(position))
                                listViewCommon.setItemChecked(position, false);
                            else
                                listViewCommon.setItemChecked(position, true);
                        } catch (Exception ex) {ex.printStackTrace();}
                    }
                });
        }
            catch (Exception ex){}
            return vi;
        }
    }

    /**
     * Shows a date picker and writes the chosen day into textView as yyyy-MM-dd.
     */
    public void showDateTimeDialog(final TextView textView) {
        // Process to get Current Date
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        isDateFired = false;
        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(appContext, R.style.AlertDialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Display Selected date in textbox
                        if (view.isShown() && !isDateFired) {
                            isDateFired = true;
                            ActivitySendMessage.this.year = year;
                            ActivitySendMessage.this.month = monthOfYear;
                            ActivitySendMessage.this.day = dayOfMonth;
                            // The picker's month is zero-based, so month 2 is written as "03".
                            int mnth = monthOfYear + 1;
                            StringBuilder sb = new StringBuilder();
                            // %02d pads single digits, so day 5 becomes "05". Four-digit years
                            // stay as they are.
                            sb.append(String.format("%02d", ActivitySendMessage.this.year)).append("-")
                                    .append(String.format("%02d", mnth)).append("-").append(String.format("%02d", ActivitySendMessage.this.day));

                            // If the start-date field is empty, it also gets the date when
                            // textView is another view. In the shown call, textView is that same
                            // field.
                            if(edtxtFilterStartDate.length() == 0) {
                                edtxtFilterStartDate.setText(sb);
                            }
                            textView.setText(sb);
                        }
                    }
                }, year, month, day);

        dpd.show();
    }

    /**
     * Inserts one attendance row into SMS_ATTENDANCE_STATUS. The database is opened for this
     * insert alone and closed in finally.
     */
    public void saveRecord(Context context, long studentID, long classID, long sectionID, String status, String attendanceDate) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("dbSchoolSystem.db", Context.MODE_PRIVATE, null);
            ContentValues contentValues = new ContentValues();
            contentValues.put("StudentID", studentID);
            contentValues.put("ClassID", classID);
            contentValues.put("SectionID", sectionID);
            contentValues.put("Status", status);
            contentValues.put("AttDate", attendanceDate);

            db.insert("SMS_ATTENDANCE_STATUS", null, contentValues);
        } catch (Exception e) {
            e.setStackTrace(null);
        } finally {
            if (db != null)
                db.close();
        }
    }


    /**
     * Loads fee defaulters for kind 5 and reshapes each record for CustomAdapter.
     */
    private void getFeeDefaultersFromService() {
        Map<String, Object> jsonParams = new LinkedHashMap<>();
        AppGlobal.userEmail = objAppGlobal.readString(appContext, "userEmail", "");
        AppGlobal.password = objAppGlobal.readString(appContext, "password", "");
        jsonParams.put("token", AppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));

        AsyncTaskBackgroundProcess objAsyncTaskBackgroundProcess = new AsyncTaskBackgroundProcess(appContext, jsonParams, "getFeeDefaulters", new OnAsyncRequestCompleted() {
            @Override
            public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject jsonObject) {
                // Check for result here
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;
                if (jsonObject != null) {
                    try {
                        if (jsonObject.optBoolean("success")) {
                            JSONArray results = jsonObject.getJSONArray("result");
                            // An empty result leaves the previous list and panels in place.
                            if (results != null && results.length() > 0) {
                                jsonArrayStudents = new JSONArray();

                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject jsonObj = results.getJSONObject(i);
                                    // Every row gets ID 0, and a missing Phone is stored as an
                                    // empty string, which the send loop later skips.
                                    jsonObj.put("ID", 0);
                                    jsonObj.put("Phone", jsonObj.optString("Phone"));
                                    // The address line shows class and section, so Class "5" and
                                    // Section "A" give "Class: 5, Section: A".
                                    jsonObj.put("Address", "Class: " + jsonObj.optString("Class") + ", Section: " + jsonObj.optString("Section"));
                                    jsonArrayStudents.put(jsonObj);
                                }

                                if (jsonArrayStudents != null && jsonArrayStudents.length() > 0) {
                                    try {
                                        layoutNoData.setVisibility(View.GONE);
                                        listViewCommon.setVisibility(View.VISIBLE);
                                        CustomAdapter customAdapter = new CustomAdapter(ActivitySendMessage.this, jsonArrayStudents);
                                        listViewCommon.setAdapter(customAdapter);
                                    } catch (Exception e) { e.printStackTrace();}
                                }
                            }
                        } else {
                            try {
                                layoutNoData.setVisibility(View.VISIBLE);
                                listViewCommon.setVisibility(View.GONE);
                                listViewCommon.setAdapter(null);
                            } catch (Exception e) { e.printStackTrace();}
                        }
                    } catch (Exception e) { e.printStackTrace();}
                } else {
                    showToast("Record not available.");
                }
            }
        });
        objAsyncTaskBackgroundProcess.execute();
    }

    /**
     * Asks for SEND_SMS only when it is not yet granted. The answer arrives in
     * onRequestPermissionsResult with SENT_SMS_PERMISSIONS_REQUEST.
     */
    public void getPermissionToSendSMS() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            // This returns true after an earlier refusal, so the toast appears before the system
            // asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.SEND_SMS)) {
                Toast.makeText(this, "Please allow permission!", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.SEND_SMS},
                    SENT_SMS_PERMISSIONS_REQUEST);
        }
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Make sure it's our original SEND_SMS request
        if (requestCode == SENT_SMS_PERMISSIONS_REQUEST) {
            // The grant array is empty when the request was interrupted, so the length check
            // treats that case as a denial.
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Send SMS permission granted", Toast.LENGTH_SHORT).show();
                // Once permission is granted, the list for the current kind loads as a refresh
                // would load it.
                getInitialData();
            } else {
                Toast.makeText(this, "Send SMS permission denied", Toast.LENGTH_SHORT).show();
                // nothing loads, so a refresh that asked ends here
                swipeRefreshList.setRefreshing(false);
                AppGlobal.isSwipeRefresh = false;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
