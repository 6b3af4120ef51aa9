/*
 * Downloads a URL to a local file on AsyncTask's thread pool. Only if the whole stream is copied
 * without an IOException does it post a FileDownloadedEvent with the path on EventBus's default
 * bus. It extends ApiClient but uses HttpsURLConnection directly, so the OkHttp client built by
 * the parent constructor plays no part.
 */
package com.melvimex.ggwin.net.http;

import android.os.AsyncTask;

import app.data.FileDownloadedEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;

public class FileDownloader extends ApiClient {

    private final String url;
    private final String path;

    public FileDownloader(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public void start() {
        // url and path are passed as task parameters because DownloadTask is static and cannot see
        // this instance's fields.
        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, path);
    }


    static class DownloadTask extends AsyncTask<String, Void, Void> {
        private String url;
        private String path;
        private boolean downloaded;

        @Override
        protected Void doInBackground(String... strings) {
            url = strings[0];
            path = strings[1];
            try {
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                // The 15-second limits cover connecting and each read; a timeout surfaces as an
                // IOException, which leaves downloaded false.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                try (InputStream inputStream = urlConnection.getInputStream();
                     OutputStream outputStream = new FileOutputStream(path)) {
                    // The stream is copied in 10 KiB chunks until read reports end of stream with
                    // -1.
                    byte[] bytes = new byte[10 * 1024];
                    while (true) {
                        int numRead = inputStream.read(bytes);
                        if (numRead == -1)
                            break;
                        outputStream.write(bytes, 0, numRead);
                    }
                } finally {
                    urlConnection.disconnect();
                }
                // Set only after both streams closed without error, so onPostExecute reports only
                // complete downloads.
                downloaded = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread and hands the event to EventBus once the download succeeded.
            if (downloaded) {
                EventBus.getDefault().post(new FileDownloadedEvent(path));
            }
        }
    }
}
