/*
 * Runs a fixed sequence of AppGlobal fetches on a worker thread: basic school details, banner
 * images, version number, then birthday wish. These calls return nothing used here, and the task
 * always finishes with a null result. The callback then receives true and null on the UI thread. A
 * cancelable spinner is shown unless AppGlobal.isSwipeRefresh is set.
 */
package com.soltaro.sms.asynctask;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.web_services.WebServicesManager;

import org.json.JSONObject;

public class AsyncTaskSyncProcess extends AsyncTask<String, Void, JSONObject> implements DialogInterface.OnCancelListener {

	WebServicesManager webServicesManager = new WebServicesManager();
	ProgressDialogCustom progressDialogCustom;
	Context appContext;
	OnAsyncRequestCompleted requestCompleted;
	AppGlobal objAppGlobal;

	public AsyncTaskSyncProcess(Context appContext, OnAsyncRequestCompleted requestCompleted) {
		this.appContext = appContext;
		this.requestCompleted = requestCompleted;
		this.objAppGlobal = (AppGlobal) appContext.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		if (!AppGlobal.isSwipeRefresh){
			progressDialogCustom = ProgressDialogCustom.show(appContext, "Please Wait...", true, true, this);
		}
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			
			//basic details
			objAppGlobal.getBasicSchoolDetails(appContext);
			objAppGlobal.getSchoolBannerImages(appContext);
			
			// Request version number from service
			objAppGlobal.getVersionNumber(appContext);
			
			objAppGlobal.getBirthdayWishFromService(appContext);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// No data is returned; callers read whatever the AppGlobal methods stored.
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			// When swipe refresh skipped the dialog, the failing dismiss is caught here so the
			// callback still runs.
			progressDialogCustom.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestCompleted.OnAsyncRequestCompleted(true, result);
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		// Cancelling stops the callback, because AsyncTask then skips onPostExecute.
		this.cancel(true);
		progressDialogCustom.dismiss();
	}

}
