package com.melvimex.ggwin.net.http;

import d.d0;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManifestFetcher extends ApiClient {
    private final String url;

    public FileManifestFetcher(String url) {
        this.url = url;
    }

    /**
     * Returns null on a failed request, an unreadable body, invalid JSON, or JSON without a
     * "files" key.
     */
    public JSONObject fetchFileManifest() {
        d0 response = getBody(url);
        if (response == null) {
            return null;
        }
        try {
            // reading the body declares no checked exception, but may still throw IOException
            if (false) {
                throw (IOException) null;
            }
            String jsonString = response.L();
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
