package com.melvimex.ggwin.net.http;

import com.melvimex.ggwin.net.model.ServerStatus;

import d.d0;

import f.r;

import org.json.JSONObject;

public class PingChecker extends ApiClient {

    private final String serverUrl;

    public PingChecker(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public ServerStatus check() {
        String query = "{ Ping }";
        // A null callback makes this a blocking call on the current thread.
        r<d0> response = postQueryAsync(serverUrl, query, null);
        if (response != null && response.d()) {
            try {
                String jsonResponse = null;
                if (response.a() != null) {
                    jsonResponse = response.a().L();
                }
                // A missing body leaves jsonResponse null. The exception that follows is caught
                // below, so the result is not reachable.
                JSONObject root = new JSONObject(jsonResponse);
                String data = root.getJSONObject("data").getString("Ping");
                // Only the exact string "PONG" under data.Ping counts as reachable.
                if (data.equals("PONG")) {
                    return new ServerStatus(serverUrl, true);
                }
            } catch (Exception ignore) {
            }
        }
        return new ServerStatus(serverUrl, false);
    }
}
