/*
 * Builds the asset directory asset_<bundle> from content-addressed zip files listed in a manifest,
 * and keeps a local cache of those zips in the hash dir. The manifest's files object maps entries
 * to hashes. Each pass of the loop returns the directory if it exists. Otherwise, outside SOFT and
 * NONE, it syncs the hash dir to the manifest, downloads what is missing, and then asks
 * FileUtils.extractManifest to build the directory. SOFT and NONE never download; they fall back
 * once to the channel's bundle instead. Download progress is reported through AppEnv's
 * upgradeContext.
 */
package app.task;

import android.content.Context;

import app.update.AppEnv;
import app.update.AppLog;
import app.update.FileUtils;
import app.update.UpdateMode;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class ManifestAssetExtractor extends FileDownloader {

    private String bundleName;
    private final String baseUrl;
    private final JSONObject manifest;
    private final UpdateMode updateType;

    public ManifestAssetExtractor(Context context, String bundleName, String baseUrl, JSONObject manifest, UpdateMode updateType) {
        this.bundleName = bundleName;
        this.baseUrl = baseUrl;
        this.manifest = manifest;
        this.updateType = updateType;
    }

    @Override
    public File call() throws Exception {
        File assetsDir = AppEnv.getInstance().getAssetsDir();
        File hashDir = AppEnv.getInstance().getHashDir();

        if (updateType == UpdateMode.NONE) {
            bundleName = AppEnv.getInstance().getChannel();
        }

        String path = manifest.getString("path");
        String platformName = manifest.getString("platformName");
        String envType = manifest.getString("envType");
        String gitSha = manifest.getString("gitSha");
        JSONObject files = manifest.getJSONObject("files");

        int retry = 0;
        while (true) {
            AppLog.info("ExtractManifest", "Checking Asset Cache: " + bundleName);
            File assetDir = new File(assetsDir, "asset_" + bundleName);
            if (assetDir.exists() && assetDir.isDirectory()) {
                // Assets 目錄已經準備好
                AppLog.info("ExtractManifest", "Asset Bundle Ready: " + assetDir.getAbsolutePath());
                return assetDir;
            }
            if (updateType != UpdateMode.SOFT && updateType != UpdateMode.NONE) {
                AppLog.debug("ExtractManifest", "## \u958b\u59cb\u8a08\u7b97\u6a94\u6848\u5dee\u7570");
                // downloadList holds the hashes that have no cached <hash>.zip. hashFileNames
                // holds every file name the manifest accounts for, so a hash shared by several
                // entries is listed once.
                HashSet<String> downloadList = new HashSet<>();
                HashSet<String> hashFileNames = new HashSet<>();
                for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String hash = files.getString(key);
                    hashFileNames.add(hash + ".zip");
                    File hashFile = new File(hashDir, hash + ".zip");
                    if ((!hashFile.exists() || !hashFile.isFile()) &&
                            !downloadList.contains(hash))
                        downloadList.add(hash);
                }
                int removeFiles = 0;
                AppLog.debug("ExtractManifest", "## \u958b\u59cb\u6c70\u9664\u591a\u9918\u6a94\u6848");
                // Any file in the hash dir whose name the manifest does not list is deleted, which
                // prunes the zips the current manifest does not use.
                File[] hashFiles = hashDir.listFiles();
                for (File f : hashFiles) {
                    if (!hashFileNames.contains(f.getName())) {
                        removeFiles++;
                        f.delete();
                    }
                }
                AppLog.debug("ExtractManifest", "## \u5dee\u7570\u5206\u6790\u7d50\u679c: +" + downloadList.size() + ", -" + removeFiles);
                if (!downloadList.isEmpty()) {
                    AppEnv.getInstance().upgradeContext.setFileCount(downloadList.size());
                    AppLog.debug("ExtractManifest", "## \u958b\u59cb\u4e0b\u8f09\u5dee\u7570\u6a94\u6848: " + downloadList.size());
                    for (String hash : downloadList) {
                        // With path p, platformName a, envType b, gitSha c and hash h, the URL is
                        // baseUrl followed by p/a-b-c-h.zip. The download goes to the temporary
                        // name hashfile-h.zip and is then moved into the hash dir.
                        String downloadFileUrl = baseUrl +
                                path + "/" +
                                platformName + "-" +
                                envType + "-" +
                                gitSha + "-" +
                                hash + ".zip";
                        String fileName = "hashfile-" + hash + ".zip";
                        File tempFile = downloadFile(downloadFileUrl, fileName);
                        File targetHashFile = new File(hashDir, hash + ".zip");
                        AppLog.debug("ExtractManifest", "Hashfile \u4e0b\u8f09\u5b8c\u6210 " + downloadFileUrl + " (" + tempFile.length() + ")");
                        Thread.sleep(50L);
                        // A missing temp file is skipped without counting progress, and its hash
                        // shows up again in the next pass's diff.
                        if (tempFile.exists()) {
                            if (!targetHashFile.exists()) {
                                // A failed move throws. After a move, the zip's SHA-1 must equal
                                // its hash name; a mismatching file is deleted before throwing, so
                                // a later run downloads it again.
                                if (!FileUtils.moveFile(tempFile, targetHashFile)) {
                                    AppLog.warn("ExtractManifest", "\u6a94\u6848\u642c\u79fb\u5931\u6557!!");
                                    throw new Exception("Move file failed: " + targetHashFile.getName());
                                }
                                tempFile.delete();
                                if (!FileUtils.verifySha1(targetHashFile, hash)) {
                                    AppLog.warn("ExtractManifest", "\u6a94\u6848\u6821\u9a57\u5931\u6557(sha1): " + targetHashFile.getName());
                                    targetHashFile.delete();
                                    throw new Exception("Hash-file verification failed: " + targetHashFile.getName());
                                }
                            } else {
                                AppLog.debug("ExtractManifest", "hash file already exists!! " + hash + ".zip");
                            }
                            AppEnv.getInstance().upgradeContext.incrementFilesProgress();
                        }
                    }
                    // Rerunning the loop recomputes the diff, so extraction starts only after a
                    // pass finds nothing left to download.
                    continue;
                }
                AppLog.debug("ExtractManifest", "## \u958b\u59cb\u89e3\u58d3\u7e2e\u6a94\u6848 ##");
                // retry counts the extraction attempts that did not produce the directory.
                // Attempts run with retry at 0, 1 and 2, and the pass after the third throws.
                if (retry >= 3) {
                    throw new Exception("Cannot find asset (dir or zip)");
                }
                FileUtils.extractManifest(manifest, "asset_" + bundleName);
                retry++;
                continue;
            }
            // SOFT and NONE modes land here when the directory is missing. They retry once with
            // the channel bundle and throw if that one is missing too.
            if (bundleName.equals(AppEnv.getInstance().getChannel()))
                throw new Exception("Load asset failed");
            AppLog.warn("ExtractManifest", "\u6aa2\u67e5\u5931\u6557\uff0c\u66ff\u63db\u70ba\u76ee\u524d\u7cfb\u7d71\u4e0a\u7684 Asset Bundle");
            bundleName = AppEnv.getInstance().getChannel();
        }
    }
}
