package com.soltaro.sms.user_interface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.ActivityCustomDialog;
import com.soltaro.sms.app_global.AppGlobal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The way into the work diary: the class and section whose diary to write are chosen here (a
 * teacher's own without asking), then ActivityWorkDiaryAdd opens for them, for its result.
 */
public class ActivityWorkDiary extends ActivityDrawerBase {

    static final int REQUEST_DIARY = 2;
    long classID;
    boolean isOwnClass;
    TextView txtClasses, txtSections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_diary);
        InitMenuAndDrawer("Work Diary");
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
                pick(objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_SECTIONS WHERE ClassID = ?", String.valueOf(classID)), AppGlobal.SelectSection);
            }
        });
        try {
            JSONObject user = new JSONObject(AppGlobal.readString(appContext, "userObject", "{}"));
            if (user.optInt("role_id") == AppGlobal.Role_Teacher && savedInstanceState == null) {
                isOwnClass = true;
                openDiary(user.optLong("class"), user.optLong("section"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void pick(JSONArray choices, int request) {
        if (choices != null && choices.length() > 0) {
            Intent intent = new Intent(appContext, ActivityCustomDialog.class);
            intent.putExtra("jsonArray", choices.toString());
            intent.putExtra("Request", request);
            startActivityForResult(intent, request);
        }
    }

    private void openDiary(long classID, long sectionID) {
        Intent intent = new Intent(appContext, ActivityWorkDiaryAdd.class);
        intent.putExtra("ClassID", classID);
        intent.putExtra("SectionID", sectionID);
        startActivityForResult(intent, REQUEST_DIARY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DIARY) {
            if (resultCode == RESULT_OK) {
                showToast("Work diary saved.");
            }
            // a teacher's diary opened straight away: back from it is back home
            if (isOwnClass) {
                finish();
            }
        } else if (resultCode == RESULT_OK && data != null) {
            try {
                JSONObject chosen = new JSONObject(data.getStringExtra("ResultObject"));
                if (requestCode == AppGlobal.SelectClass) {
                    classID = chosen.optLong("ID");
                    txtClasses.setText(chosen.optString("Name"));
                    txtSections.setText("");
                } else if (requestCode == AppGlobal.SelectSection) {
                    txtSections.setText(chosen.optString("Name"));
                    openDiary(classID, chosen.optLong("ID"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
