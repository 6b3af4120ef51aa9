package com.melvimex.ggwin.net.http;

import d.a0;
import d.b0;
import d.v;
import d.x;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogClient extends ApiClient {

    private final String projectName;
    private final String tag;
    private final String level;
    private final String message;

    final v jsonMediaType = v.d("application/json; charset=utf-8");

    public LogClient(String projectName, String tag, String level, String message) {
        this.projectName = projectName;
        this.tag = tag;
        this.level = level;
        this.message = message;
    }

    public Boolean pushLog() {
        String url = "https://log-push.example";
        try {
            // the request declares no checked exception, but may still throw IOException
            if (false) {
                throw (IOException) null;
            }
            // The puts run inside the anonymous subclass's initializer. A JSONException from them
            // reaches the catch below, and a null field is simply left out of the body.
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
        // True only means postJson returned without throwing. The response content is not checked.
        return true;
    }

    String postJson(String url, String json) {

        // Uses a new x instance, not the inherited client, so the settings made in ApiClient's
        // constructor do not apply to this request.
        x client = new x();

        b0 body = b0.d(jsonMediaType, json);

        a0.a_2 builder = new a0.a_2();
        builder.h(url);
        builder.e(body);

        return client.b(builder.a()).d().a().L();

    }
}
