/*
 * Checks one server by posting the GraphQL query { Ping } through postQueryAsync with no callback,
 * so the call blocks. The server counts as reachable only when the response is successful and
 * data.Ping equals "PONG". Any other reply, a null response or any parsing exception gives a false
 * ConnectionResult for the same URL.
 */
package com.melvimex.ggwin.net.http;

import com.melvimex.ggwin.net.model.ConnectionResult;

import okhttp3.ResponseBody;

import retrofit2.Response;

import org.json.JSONObject;

public class PingChecker extends ApiClient {

    private final String serverUrl;

    public PingChecker(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public ConnectionResult check() {
        String query = "{ Ping }";
        Response<ResponseBody> response = postQueryAsync(serverUrl, query, null);
        if (response != null && response.isSuccessful()) {
            try {
                String jsonResponse = null;
                if (response.body() != null) {
                    jsonResponse = response.body().string();
                }
                JSONObject root = new JSONObject(jsonResponse);
                String data = root.getJSONObject("data").getString("Ping");
                if (data.equals("PONG")) {
                    return new ConnectionResult(serverUrl, true);
                }
            } catch (Exception ignore) {
            }
        }
        return new ConnectionResult(serverUrl, false);
    }
}
