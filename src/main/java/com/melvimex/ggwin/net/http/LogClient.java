/*
 * Posts one log record, made of project name, tag, level and message, as a JSON object to a fixed
 * HTTPS endpoint. pushLog builds the JSON and calls postJson, which blocks the calling thread. It
 * returns false if building the JSON or the request throws, and true otherwise, whatever the
 * server answers.
 */
package com.melvimex.ggwin.net.http;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogClient extends ApiClient {

    private final String projectName;
    private final String tag;
    private final String level;
    private final String message;

    final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    public LogClient(String projectName, String tag, String level, String message) {
        this.projectName = projectName;
        this.tag = tag;
        this.level = level;
        this.message = message;
    }

    public Boolean pushLog() {
        String url = "https://log-push.example";
        try {
            // The anonymous subclass fills itself in an instance initializer; a JSONException from
            // put escapes that block and is caught below.
            JSONObject parameter = new JSONObject() {
                {
                    put("projectName", projectName);
                    put("level", level);
                    put("tag", tag);
                    put("msg", message);
                }
            };
            String json = parameter.toString();
            postJson(url, json);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    String postJson(String url, String json) throws IOException {

        // Uses a new OkHttpClient, not the inherited client, so the settings made in ApiClient's
        // constructor do not apply to this request.
        OkHttpClient client = new OkHttpClient();

        RequestBody body = RequestBody.create(jsonMediaType, json);

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.post(body);

        // Reading the body to a string also closes it; pushLog ignores the returned text.
        return client.newCall(builder.build()).execute().body().string();

    }
}
