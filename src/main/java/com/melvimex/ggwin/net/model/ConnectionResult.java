/*
 * Value object pairing a URL string with a success flag, both public and final.
 */
package com.melvimex.ggwin.net.model;

public class ConnectionResult {

    public final String url;
    public final boolean success;

    public ConnectionResult(String url, boolean success) {
        this.url = url;
        this.success = success;
    }
}
