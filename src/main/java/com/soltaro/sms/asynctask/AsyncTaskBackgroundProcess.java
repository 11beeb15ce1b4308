/*
 * Runs one POST on a worker thread. The constructor stores the parameter map and an endpoint
 * suffix, and doInBackground sends the map to the preference base URL plus that suffix. The parsed
 * reply goes to the OnAsyncRequestCompleted callback on the UI thread. A spinner dialog covers the
 * request unless AppGlobal.isSwipeRefresh is set. Arguments passed to execute are ignored.
 */
package com.soltaro.sms.asynctask;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.web_services.WebServicesManager;

import java.util.Map;

import org.json.JSONObject;

public class AsyncTaskBackgroundProcess extends AsyncTask<String, Void, JSONObject>
		implements DialogInterface.OnCancelListener {

	WebServicesManager webServicesManager = new WebServicesManager();
	ProgressDialogCustom progressDialogCustom;
	Context context;
	String userName, password, token;
	String API_Url;
	OnAsyncRequestCompleted requestCompleted;
	AppGlobal objAppGlobal;
	Map<String, Object> linkedHashMap;

	public AsyncTaskBackgroundProcess(Context context,
			Map<String, Object> linkedHashMap,String API_Url, OnAsyncRequestCompleted requestCompleted) {
		this.context = context;
		this.requestCompleted = requestCompleted;
		this.objAppGlobal = (AppGlobal) context.getApplicationContext();
		this.linkedHashMap = linkedHashMap;
		this.API_Url=API_Url;

	}

	@Override
	protected void onPreExecute() {
		// During a swipe refresh no dialog is created; onPostExecute and onCancel check the same
		// flag before dismissing.
		if (!AppGlobal.isSwipeRefresh)
			progressDialogCustom = ProgressDialogCustom.show(context,
					"Please Wait...", true, true, this);
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			// The suffix is appended directly to the base URL, so it must not repeat the base; any
			// exception turns into a null result.
			return webServicesManager.PostRequest(context, linkedHashMap, objAppGlobal.getUrlFromPrefs(context) + API_Url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			if (!AppGlobal.isSwipeRefresh){
				progressDialogCustom.dismiss();				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The success flag is always true, so callers tell failure apart only by a null or
		// unexpected result object.
		requestCompleted.OnAsyncRequestCompleted(true, result);
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		// After cancel(true), AsyncTask runs onCancelled instead of onPostExecute, so the
		// completion callback is not called.
		this.cancel(true);
		if (!AppGlobal.isSwipeRefresh)
		progressDialogCustom.dismiss();
	}

}
