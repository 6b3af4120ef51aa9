/*
 * Event object carrying one Uri, fixed when it is constructed.
 */
package app.data;

import android.net.Uri;

public class AlipayLaunchEvent {

    private final Uri uri;

    public AlipayLaunchEvent(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
