/*
 * Measures how long one GraphQL Ping POST to a base URL takes, with a hard limit on the wait.
 * testConnection builds the request and runs executeRequest on a new thread, waiting up to 3
 * seconds. executeRequest writes the duration, HTTP status and error message into lastResult,
 * which the waiting thread then reads. A JSON object comes back only when the worker finished
 * within the wait; otherwise, or when building or waiting fails, the result is null.
 */
package com.melvimex.ggwin.net;

import app.update.AppEnv;
import app.update.AppLog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionTester
{
    public final static MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private OkHttpClient httpClient;
    /**
     * Written by the worker thread and read by the caller thread, hence volatile.
     */
    private volatile JSONObject lastResult;

    public ConnectionTester()
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(2, TimeUnit.SECONDS);
        builder.readTimeout(2, TimeUnit.SECONDS);
        builder.writeTimeout(2, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    private void executeRequest(Request req)
    {
        // Time is measured around the whole call. For example, a call that fails after 800 ms
        // gives duration 800, code 0 and the exception message; with org.json, a null error on
        // success leaves the key out.
        long startMs = System.currentTimeMillis();
        long endMs = startMs;
        int code = 0;
        String errMsg = null;
        // try-with-resources closes the response once the code is read.
        try (Response response = httpClient.newCall(req).execute()) {
            endMs = System.currentTimeMillis();
            code = response.code();
        } catch (Exception err) {
            endMs = System.currentTimeMillis();
            errMsg = err.getMessage();
            AppLog.info("ConnectionAbility", "連線測試異常:" + err.getMessage());
        }

        JSONObject result = new JSONObject();
        try {
            result.put("duration", endMs - startMs);
            result.put("code", code);
            result.put("error", errMsg);
        } catch (JSONException ignore) {
        }
        this.lastResult = result;
    }

    public JSONObject testConnection(String testUrl)
    {
        // The path is appended as is, so a trailing slash on testUrl produces a double slash.
        final String url = testUrl + "/APIV2/GraphQL";

        JSONObject jsonpostData = new JSONObject();
        try {
            jsonpostData.put("operationName", "null");
            jsonpostData.put("variables", "{}");
            jsonpostData.put("query", "{ Ping }");
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonpostData.toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.header("User-Agent", "ConnectionTester/1.0 " + AppEnv.getInstance().getUserAgent());
        requestBuilder.post(body);
        final Request req = requestBuilder.build();

        try {
            // Cleared first so that a result from an earlier call cannot be returned for this one.
            this.lastResult = null;
            Thread worker = new Thread(() -> {
                executeRequest(req);
            });
            worker.start();
            // The 3-second wait is longer than each 2-second client timeout, so a single stalled
            // phase usually ends inside it.
            worker.join(3000);

            // The worker may still be running after the wait; no result yet
            if (worker.isAlive() || this.lastResult == null) {
                return null;
            }
            // toString(4) may throw JSONException, which the catch below turns into null.
            AppLog.info("ConnectionAbility", "網路測試結果:\n" + this.lastResult.toString(4));
            return this.lastResult;
        } catch (InterruptedException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
