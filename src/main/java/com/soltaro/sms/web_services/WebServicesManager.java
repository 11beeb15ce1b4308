/*
 * Sends a form-encoded POST to the given URL and returns the reply body parsed as one JSON object.
 * The connection is closed in the finally block whether writing, reading or parsing succeeds or
 * throws. The context argument is not read here.
 */
package com.soltaro.sms.web_services;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts a request to the school server: the parameters form-encoded in their insertion order, each
 * value sent as its toString(); the reply is a JSON object.
 */
public class WebServicesManager {

    public JSONObject PostRequest(Context ctx, Map<String, Object> params, String url) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs are joined with '&' in the map's iteration order, so {a=1, b="x y"} becomes
        // "a=1&b=x+y" because URLEncoder turns a space into '+'. An empty map sends an empty body.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // A status of 400 or above reads the error stream instead, so a JSON error body is
            // returned just like a success reply rather than raising an IOException.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // A body that is not a JSON object throws JSONException to the caller.
            return new JSONObject(reply.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
