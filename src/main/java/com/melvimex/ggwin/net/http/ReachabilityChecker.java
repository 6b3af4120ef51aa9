package com.melvimex.ggwin.net.http;

import com.melvimex.ggwin.net.model.ConnectionResult;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ReachabilityChecker extends ApiClient {

    private final String serverUrl;


    public ReachabilityChecker(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Reachability depends only on response.isSuccessful() being true. The body is never read, and the call
     * blocks the current thread.
     */
    public ConnectionResult check() {
        Response<ResponseBody> response = getAsync(this.serverUrl, null);
        if (response != null && response.isSuccessful()) {
            return new ConnectionResult(serverUrl, true);
        }
        return new ConnectionResult(serverUrl, false);
    }
}
