/*
 * Wraps a Uri and gives its scheme and its full string form, both read from the Uri on each call.
 */
package app.data;

import android.net.Uri;

public class ExternalSchemeEvent {

    private final Uri uri;

    public ExternalSchemeEvent(Uri uri) {
        this.uri = uri;
    }

    public String getScheme() {
        return uri.getScheme();
    }

    public String getUrl() {
        return uri.toString();
    }
}
