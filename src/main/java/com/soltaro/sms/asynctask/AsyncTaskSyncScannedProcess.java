/*
 * Fetches one student's data on a worker thread: attendance over a short recent window, account
 * fees over a longer window, and exam results. The results are written into the static AppGlobal
 * arrays jsonArrayAttendance, jsonArrayAccounts and jsonArrayExam, which other code reads after
 * the callback. The task result is always null, and the callback receives true. A cancelable
 * spinner covers the work unless AppGlobal.isSwipeRefresh is set.
 */
package com.soltaro.sms.asynctask;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.web_services.WebServicesManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AsyncTaskSyncScannedProcess extends AsyncTask<String, Void, JSONObject> implements DialogInterface.OnCancelListener {

	Context context;
	/**
	 * IDs passed unchanged to the service calls; attendance uses only studentID, while fees and
	 * exams also take classID and sectionID.
	 */
	long studentID = 0, classID = 0, sectionID = 0;
	OnAsyncRequestCompleted requestCompleted;
	AppGlobal objAppGlobal;
	ProgressDialogCustom progressDialogCustom;
	WebServicesManager webServicesManager = new WebServicesManager();

	public AsyncTaskSyncScannedProcess(Context context, long studentID,
			long classID, long sectionID, OnAsyncRequestCompleted requestCompleted) {
		this.context = context;
		this.requestCompleted = requestCompleted;
		this.studentID = studentID;
		this.classID = classID;
		this.sectionID = sectionID;
		this.objAppGlobal = (AppGlobal) context.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		if (!AppGlobal.isSwipeRefresh) {
			progressDialogCustom = ProgressDialogCustom.show(context, "Please Wait...", true, true, this);
		}
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			// The start dates come from AppGlobal with offsets of -30 and -5. The 30-day start is
			// used for accounts and the 5-day start for attendance.
			String dateFromThirty = objAppGlobal.getDateBeforeGivinDays(-30);
			String dateFromFive = objAppGlobal.getDateBeforeGivinDays(-5);
			// The end date is today in the yyyy-MM-dd pattern, using the device's default time
			// zone.
			String dateTo = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

			// Attendance
			AppGlobal.jsonArrayAttendance = objAppGlobal.getAttendanceFromService(context, dateFromFive, dateTo, studentID);

			// Accounts
			AppGlobal.jsonArrayAccounts = objAppGlobal.getAccountsFeeFromService(context, dateFromThirty, dateTo, studentID, classID, sectionID);

			// Examination
			AppGlobal.jsonArrayExam = objAppGlobal.getExamResultFromService(context, studentID, classID, sectionID);

		} catch (Exception e) {
			// An exception stops the sequence, so later arrays keep their previous static values.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			// A null dialog after a swipe refresh fails here and is caught, so the callback is
			// still reached.
			progressDialogCustom.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestCompleted.OnAsyncRequestCompleted(true, result);
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		// With cancel(true), onPostExecute is skipped, and arrays already assigned stay as set.
		this.cancel(true);
		progressDialogCustom.dismiss();
	}

}
