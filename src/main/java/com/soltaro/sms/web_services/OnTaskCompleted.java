package com.soltaro.sms.web_services;

import org.json.JSONObject;

/**
 * Callback of a finished S3 transfer step.
 */
public interface OnTaskCompleted {
    void onTaskCompleted(boolean success, JSONObject json);
}
