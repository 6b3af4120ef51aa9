package com.melvimex.ggwin.net.model;

public class ConnectionResult {

    public final String content;
    public final boolean success;

    public ConnectionResult(String url, boolean success) {
        this.content = url;
        this.success = success;
    }
}
