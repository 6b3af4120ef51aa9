/*
 * Deletes stale entries from the download and assets cache directories by comparing version
 * strings in file names with the app version and asset channel held in AppEnv. Each directory gets
 * one pass. Leftover .tmp entries are removed. Versioned apk, zip and asset_ entries are removed
 * when StringUtils.compareVersions of the current value against the name's version is negative.
 * Names matching none of the patterns are left alone, and call returns true after both passes.
 */
package app.task;

import android.content.Context;

import app.update.AppEnv;
import app.update.AppLog;
import app.update.FileUtils;
import app.update.StringUtils;

import java.io.File;
import java.util.concurrent.Callable;

public class CacheCleaner implements Callable<Boolean> {
    public CacheCleaner(Context context) {
    }

    @Override
    public Boolean call() {

        String versionOfApp = AppEnv.getInstance().getVersion();
        // The channel stored in AppEnv, for example by CacheInitializer's setChannel, serves as
        // the asset version for both the zip and asset_ checks.
        String versionOfAsset = AppEnv.getInstance().getChannel();

        File folderObj;
        String domain = "ClearCacheDir";

        // 將 cache/download 底下的檔案處理掉
        folderObj = AppEnv.getInstance().getDownloadDir();

        if (folderObj.exists() && folderObj.isDirectory()) {
            for (File file : folderObj.listFiles()) {

                AppLog.verbose(domain, "check file: " + file.getName());

                String fileName = file.getName();
                String start, end;

                // Temporary names are lowercase letters or digits plus .tmp, such as a1b2.tmp, the
                // form FileDownloader's temp files take when their random part fits; they are
                // deleted outright.
                if (fileName.matches("^[a-z0-9]+\\.tmp$")) {
                    AppLog.info(domain, "remove tmp file: " + file.getAbsolutePath());
                    file.delete();

                } else if (fileName.matches("^app-\\d+(\\.\\d+)*\\.apk$")) {

                    // Strip the fixed prefix and suffix to get the version: app-2.10.3.apk yields
                    // 2.10.3.
                    start = "app-";
                    end = ".apk";

                    String version = fileName.substring(
                            start.length(),
                            fileName.length() - end.length()
                    );

                    int ret = StringUtils.compareVersions(versionOfApp, version);

                    // A negative result deletes the file; zero or positive keeps it.
                    if (ret < 0) {
                        AppLog.info(domain, "remove overdue file: " + file.getAbsolutePath());
                        FileUtils.deleteRecursively(file);

                    } else {
                    }

                } else if (fileName.matches("^asset-\\d+(\\.\\d+)*\\.zip$")) {

                    start = "asset-";
                    end = ".zip";

                    // Same extraction for bundles: asset-1.4.zip yields 1.4, compared against the
                    // channel rather than the app version.
                    String channel = fileName.substring(
                            start.length(),
                            fileName.length() - end.length());

                    int ret = StringUtils.compareVersions(versionOfAsset, channel);

                    if (ret < 0) {
                        AppLog.info(domain, "remove overdue file: " + file.getAbsolutePath());
                        FileUtils.deleteRecursively(file);

                    } else {
                    }

                } else {
                    // don't do anything
                }
            }
        }

        // 將 cache/assets 底下的檔案處理掉
        folderObj = AppEnv.getInstance().getAssetsDir();

        // tmp files
        if (folderObj.exists() && folderObj.isDirectory()) {

            for (File file : folderObj.listFiles()) {

                AppLog.verbose(domain, "check file: " + file.getName());

                String fileName = file.getName();
                String start;

                // Here tmp entries go through FileUtils.deleteRecursively, as asset_ directories
                // do.
                if (fileName.matches("^[a-z0-9]+\\.tmp$")) {
                    FileUtils.deleteRecursively(file);

                } else if (fileName.matches("^asset_\\d+(\\.\\d+)*$") && file.isDirectory()) {

                    start = "asset_";
                    // Only directories reach this branch; asset_1.4 yields channel 1.4, and the
                    // directory survives unless the comparison with the current channel is
                    // negative.
                    String channel = fileName.substring(start.length());

                    if (StringUtils.compareVersions(versionOfAsset, channel) < 0) {
                    } else {
                        // 目前這個版本還沒過時，無須刪除
                        continue;
                    }

                    FileUtils.deleteRecursively(file);
                }
            }
        }

        // Returns true no matter how many entries were removed or whether the delete calls
        // succeeded.
        return true;
    }
}
