/*
 * Asks the server for the newest and required app and asset versions and turns the reply into a
 * VersionInfo. On WIN it queries the snake_case Config.app_setting.android_v2 shape through
 * postQueryAsync, optionally with candidate fields, and builds the result with
 * VersionInfo.fromJson after merging candidate values held in AppEnv. On other platforms it
 * queries the camelCase config.appConfig.android shape through postQuery and builds VersionInfo
 * from eight named fields. Both calls block, and a failed request or any parse error yields
 * VersionInfo.empty(); a parse error is also logged.
 */
package com.melvimex.ggwin.net.http;

import app.update.AppEnv;
import app.update.AppLog;
import app.update.Platform;

import com.melvimex.ggwin.net.model.VersionInfo;

import okhttp3.ResponseBody;

import retrofit2.Response;

import org.json.JSONObject;

public class VersionChecker extends ApiClient {
    private final String url;

    public VersionChecker(String url) {
        this.url = url;
    }

    public VersionInfo checkVersion() {
        // Stays empty unless candidates are enabled, so by default the query asks only for the
        // newest and required fields.
        String candidateQuery = "";
        if (AppEnv.getInstance().candidateEnabled) {
            // GraphQL separates field names by whitespace, so the trailing spaces in each literal,
            // and the one after asset_enabled, keep the names apart when the strings are joined.
            candidateQuery = "app_candidate_version " +
                    "app_candidate_download  " +
                    "asset_candidate_version " +
                    "asset_candidate_download " +
                    "asset_candidate_hashtable";
        }
        Response<ResponseBody> response = null;
        if (AppEnv.getInstance().platform == Platform.WIN) {
            String query = "{Config{" +
                    "app_setting{" +
                    "android_v2{ " +
                    "app_newest_version " +
                    "app_require_version " +
                    "app_newest_download " +
                    "asset_newest_version " +
                    "asset_require_version " +
                    "asset_newest_download " +
                    "asset_newest_hashtable " +
                    "asset_enabled " +
                    candidateQuery +
                    " }" +
                    "}" +
                    "}" +
                    "}";

            // WIN goes through postGraphqlV2 and other platforms through postGraphql; neither
            // passes a callback, so both block.
            response = postQueryAsync(url, query, null);
        } else {
            String query = "{" +
                    "config{" +
                    "appConfig{" +
                    "android{" +
                    "appNewestVersion " +
                    "appRequiredVersion " +
                    "appNewestDownload " +
                    "assetNewestVersion " +
                    "assetRequiredVersion " +
                    "assetNewestDownload " +
                    "assetNewestHashtable " +
                    "assetEnabled" +
                    "}" +
                    "}" +
                    "}" +
                    "}";
            response = postQuery(url, query);
        }

        if (response != null && response.isSuccessful()) {
            try {
                String jsonResponse = null;
                if (response.body() != null) {
                    jsonResponse = response.body().string();
                }
                // With no body, jsonResponse stays null and the JSONObject constructor throws,
                // which lands in the catch below.
                JSONObject root = new JSONObject(jsonResponse);
                JSONObject androidObject;
                if (AppEnv.getInstance().platform == Platform.WIN) {
                    androidObject = root.getJSONObject("data")
                            .getJSONObject("Config")
                            .getJSONObject("app_setting")
                            .getJSONObject("android_v2");

                    // Candidate values already in AppEnv.candidates overwrite what the server sent
                    // for those keys. Each pair is copied only when both its version and its
                    // download are non-empty, so an asset version with an empty download copies
                    // neither.
                    if (!AppEnv.getInstance().candidates.assetCandidateVersion.isEmpty()
                            && !AppEnv.getInstance().candidates.assetCandidateDownload.isEmpty()) {
                        androidObject.put("asset_candidate_version", AppEnv.getInstance().candidates.assetCandidateVersion);
                        androidObject.put("asset_candidate_download", AppEnv.getInstance().candidates.assetCandidateDownload);
                    }
                    if (!AppEnv.getInstance().candidates.appCandidateVersion.isEmpty()
                            && !AppEnv.getInstance().candidates.appCandidateDownload.isEmpty()) {
                        androidObject.put("app_candidate_version", AppEnv.getInstance().candidates.appCandidateVersion);
                        androidObject.put("app_candidate_download", AppEnv.getInstance().candidates.appCandidateDownload);
                    }

                    // The WIN branch returns here; only other platforms reach the field-by-field
                    // constructor below.
                    return VersionInfo.fromJson(androidObject);
                } else {
                    androidObject = root.getJSONObject("data")
                            .getJSONObject("config")
                            .getJSONObject("appConfig")
                            .getJSONObject("android");
                }
                // getString and getBoolean throw when a field is missing, and the catch turns that
                // into an empty VersionInfo; a numeric version such as 2 is returned by getString
                // as "2".
                return new VersionInfo(
                        androidObject.getString("appNewestVersion"),
                        androidObject.getString("appRequiredVersion"),
                        androidObject.getString("appNewestDownload"),
                        androidObject.getString("assetNewestVersion"),
                        androidObject.getString("assetRequiredVersion"),
                        androidObject.getString("assetNewestDownload"),
                        androidObject.getString("assetNewestHashtable"),
                        androidObject.getBoolean("assetEnabled"));
            } catch (Exception e) {
                AppLog.log("VersionCheck", "Format Error.");
            }
        }
        return VersionInfo.empty();
    }
}
