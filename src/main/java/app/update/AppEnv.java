/*
 * Holds the process-wide app environment as a singleton that init creates once from an Android
 * Context; getInstance returns it afterwards, and several methods reach it through getInstance
 * rather than this. Key/value data lives in one private SharedPreferences file, namespaced as
 * area::key so putValue, getValue, getKeys, removeValue and clearValues treat each area as its own
 * store under one lock. Device info is a JSON string kept under its own preference key outside
 * that namespace, and getDeviceId, getDomains and buildEntryUrl parse it. The URL builders combine
 * the AppConfig entry scheme and host, an optional customUrl override and the index.html found in
 * the root directory given to setRootDir.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppEnv {
    /**
     * Null until init runs; getInstance returns it as is, so callers that need the environment
     * must run after init.
     */
    private static AppEnv instance = null;

    // system info
    public int code;
    public String deviceInfoCache;
    private String version = "0";
    private String channel = "0";
    private String tag = "0";
    /**
     * Null until setRootDir is called; readWindowInfo and buildEntryUrl look for index.html here.
     */
    private File rootDir = null;
    private SharedPreferences prefs;

    // file path
    private File downloadDir;
    private File assetsDir;
    private File hashDir;
    private File tempDir;

    /**
     * Made once in the constructor and not stored in preferences, so it differs between processes.
     */
    private final String uuid;
    public int count = 0;

    // service context
    public boolean debug = false;
    public boolean offline = false;
    public boolean updating = false;
    public String customUrl = null;
    /**
     * Guards the area::key preference access, so the read-then-edit in clearValues does not
     * interleave with putValue, removeValue or getKeys.
     */
    private final Object lock = new Object();
    public Set<String> trustedHosts = new HashSet<>();
    public Set<String> blockedHosts = new HashSet<>();
    public EnvType env = EnvType.PROD;
    public UpgradeContext upgradeContext = new UpgradeContext();
    public Platform platform = Platform.WIN;
    public String bundleId= "";
    public String label= "";
    public PickState pickState = PickState.PICKING;
    public Float ratio= 0f;
    public String message= "";
    public String accessToken = "";
    public String orderUuid = "";
    public boolean candidateEnabled = false;
    public Candidates candidates = new Candidates();

    /**
     * Candidate versions held on the device; VersionChecker uses them in place of the server's.
     */
    public static class Candidates {
        public String assetCandidateVersion = "";
        public String assetCandidateDownload = "";
        public String appCandidateVersion = "";
        public String appCandidateDownload = "";
    }

    /**
     * False from the constructor; when true, getDomains also keeps non-https stored domains, and
     * UpgradeSession passes it to Platform.getVersion.
     */
    public boolean allowHttp;

    public static AppEnv getInstance() {
        return instance;
    }

    /**
     * The directories are only File objects here and nothing is created on disk; getTempDir is the
     * one accessor that creates its directory on demand.
     */
    private AppEnv(Context context) {
        this.prefs = context.getSharedPreferences("userDefaults", Context.MODE_PRIVATE);
        this.downloadDir = new File(context.getFilesDir(), "download");
        this.assetsDir = new File(context.getFilesDir(), "assets");
        this.hashDir = new File(context.getFilesDir(), "hashfiles");
        this.tempDir = new File(context.getFilesDir(), "tmp");
        this.uuid = StringUtils.randomUuid();

        PackageManager packageManager = context.getPackageManager();
        // If the package lookup fails, version keeps its initial value "0".
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            this.version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.allowHttp = false;
    }
    /**
     * Synchronized and idempotent: the first Context wins, and a Context passed in a later call
     * has no effect.
     */
    public static synchronized void init(Context context) {
        if (instance != null) {
            return;
        }
        instance = new AppEnv(context);
    }

    /**
     * The shipped bundle's tag. setChannel/getChannel hold the bundle in use, a separate field.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public void putValue(String area, String key, String value) {
        // The stored key is area + "::" + key; area web with key a becomes web::a, which getKeys
        // later strips back to a.
        String uniqueKey = area + "::" + key;
        synchronized (this.lock) {
            this.prefs.edit().putString(uniqueKey, value).apply();
        }
    }

    public void removeValue(String area, String key) {
        String uniqueKey = area + "::" + key;
        synchronized (this.lock) {
            this.prefs.edit().remove(uniqueKey).apply();
        }
    }

    /**
     * Returns the JSON object literal that index.html assigns in an inline script beginning
     * <script>window.myInfo, or the text undefined when the root is unset, the file is unreadable,
     * or the marker, closing tag or brace is missing; every exception is swallowed.
     */
    public String readWindowInfo() {
        try {
            File root = AppEnv.getInstance().getRootDir();
            File target = new File(root, "index.html");
            try (FileInputStream in = new FileInputStream(target)) {
                String text = FileUtils.readText(in);
                int indexBegin = text.indexOf("<script>window.myInfo");
                if (indexBegin >= 0) {
                    // Skips the 8 characters of "<script>" so the slice starts at window.myInfo;
                    // for <script>window.myInfo = {"a":1}</script> the result is {"a":1}.
                    indexBegin += 8;
                    int indexEnd = text.indexOf("</script>", indexBegin);
                    if (indexEnd > 0) {
                        String json = text.substring(indexBegin, indexEnd);
                        int indexJson = json.indexOf("{");
                        if (indexJson > 0) {
                            return json.substring(indexJson).trim();
                        }
                    }

                }
            }

        } catch (Exception ignored) {
        }
        return "undefined";
    }

    public String getHomeUrl() {
        String scheme = AppConfig.getInstance().getString("value/entry/scheme", "https");
        String authority = AppConfig.getInstance().getString("value/entry/host", "app-buildin");
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority).path("home");
        return builder.build().toString();
    }

    public String getBaseUrl() {
        if (AppEnv.getInstance().customUrl != null) {
            return AppEnv.getInstance().customUrl;
        }
        String scheme = AppConfig.getInstance().getString("value/entry/scheme", "https");
        String authority = AppConfig.getInstance().getString("value/entry/host", "app-buildin");
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority);
        return builder.build().toString();
    }


    /**
     * Builds the URL the web view should open, always adding force=device and env set to the
     * current env name; the path comes from the base href in index.html, which defaults to / when
     * the file or tag is missing.
     */
    public String buildEntryUrl(boolean withUserInfo) {
        // 從 base url 取得 path
        File root = AppEnv.getInstance().getRootDir();
        File target = new File(root, "index.html");
        String basePath = "/";
        try (InputStream in = new FileInputStream(target)) {
            String text = FileUtils.readText(in);
            // DOTALL lets .* cross newlines so a multi-line head still matches; because .* is
            // greedy, the last matching base tag inside head wins.
            Pattern pattern = Pattern.compile("<head>.*<base\\s+href=\"([^\"]*)\">.*</head>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                basePath = matcher.group(1);
            }
        } catch (IOException ignored) {
        }

        Uri.Builder builder = new Uri.Builder();
        if (AppEnv.getInstance().customUrl == null) {
            String scheme = AppConfig.getInstance().getString("value/entry/scheme", "https");
            String authority = AppConfig.getInstance().getString("value/entry/host", "app-buildin");
            builder.scheme(scheme).authority(authority).path(basePath).appendQueryParameter("force", "device")
                    .appendQueryParameter("env", this.env.getName());
        } else {
            // With customUrl set, its scheme, host and path are used and basePath from index.html
            // is ignored; any query string in customUrl is not carried over.
            Uri forceUri = Uri.parse(AppEnv.getInstance().customUrl);
            builder.scheme(forceUri.getScheme()).authority(forceUri.getAuthority()).path(
                    forceUri.getPath()).appendQueryParameter("force", "device")
                    .appendQueryParameter("env", this.env.getName());

        }

        if (withUserInfo) {
            // User order
            // 1. device stored
            // 2. device extend
            String userInfo = AppEnv.getInstance().getValue("GGWeb", "userInfo", null);
            // If the stored user info parses as a JSON object, each of its keys becomes a query
            // parameter and the method returns at once, e.g. {"uid":"7"} adds &uid=7; if it fails
            // to parse, the userInfo object inside device info is tried instead.
            if (userInfo != null) {
                try {
                    JSONObject json = new JSONObject(userInfo);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            builder.appendQueryParameter(key, json.getString(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return builder.build().toString();
                } catch (JSONException ignored) {
                }
            }

            // Any JSON failure here, including device info that lacks a userInfo object, leaves
            // the URL without user parameters.
            try {
                String deviceInfoStr = AppEnv.getInstance().getDeviceInfo();
                if (deviceInfoStr != null && !deviceInfoStr.isEmpty()) {
                    JSONObject deviceInfo = new JSONObject(deviceInfoStr);
                    JSONObject userInfoJson = deviceInfo.getJSONObject("userInfo");
                    Iterator<String> keys = userInfoJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            builder.appendQueryParameter(key, userInfoJson.getString(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (JSONException ignored) {
            }
        }

        return builder.build().toString();
    }


    public String getUserAgent() {
        return "DACHIYIDUN/" + this.getVersion();
    }

    public String getVersion() {
        return this.version;
    }

    public File getRootDir() {
        return this.rootDir;
    }

    public String getChannel() {
        return this.channel;
    }

    public File getAssetsDir() {
        return this.assetsDir;
    }

    /**
     * Reads userInfo.device_id from the stored device info and returns an empty string, after
     * logging, when the info is empty, malformed or lacks that field.
     */
    public String getDeviceId() {
        String deviceId = "";
        try {
            JSONObject userInfo = new JSONObject(getDeviceInfo()).getJSONObject("userInfo");
            deviceId = userInfo.getString("device_id");
            if (deviceId == null) {
                deviceId = "";
            }
            return deviceId;
        } catch (JSONException e) {
            AppLog.error("UserInfo", e.getMessage());
            return deviceId;
        }
    }

    /**
     * Empty string when never set; the key contains no "::", so no area prefix ever matches it and
     * clearValues never removes it.
     */
    public String getDeviceInfo() {
        return this.prefs.getString("EMPIRE_GGWIN_DEVICE_INFO", "");
    }

    /**
     * Returns the usable server domains in first-seen order, and never null: first the JSON array
     * stored under domains in the web area, then, only if that yields nothing, the domains array
     * inside device info.
     */
    public ArrayList<String> getDomains()
    {
        ArrayList<String> urls = new ArrayList<>();
        String domains = getInstance().getValue("GGWeb","domains", null);
        if(domains!= null){
            try {
                JSONArray domainsArray = new JSONArray(domains);

                for (int i = 0; i < domainsArray.length(); i++) {
                    String domain;
                    try {
                        domain = domainsArray.get(i).toString();
                    } catch (JSONException ignored) {
                        continue;
                    }
                    if(domain.startsWith("https") || getInstance().allowHttp){
                        if (domain.endsWith("/")) {
                            domain = domain.substring(0, domain.length() -1);
                        }

                        if (!urls.contains(domain)) {
                            urls.add(domain);
                        }
                    }

                }
            } catch (JSONException ignored) {
            }
        }
        if(urls.size()>0){
            return urls;
        }

        String deviceInfo = getInstance().getDeviceInfo();

        if(deviceInfo== null || deviceInfo.equals("")){
            return urls;
        }

        JSONObject json =  null;
        try {
            json = new JSONObject(deviceInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            return urls;
        }

        JSONArray domainsArray = null;
        try {
            domainsArray = json.getJSONArray("domains");
        } catch (JSONException ignored) {
            return urls;
        }
        if (domainsArray == null || domainsArray.length() == 0) {
            return urls;
        }

        for (int i = 0; i < domainsArray.length(); i++) {
            String domain;
            try {
                domain = domainsArray.get(i).toString();
            } catch (JSONException ignored) {
                continue;
            }
            // This fallback keeps only https entries, whatever allowHttp is.
            if(domain.startsWith("https")){
                if (domain.endsWith("/")) {
                    domain = domain.substring(0, domain.length() -1);
                }

                if (!urls.contains(domain)) {
                    urls.add(domain);
                }
            }

        }

        return urls;
    }

    public File getDownloadDir() {
        return this.downloadDir;
    }

    public File getHashDir() {
        return this.hashDir;
    }

    public String getTag() {
        return this.tag;
    }

    public String getValue(String area, String key, String fallback) {
        String uniqueKey = area + "::" + key;
        synchronized (this.lock) {
            return this.prefs.getString(uniqueKey, fallback);
        }
    }

    /**
     * Returns the bare keys of one area with the area:: prefix removed, in no defined order.
     */
    public String[] getKeys(String area) {
        ArrayList<String> keys = new ArrayList<>();
        String prefix = area + "::";
        synchronized (this.lock) {
            Map<String, ?> all = this.prefs.getAll();
            for (String key : all.keySet()) {
                if (key.startsWith(prefix)) {
                    keys.add(key.substring(prefix.length()));
                }
            }
        }
        return keys.toArray(new String[0]);
    }

    public File getTempDir() {
        // mkdir returns false when the directory already exists, so the second check separates
        // that case from a failure; null means the path is a file or could not be created.
        if (!this.tempDir.mkdir()) {
            if (this.tempDir.exists() && this.tempDir.isDirectory()) {
                return this.tempDir;
            } else {
                return null;
            }
        }
        return this.tempDir;
    }

    public String getUuid() {
        return this.uuid;
    }

    /**
     * Matching keys are collected first and then removed in one editor, so the getAll map is not
     * changed while it is iterated; nothing is written when the area holds no keys.
     */
    public void clearValues(String area) {
        ArrayList<String> remove = new ArrayList<>();
        String prefix = area + "::";
        synchronized (this.lock) {
            Map<String, ?> all = this.prefs.getAll();
            for (String key : all.keySet()) {
                if (key.startsWith(prefix)) {
                    remove.add(key);
                }
            }
            if (!remove.isEmpty()) {
                SharedPreferences.Editor editor = this.prefs.edit();
                for (String key : remove) {
                    editor.remove(key);
                }
                editor.apply();
            }
        }
    }

    public void setRootDir(File dir) {
        this.rootDir = dir;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Written with apply, so getDeviceInfo sees the new value at once while the disk write
     * finishes in the background.
     */
    public void setDeviceInfo(String deviceInfo) {
        this.prefs.edit().putString("EMPIRE_GGWIN_DEVICE_INFO", deviceInfo).apply();
    }
}
