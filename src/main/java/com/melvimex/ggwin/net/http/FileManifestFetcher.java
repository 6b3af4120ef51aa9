/*
 * Fetches a URL with getBody and parses the body as JSON. It returns the object only if it has a
 * top-level "files" key. A failed request, an unreadable body, invalid JSON or a missing key all
 * give null, and the call blocks the calling thread.
 */
package com.melvimex.ggwin.net.http;

import okhttp3.ResponseBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManifestFetcher extends ApiClient {
    private final String url;

    public FileManifestFetcher(String url) {
        this.url = url;
    }

    public JSONObject fetchFileManifest() {
        ResponseBody response = getBody(url);
        if (response == null) {
            return null;
        }
        try {
            String jsonString = response.string();
            JSONObject manifest = new JSONObject(jsonString);
            if (manifest.has("files")) {
                return manifest;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
