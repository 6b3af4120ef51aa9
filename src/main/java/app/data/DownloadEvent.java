/*
 * Event pairing a URL string with a path string; both are fixed at construction and returned
 * unchanged.
 */
package app.data;

public class DownloadEvent {

    private final String url;
    private final String path;

    public DownloadEvent(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }
}
