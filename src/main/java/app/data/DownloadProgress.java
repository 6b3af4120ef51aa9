/*
 * Carries one progress report of a download; FileDownloader posts these on EventBus.
 */
package app.data;

public class DownloadProgress {

    public final String fileName;
    public long totalRead = 0;
    public long chunkSize = 0;
    public long contentLength = 0;
    public long elapsedMillis = 0;

    /**
     * The argument order puts chunkSize before totalRead, unlike the field order.
     */
    public DownloadProgress(String fileName, long chunkSize, long totalRead, long contentLength, long elapsedMillis) {
        this.fileName = fileName;
        this.totalRead = totalRead;
        this.chunkSize = chunkSize;
        this.contentLength = contentLength;
        this.elapsedMillis = elapsedMillis;
    }
}
