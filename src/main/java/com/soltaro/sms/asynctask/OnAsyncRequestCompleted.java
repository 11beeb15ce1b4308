/*
 * Receives a finished task's success flag and parsed JSON result.
 */
package com.soltaro.sms.asynctask;

import org.json.JSONObject;

public interface OnAsyncRequestCompleted {
	public void OnAsyncRequestCompleted(boolean success, JSONObject jsonObject);

}
