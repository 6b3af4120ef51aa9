/*
 * Returns a ready asset directory named asset_<bundle> under the assets dir, building it when
 * needed. Each pass of one loop checks that directory and then does one of these: returns it,
 * deletes it and repeats, extracts the zip packed in the APK, falls back to the channel bundle, or
 * downloads and unzips a bundle from baseUrl. Every branch that changes the disk ends in another
 * pass, so the same check decides the result. In NONE mode the requested name is replaced by the
 * channel before the loop starts.
 */
package app.task;

import android.content.Context;
import android.content.res.AssetManager;

import app.update.AppEnv;
import app.update.AppLog;
import app.update.FileUtils;
import app.update.UpdateMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class AssetBundleExtractor extends FileDownloader{

    private Context context;
    private AssetManager assets;
    private final String baseUrl;
    private String bundleName;
    private final UpdateMode updateType;

    public AssetBundleExtractor(Context context, String bundleName, String baseUrl, UpdateMode updateType) {
        this.context = context;
        this.bundleName = bundleName;
        this.baseUrl = baseUrl;
        this.updateType = updateType;
        this.assets = context.getAssets();
    }

    @Override
    public File call() throws Exception {
        File targetFile = null;
        File assetsDir = AppEnv.getInstance().getAssetsDir();

        if(updateType == UpdateMode.NONE) {
            //不檢查,直接使用目前 channel 的 assets
            bundleName = AppEnv.getInstance().getChannel();
        }

        int retryCount = 0;
        while (true) {
            // 1. 當前使用的Assets目錄
            AppLog.info("ExtractAssetBundle", "Checking Asset Cache: " + bundleName);
            // Only the bundle that matches the build tag has a reference checksum, taken from the
            // APK's asset_bundle.zip. For any other name it stays null, and an existing directory
            // is accepted as it is.
            String assetChecksum = null; //以打包時塞入的 zip 檔案計算

            if(bundleName.equals(AppEnv.getInstance().getTag())) {
                InputStream zipInput = context.getAssets().open("asset_bundle.zip");
                assetChecksum = FileUtils.computeChecksum(zipInput);
            }

            File extractCacheDir = new File(assetsDir, "asset_" + bundleName);

            // 2. 比對當前是否可以使用
            if (extractCacheDir.exists() && extractCacheDir.isDirectory()) {
                AppLog.info("ExtractAssetBundle", "Asset Bundle Ready: " + extractCacheDir.getAbsolutePath());
                // 2-1. checksum is not in APK
                if (assetChecksum == null) {
                    return extractCacheDir;
                }
                // 2-2. checksum verifying
                File checksumFile = new File(extractCacheDir, "checksum");
                boolean checksumEquals = false;
                if (checksumFile.exists() && checksumFile.isFile()) {
                    String savedChecksum = FileUtils.readText(new FileInputStream(checksumFile));
                    AppLog.info("ExtractAssetBundle", "verifying checksum");
                    checksumEquals = assetChecksum.equals(savedChecksum);
                }
                if (checksumEquals) {
                    return extractCacheDir;
                }
                // 2-3. checksum verify fail
                AppLog.warn("ExtractAssetBundle", "checksum \u885d\u7a81\uff0c\u91cd\u65b0\u89e3\u58d3\u7e2e");
                // Deleting the stale directory lets the next pass fall through to re-extraction. A
                // failed delete throws, because the next pass would otherwise find the same
                // directory and hit the same mismatch again.
                boolean removeSuccess = FileUtils.deleteRecursively(extractCacheDir);
                if (!removeSuccess) {
                    AppLog.warn("ExtractAssetBundle", "\u522a\u9664\u5931\u6557");
                    throw new Exception("Cannot remove asset dir: " + extractCacheDir.getAbsolutePath());
                }
                continue;
            }

            // 3. 解壓縮 APK 內建的 Asset Bundle
            if (bundleName.equals(AppEnv.getInstance().getTag())) {
                try (InputStream bundleZipStream = assets.open("asset_bundle.zip")) {
                    // unzip receives only the directory name, and the result is then looked up
                    // under AppEnv's assets dir. The checksum file written there is what step 2-2
                    // compares on the next pass.
                    String extractDirName = "asset_" + AppEnv.getInstance().getTag();
                    FileUtils.unzip(
                            new ZipInputStream(bundleZipStream),
                            extractDirName
                    );
                    // update checksum
                    File extractDir = new File(AppEnv.getInstance().getAssetsDir(), extractDirName);
                    if(extractDir.exists() && extractDir.isDirectory()) {
                        File checksumFile = new File(extractDir, "checksum");
                        FileUtils.writeString(checksumFile, assetChecksum);
                        FileUtils.processExtractedDir(extractDir, null);
                    }
                }
                AppLog.warn("ExtractAssetBundle", "\u5b8c\u6210 Asset Bundle (Origin) \u89e3\u58d3\u7e2e");
                continue;
            }

            // SOFT 或 NONE 模式下, 只能使用當前系統上的 Asset Bundle
            if (updateType == UpdateMode.SOFT || updateType == UpdateMode.NONE) {
                // The fallback to the channel bundle happens once. Arriving here already on the
                // channel name means that bundle is missing too and cannot be extracted from the
                // APK, so the method throws.
                if(bundleName.equals(AppEnv.getInstance().getChannel())) {
                    throw new Exception("Load asset failed");
                }
                AppLog.warn("ExtractAssetBundle", "\u6aa2\u67e5\u5931\u6557\uff0c\u66ff\u63db\u70ba\u76ee\u524d\u7cfb\u7d71\u4e0a\u7684 Asset Bundle");
                bundleName = AppEnv.getInstance().getChannel();
                // 再次以上方邏輯檢查
                continue;
            }

            // The post-increment lets downloads run with retryCount at 0, 1 and 2. The fourth
            // arrival here sees 3 and throws, so at most three downloads are tried.
            if (retryCount++ >= 3) {
                throw new Exception("Cannot find asset (dir or zip)");
            }

            // 4. download newest asset bundle
            String fileName = "asset-"+bundleName+".zip";

            // downloadFile receives baseUrl and a name such as asset-blue.zip for a bundle named
            // blue.
            targetFile = downloadFile(baseUrl, fileName);

            if (null == targetFile) {
                throw new Exception("Cannot download newest asset bundle");
            }

            // 5. unzip
            try (InputStream targetInput = new FileInputStream(targetFile)) {
                FileUtils.unzip(
                        new ZipInputStream(targetInput),
                        "asset_" + bundleName);
            }

            // Downloaded bundles get no checksum file and need none: a non-tag bundle has a null
            // reference checksum, so its directory is accepted on the next pass.
            AppLog.debug("ExtractAssetBundle", "Asset bundle unpacked, remove zip pack file: " + targetFile.delete());
        }
    }
}
