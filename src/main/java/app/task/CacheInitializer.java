/*
 * Prepares the local cache layout and chooses the asset channel the app uses. It first reads the
 * tag bundled in the APK asset asset_bundle.ver into AppEnv. It then makes sure the download,
 * assets and hash directories exist, throwing if one cannot be created. Next it deletes
 * lowercase-alphanumeric .tmp files in the download and assets directories. Finally it scans the
 * asset_<version> directories and stores the chosen channel through setChannel; CacheCleaner reads
 * that value with getChannel.
 */
package app.task;

import android.content.Context;

import app.update.AppEnv;
import app.update.AppLog;
import app.update.FileUtils;
import app.update.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * 對本地的 FileSystem 進行初始化
 */
public class CacheInitializer implements Callable<Boolean> {

    /**
     * Used only to open the APK's bundled assets.
     */
    private Context context;

    public CacheInitializer(Context context) {
        this.context = context;
    }

    @Override
    public Boolean call() throws Exception {

        String channel;

        // 取得目前這個 apk 中所攜帶的 friendly tag
        String pkgTagName = "asset_bundle.ver";
        // AssetManager.open throws IOException when the asset is missing, which aborts call before
        // any directory is touched.
        InputStream pkgTagInputStream = this.context.getAssets().open(pkgTagName);
        // Trimming drops surrounding whitespace such as a trailing newline, so the tag compares
        // like the channels taken from directory names.
        String pkgTag = FileUtils.readText(pkgTagInputStream).trim();
        AppEnv.getInstance().setTag(pkgTag);


        String domain = "AppDataInitialize";

        /**
         * 檢查 cache/download
         */
        File downloadDir = AppEnv.getInstance().getDownloadDir();

        if (downloadDir.exists() && downloadDir.isDirectory()) {
        } else {
            // mkdir creates only the last path element, so the parent directory must already
            // exist; it also fails when a plain file holds this name, a case the
            // exists/isDirectory check passes on to here.
            if (!downloadDir.mkdir()) {
                throw new Exception("Cannot create folder: cache/download");
            }
        }

        /**
         * 檢查 cache/assets
         */
        File assetsDir = AppEnv.getInstance().getAssetsDir();

        if (assetsDir.exists() && assetsDir.isDirectory()) {

        } else {
            if (!assetsDir.mkdir()) {
                throw new Exception("Cannot create folder: cache/assets");
            }
        }

        /**
         * 檢查 cache/hash
         */
        File hashDir = AppEnv.getInstance().getHashDir();

        if (hashDir.exists() && hashDir.isDirectory()) {

        } else {
            if (!hashDir.mkdir()) {
                throw new Exception("Cannot create folder: cache/assets");
            }
        }

        /**
         * 將 cache/download 底下的 tmp 全部刪除
         */
        File[] fileLists;

        fileLists = downloadDir.listFiles();

        for (File file : fileLists) {

            String fileName = file.getName();

            String regstr = "^[a-z0-9]+\\.tmp$";

            if (fileName.matches(regstr)) {
                // A failed delete is only logged; initialization continues.
                if (file.delete()) {

                } else {
                    AppLog.debug(domain, "cannot remove tmp file: " + file.getAbsolutePath());
                }

            }
        }


        /**
         * 將 assets 目錄底下的 tmp 刪除
         * 同時判斷哪一個 channel 的資料，能夠被 app 使用
         */
        fileLists = assetsDir.listFiles();

        // Starts from the tag shipped in the APK, so the tag stays selected when no asset_
        // directory wins a comparison.
        String selectChannel = pkgTag;
        for (File file : fileLists) {

            String fileName = file.getName();

            if (fileName.matches("^[a-z0-9]+\\.tmp$")) {
                if (file.delete()) {

                } else {
                    AppLog.debug(domain, "cannot remove tmp file: " + file.getAbsolutePath());
                }

            } else if (fileName.matches("^asset_\\d+(\\.\\d+)*$") && file.isDirectory()) {

                // Six is the length of asset_, so asset_1.4.2 gives channel 1.4.2.
                int startI = 6; //len("asset_")

                channel = fileName.substring(startI);

                // 找到較新的 channel 時才採用
                if (StringUtils.compareVersions(selectChannel, channel) > 0) {
                    // A candidate replaces the selection only when compareVersions(selection,
                    // candidate) is positive; a zero result keeps the earlier pick.
                    selectChannel = channel;
                }
            }
        }

        // Stored even when it equals the bundled tag, so AppEnv holds a channel after every
        // successful call.
        AppEnv.getInstance().setChannel(selectChannel);

        return true;
    }
}
