/*
 * Picks an APK to install from the download directory according to the update mode, or returns
 * null when nothing qualifies. NONE returns at once. AUTO scans every file named app-<digits and
 * dots>.apk and keeps the one that wins the version comparison. Every other mode needs an exact
 * match with the target version, and only HARD falls back to downloading that file.
 */
package app.task;

import android.content.Context;

import app.update.AppEnv;
import app.update.AppLog;
import app.update.StringUtils;
import app.update.UpdateMode;

import java.io.File;

public class AppUpdateLocator extends FileDownloader{

    private String targetVersion;
    private final String downloadDir;
    private final UpdateMode updateType;

    public AppUpdateLocator(Context context, String targetVersion, String downloadDir, UpdateMode updateType) {
        this.targetVersion = targetVersion;
        this.downloadDir = downloadDir;
        this.updateType = updateType;
    }

    @Override
    public File call() throws Exception {
        if(updateType == UpdateMode.NONE) {
            //不檢查任何APK 更新,直接回傳 null
            AppLog.info("UpdateApp", "App up to date");
            return null;
        }

        File targetFile = null;
        File downloadDir = AppEnv.getInstance().getDownloadDir();
        AppLog.info("UpdateApp", "Checking downloaded APKs");
        String minUpdateVersion = AppEnv.getInstance().getVersion();

        // The local downloadDir from AppEnv is the directory that gets scanned; the field of the
        // same name is only passed to downloadFile.
        for (File file : downloadDir.listFiles()) {
            String fileName = file.getName();
            if (fileName.matches("^app-\\d+(\\.\\d+)*\\.apk$")) {
                // Strips the four-character prefix and suffix, so app-1.2.3.apk gives 1.2.3.
                String fileVer = fileName.substring(4, fileName.length() - 4);
                if(updateType == UpdateMode.AUTO) {
                    // 可更新至更高版本
                    if(StringUtils.compareVersions(minUpdateVersion, fileVer) > 0) {
                        minUpdateVersion = fileVer;
                        targetFile = file;
                    }
                } else {
                    //硬性比對版本
                    if(targetVersion.equals(fileVer)) {
                        targetFile = file;
                        break;
                    }
                }
            }
        }

        if(targetFile == null && updateType == UpdateMode.HARD) {
            String targetFileName = "app-" + targetVersion + ".apk";
            targetFile = downloadFile(this.downloadDir, targetFileName);
        }

        return targetFile;
    }



}
