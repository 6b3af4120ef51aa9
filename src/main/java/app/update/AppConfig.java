/*
 * Holds one process-wide JSON object parsed from the config.json asset and answers typed lookups
 * against it. Until init has parsed the asset, config is an empty object, so every lookup returns
 * its fallback.
 */
package app.update;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings from assets/config.json, read once. Paths such as "value/entry/host" walk nested
 * objects; a missing key or a value of another type gives the fallback.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();
    private JSONObject config = new JSONObject();
    private boolean loaded = false;

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * The method is synchronized, so concurrent init calls cannot both parse the asset.
     */
    public synchronized void init(Context context) {
        if (loaded) {
            return;
        }
        try (InputStream in = context.getAssets().open("config.json")) {
            config = new JSONObject(FileUtils.readText(in));
            // loaded is set only after a successful parse, so a failed read leaves it false and a
            // later init call tries again.
            loaded = true;
        } catch (IOException | JSONException e) {
            AppLog.error("AppConfig", "Cannot read config.json: " + e.getMessage());
        }
    }

    private Object find(String path) {
        Object node = config;
        // For "value/entry/host" the loop reads config.value, then entry, then host; opt gives
        // null for a missing key, and a null or non-object node before the last key ends the walk
        // with null.
        for (String key : path.split("/")) {
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(key);
        }
        return node;
    }

    public String getString(String path, String fallback) {
        Object value = find(path);
        return value instanceof String ? (String) value : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        Object value = find(path);
        // A JSON true parses to Boolean and is returned, while the string "true" is a String and
        // gives the fallback.
        return value instanceof Boolean ? (Boolean) value : fallback;
    }
}
