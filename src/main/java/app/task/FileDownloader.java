/*
 * Downloads a URL into the download cache directory and returns the file; an existing file with
 * the requested name is reused without fetching. Bytes stream into a random .tmp file while
 * DownloadProgress events go out on the default EventBus, and a StageEvent follows once reading
 * ends. The result is gunzipped when the server reports gzip encoding. It is checked against a
 * checksum embedded in the URL when the URL has that form, then renamed to the requested name.
 * Subclasses supply call and use downloadFile, sharing the tag field for logging.
 */
package app.task;

import app.data.DownloadProgress;
import app.data.StageEvent;
import app.update.AppEnv;
import app.update.AppLog;
import app.update.FileUtils;
import app.update.RandomUtils;
import app.update.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FileDownloader implements Callable<File> {

    /**
     * Log domain for every message in downloadFile; being protected, subclasses can assign their
     * own.
     */
    protected String tag = "DownloadCallable";

    /**
     * Throws when the temp file cannot be created, on network errors, on a checksum mismatch or
     * when the rename fails. suggestName also acts as the cache key, so a different URL saved
     * under an existing name returns the old file.
     */
    File downloadFile(String url, String suggestName) throws Exception {
        File downloadDir = AppEnv.getInstance().getDownloadDir();
        File retFile = new File(downloadDir, suggestName);

        if (retFile.exists() && retFile.isFile()) {
            // if the file exists, skip the process
            return retFile;
        }

        // Create and configure a connection
        URLConnection connection = new URL(url).openConnection();
        // Connect and read waits are each capped at 15 seconds, so a stalled server ends in an
        // exception instead of a hang.
        connection.setConnectTimeout(15 * 1000);
        connection.setReadTimeout(15 * 1000);
        // Allowing gzip means the body may arrive compressed; the Content-Encoding header read
        // later decides whether to gunzip.
        connection.addRequestProperty("Accept-Encoding", "identity,gzip");


        // The .tmp suffix keeps the partial file apart from finished names until the final rename.
        String tmpFileName = RandomUtils.randomString(16) + ".tmp";
        File tmpFile = new File(downloadDir, tmpFileName);

        if (tmpFile.createNewFile()) {
            AppLog.info(this.tag, "Save to tmp file: " + tmpFileName);
        } else {
            AppLog.info(this.tag, "暫存檔建立失敗: " + tmpFileName);
            throw new Exception("Cannot download native-app/asset-bundle");
        }


        // Taken before getInputStream opens the connection, so the first progress event's elapsed
        // time includes connection setup.
        long lastTiming = System.currentTimeMillis();
        // These six random characters identify this download in every DownloadProgress event,
        // passed as its fileName.
        String downloadId = StringUtils.randomAlphanumeric(6);


        byte[] buffer = new byte[1024 * 16];
        // Every byte is also copied here as an in-memory fallback, so the whole body is held in
        // memory during the download.
        ByteArrayOutputStream cacheOutputStream = new ByteArrayOutputStream();

        long realWriteLen = 0;
        String recvCompressType;

        try (InputStream in = connection.getInputStream(); BufferedInputStream bis = new BufferedInputStream(in); OutputStream out = new FileOutputStream(tmpFile)) {
            // Read bytes to the Buffer until there is nothing more to read(-1).
            int readLen;

            for (String key : connection.getHeaderFields().keySet()) {
                AppLog.verbose(this.tag, "Download-Header: " + key + " => " + connection.getHeaderField(key));
            }

            recvCompressType = connection.getHeaderField("Content-Encoding");

            AppLog.verbose(this.tag, "Start receive download file: " + url + ", " + out);

            long s = System.currentTimeMillis();

            // getContentLength returns -1 when the length is unknown or exceeds int range.
            // Progress then uses 15728640 bytes (15 MiB) as the total, so totalRead can exceed
            // contentLength.
            int contentLen = connection.getContentLength();
            // Force to set content-length to 15mb
            if (contentLen < 0) {
                contentLen = 15 * 1024 * 1024;
            }

            while ((readLen = bis.read(buffer)) != -1) {

                out.write(buffer, 0, readLen);
                cacheOutputStream.write(buffer, 0, readLen);

                realWriteLen += readLen;

                // Zero-length reads post no event.
                if (readLen > 0) {
                    EventBus.getDefault().post(new DownloadProgress(downloadId, readLen, realWriteLen, contentLen, System.currentTimeMillis() - lastTiming));
                }

                // Reset after each read so each event's elapsedMillis covers one chunk, not the
                // whole download.
                lastTiming = System.currentTimeMillis();
            }

            // readLen is -1 here, so this last event carries chunkSize -1 with the final total,
            // which sets it apart from the per-chunk events.
            EventBus.getDefault().post(new DownloadProgress(downloadId, readLen, realWriteLen, contentLen, System.currentTimeMillis() - lastTiming));

            long t = System.currentTimeMillis() - s;

            AppLog.info(this.tag, "download file cost: " + t + ", total: " + realWriteLen + "(" + contentLen + ")");

            out.flush();
            cacheOutputStream.flush();
        }

        // The try block has closed the file by now; if the file on disk is shorter than the
        // counted bytes, it is rewritten from the in-memory copy.
        if (tmpFile.length() < realWriteLen) {
            AppLog.info(this.tag, "下載檔案發生靈異事件, 暫存檔案長度:" + tmpFile.length() + ", 備案緩存長度:" + cacheOutputStream.size() + ", 覆蓋他");
            try (OutputStream fileOutputStream = new FileOutputStream(tmpFile)) {
                cacheOutputStream.writeTo(fileOutputStream);
                fileOutputStream.flush();
            }
        }

        cacheOutputStream.reset();

        // Posted after the body is saved and before decompression and verification.
        EventBus.getDefault().post(new StageEvent(2));

        AppLog.verbose(this.tag, "Recv Content-Encoding: " + recvCompressType);

        File resourcesFile;
        // Only the value gzip, in any letter case, triggers decompression; a missing header (null)
        // falls through to the raw file.
        if ("gzip".equalsIgnoreCase(recvCompressType)) {

            String decompressFileName = RandomUtils.randomString(16) + ".tmp";
            File decompressFile = new File(downloadDir, decompressFileName);

            // On failure the compressed temp file is kept as the result, so verification below
            // runs on those bytes.
            if (FileUtils.gunzip(tmpFile, decompressFile)) {
                AppLog.info(this.tag, "Decompress  GZip: Success");
                resourcesFile = decompressFile;
            } else {
                AppLog.info(this.tag, "Decompress  GZip: Failed");
                resourcesFile = tmpFile;
            }

        } else {
            resourcesFile = tmpFile;
        }

        // 在需要對比內容的 url 中，進行檔案驗證
        String pattern = "^https?://.*/([a-z0-9\\-]+)-([a-f0-9]{8})-([a-f0-9]{32})\\.zip$";
        Pattern urlPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = urlPattern.matcher(url);

        boolean isNeedVerify = urlMatcher.matches() && urlMatcher.groupCount() >= 3;

        if (isNeedVerify) {
            AppLog.debug(this.tag, "File url matches: ../{project desc}-{commit}-{checksum}.zip, verifying...");

            String expectChecksum = urlMatcher.group(3);
            String actualChecksum = FileUtils.checksum(resourcesFile);

            AppLog.debug(this.tag, "Checksum: " + actualChecksum);

            // A null checksum counts as a mismatch and throws, as a differing one does.
            if (actualChecksum == null || !actualChecksum.equals(expectChecksum)) {
                AppLog.info(this.tag, "Incorrect Download File! (" + actualChecksum + ")");
                throw new Exception("Incorrect Download File");
            }

            AppLog.debug(this.tag, "The file has been verified: " + url);
        }

        // renameTo reports failure by returning false rather than throwing, hence the explicit
        // exception.
        if (resourcesFile.renameTo(retFile)) {
            return retFile;
        } else {
            throw new Exception("Cannot download native-app/asset-bundle");
        }

    }
}
