/*
 * Event carrying one file path in a public final field.
 */
package app.data;

public class FileDownloadedEvent {

    public final String path;

    public FileDownloadedEvent(String path) {
        this.path = path;
    }
}
