package com.melvimex.ggwin.net.http;

import com.melvimex.ggwin.net.model.ServerStatus;

import d.d0;

import f.r;

public class ReachabilityChecker extends ApiClient {

    private final String serverUrl;


    public ReachabilityChecker(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Reachability depends only on response.d() being true. The body is never read, and the call
     * blocks the current thread.
     */
    public ServerStatus check() {
        r<d0> response = getAsync(this.serverUrl, null);
        if (response != null && response.d()) {
            return new ServerStatus(serverUrl, true);
        }
        return new ServerStatus(serverUrl, false);
    }
}
