/*
 * Launcher that runs the update sequence on a background thread and then opens the web view.
 * upgrade prepares and cleans the caches, asks FirstSuccessTask for a host among the domains, and
 * fetches VersionInfo. It then lets AppUpdateLocator pick an APK and one of two extractors pick
 * the asset root, and marks each phase on env.upgradeContext, which is registered on the default
 * EventBus for the run. An exception switches to the bundled assets for the current channel. In
 * either case showWebView runs on the UI thread and finishes this activity.
 */
package com.melvimex.ggwin.app;

import android.content.Intent;
import android.content.MutableContextWrapper;
import android.os.Bundle;

import app.task.AppUpdateLocator;
import app.task.AssetBundleExtractor;
import app.task.CacheCleaner;
import app.task.CacheInitializer;
import app.task.FirstSuccessTask;
import app.task.ManifestAssetExtractor;
import app.task.TimedInfoFetcher;
import app.task.TimedJsonFetcher;
import app.update.AppEnv;
import app.update.AppLog;
import app.update.CallbackRegistry;
import app.update.StringUtils;
import app.update.UpdateMode;
import app.update.UpgradeContext;

import com.melvimex.ggwin.net.AppWebView;
import com.melvimex.ggwin.net.model.VersionInfo;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 啟動頁: 更新 APK 與 Asset Bundle 之後開啟 WebViewActivity
 */
public class MainActivity extends BaseActivity
{
    private static final long TIMEOUT = 10_000;

    /**
     * HARD below the required version, SOFT below the newest, else NONE.
     */
    private static UpdateMode updateMode(String current, String required, String newest)
    {
        // The required-version check comes first, so when both comparisons are positive the result
        // is HARD.
        if (StringUtils.compareVersions(current, required) > 0) {
            return UpdateMode.HARD;
        }
        if (StringUtils.compareVersions(current, newest) > 0) {
            return UpdateMode.SOFT;
        }
        return UpdateMode.NONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // upgrade does network and file work, so it runs off the main thread and goes back through
        // runOnUiThread for UI steps.
        new Thread(this::upgrade).start();
    }

    private void upgrade()
    {
        AppEnv env = AppEnv.getInstance();
        UpgradeContext upgradeContext = env.upgradeContext;
        // The registration is undone after both the success path and the catch block, before the
        // web view is shown.
        EventBus.getDefault().register(upgradeContext);
        try {
            new CacheInitializer(this).call();
            new CacheCleaner(this).call();

            upgradeContext.startUpgrade();
            String host = null;
            // The empty info has every string blank and assetEnabled false, so without a host the
            // asset mode is NONE and the empty hashtable leads to AssetBundleExtractor.
            VersionInfo info = VersionInfo.empty();
            ArrayList<String> domains = env.getDomains();
            // With no network or no stored domains, host stays null.
            if (isNetworkAvailable() && !domains.isEmpty()) {
                host = new FirstSuccessTask(domains.toArray(new String[0])).call();
                if (host != null) {
                    info = new TimedInfoFetcher(host, TIMEOUT).call();
                }
            }
            upgradeContext.setHost(host);

            // 沒有可用的 host 時, 使用已下載的 APK
            UpdateMode appMode = host == null ? UpdateMode.AUTO
                    : updateMode(env.getVersion(), info.appRequiredVersion, info.appNewestVersion);
            upgradeContext.startApDownload();
            // Without fetched info the locator gets empty version and download strings; a non-null
            // file is installed on the UI thread while the asset phase continues here.
            File apk = new AppUpdateLocator(this, info.appNewestVersion, info.appNewestDownload, appMode).call();
            if (apk != null) {
                upgradeContext.startInstall();
                runOnUiThread(() -> installApk(apk));
            }

            // Asset versions are compared against env.getChannel(), not the app version.
            UpdateMode assetMode = host == null || !info.assetEnabled ? UpdateMode.NONE
                    : updateMode(env.getChannel(), info.assetRequiredVersion, info.assetNewestVersion);
            upgradeContext.startAbDownload();
            File rootDir;
            // A non-empty hashtable is fetched as JSON and drives ManifestAssetExtractor;
            // otherwise the asset bundle extractor runs.
            if (!info.assetNewestHashtable.isEmpty()) {
                JSONObject manifest = new TimedJsonFetcher(info.assetNewestHashtable, TIMEOUT).call();
                rootDir = new ManifestAssetExtractor(this, info.assetNewestVersion, info.assetNewestDownload, manifest, assetMode).call();
            } else {
                rootDir = new AssetBundleExtractor(this, info.assetNewestVersion, info.assetNewestDownload, assetMode).call();
            }
            // The root directory is set before finishUpgrade reports completion.
            env.setRootDir(rootDir);
            upgradeContext.finishUpgrade();
        } catch (Exception e) {
            AppLog.error("MainActivity", "Upgrade failed: " + e);
            upgradeContext.failUpgrade();
            // The fallback passes the channel as version, no download and NONE, and a failure here
            // is only logged.
            try {
                env.setRootDir(new AssetBundleExtractor(this, env.getChannel(), "", UpdateMode.NONE).call());
            } catch (Exception err) {
                AppLog.error("MainActivity", "Bundled assets failed: " + err);
            }
        }
        EventBus.getDefault().unregister(upgradeContext);
        // The web view opens whatever the outcome, even when the fallback also failed and no root
        // directory was set.
        runOnUiThread(this::showWebView);
    }

    private void showWebView()
    {
        // MutableContextWrapper allows the web view's base context to be replaced after this
        // activity finishes.
        AppWebView webView = new AppWebView(new MutableContextWrapper(this));
        webView.loadUrl(AppEnv.getInstance().buildEntryUrl(true));
        Intent intent = new Intent(this, WebViewActivity.class);
        // The web view travels to WebViewActivity as a CallbackRegistry key in the "pool-key"
        // extra.
        intent.putExtra("pool-key", CallbackRegistry.getInstance().register(webView));
        startActivity(intent);
        finish();
    }
}
