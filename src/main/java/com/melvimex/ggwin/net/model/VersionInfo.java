/*
 * Immutable app and asset version data: newest, required and download values for each, plus an
 * asset hashtable string and an enabled flag. empty() supplies blank values for the offline path.
 * fromJson reads a JSON object and throws JSONException when a required key is missing.
 */
package com.melvimex.ggwin.net.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {

    public final String appNewestVersion;
    public final String appRequiredVersion;
    public final String appNewestDownload;
    public final String assetNewestVersion;
    public final String assetRequiredVersion;
    public final String assetNewestDownload;
    public final String assetNewestHashtable;
    public final boolean assetEnabled;

    public VersionInfo(String appNewestVersion, String appRequiredVersion, String appNewestDownload,
                       String assetNewestVersion, String assetRequiredVersion, String assetNewestDownload,
                       String assetNewestHashtable, boolean assetEnabled) {
        this.appNewestVersion = appNewestVersion;
        this.appRequiredVersion = appRequiredVersion;
        this.appNewestDownload = appNewestDownload;
        this.assetNewestVersion = assetNewestVersion;
        this.assetRequiredVersion = assetRequiredVersion;
        this.assetNewestDownload = assetNewestDownload;
        this.assetNewestHashtable = assetNewestHashtable;
        this.assetEnabled = assetEnabled;
    }

    /**
     * Blank strings instead of null let callers call isEmpty() and pass fields on without null
     * checks.
     */
    public static VersionInfo empty() {
        return new VersionInfo("", "", "", "", "", "", "", false);
    }

    /**
     * Reads the snake_case schema. A candidate version and download, when both are non-empty,
     * stand in for the newest ones.
     */
    public static VersionInfo fromJson(JSONObject json) throws JSONException {
        // The newest keys are required even when a candidate pair later replaces them.
        String appVersion = json.getString("app_newest_version");
        String appDownload = json.getString("app_newest_download");
        // optString gives "" for a missing key, so both candidate keys must be present and
        // non-empty; app_candidate_version "2.1.0" with app_candidate_download "" keeps the newest
        // pair.
        if (!json.optString("app_candidate_version").isEmpty()
                && !json.optString("app_candidate_download").isEmpty()) {
            appVersion = json.getString("app_candidate_version");
            appDownload = json.getString("app_candidate_download");
        }
        String assetVersion = json.getString("asset_newest_version");
        String assetDownload = json.getString("asset_newest_download");
        if (!json.optString("asset_candidate_version").isEmpty()
                && !json.optString("asset_candidate_download").isEmpty()) {
            assetVersion = json.getString("asset_candidate_version");
            assetDownload = json.getString("asset_candidate_download");
        }
        // The required versions, the hashtable and asset_enabled have no candidate override and
        // must all be present.
        return new VersionInfo(
                appVersion,
                json.getString("app_require_version"),
                appDownload,
                assetVersion,
                json.getString("asset_require_version"),
                assetDownload,
                json.getString("asset_newest_hashtable"),
                json.getBoolean("asset_enabled"));
    }
}
