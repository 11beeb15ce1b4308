package com.soltaro.sms.user_interface;

import android.content.Intent;
import android.os.Bundle;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The way into the work diary: the class and section whose diary to write are chosen here (a
 * teacher's own without asking), then ActivityWorkDiaryAdd opens for them, for its result.
 */
public class ActivityWorkDiary extends ActivityDrawerBase {

    static final int REQUEST_DIARY = 2;
    boolean isOwnClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_diary);
        InitMenuAndDrawer("Work Diary");
        InitClassSectionFilters();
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
        } else if (takeChoice(requestCode, resultCode, data) != null && requestCode == AppGlobal.SelectSection) {
            openDiary(classID, sectionID);
        }
    }
}
