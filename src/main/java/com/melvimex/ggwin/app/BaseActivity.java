/*
 * Turns events posted on EventBus into platform intents. External URL schemes open a matching
 * installed app or its store listing, and payment deep links open directly or offer an install
 * prompt. File-chooser requests launch a picker whose result goes back to the waiting web page,
 * and download events start a FileDownloader. The @Subscribe handlers fire only while an instance
 * is registered on the bus, which WebViewActivity does in onResume and undoes in onPause.
 * filePathCallback is the state that the chooser handler and onActivityResult share.
 */
package com.melvimex.ggwin.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.data.AlipayLaunchEvent;
import app.data.DownloadEvent;
import app.data.ExternalSchemeEvent;
import app.data.FileChooserRequest;
import app.update.AppLog;

import com.dachiyidun.kra.R;
import com.melvimex.ggwin.net.http.FileDownloader;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Lets onActivityResult tell the picker's result apart from any other activity result.
     */
    private static final int FILE_CHOOSER_REQUEST = 1;

    /**
     * The page's file input waiting for the picker's result.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * 安裝支付寶
     */
    private void openAlipayDownload(DialogInterface dialog, int which)
    {
        // The signature matches DialogInterface.OnClickListener so it can be the dialog's
        // positive-button handler; dialog and which are not used.
        Uri uri = Uri.parse("https://d.alipay.com");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    protected void installApk(File file)
    {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        AppLog.info("BaseActivity", "installApkFile: " + file.getName());
        Uri fileUri; // 檔案的 Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(this, "com.dachiyidun.kra.fileProvider", file);
            installIntent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            fileUri = Uri.fromFile(file);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The APK MIME type is what routes the intent to the package installer.
        installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        startActivity(installIntent);
    }

    /**
     * Runs on the main thread because it starts activities. A null scheme is ignored, the listed
     * schemes map to fixed package names handled by launchOrDownloadApp, and any other scheme
     * reopens the event's full URL as a browsable VIEW intent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExternalSchemeEvent event)
    {
        String scheme = event.getScheme();
        if (scheme != null) {
            switch (scheme) {
                case "alipay":
                case "alipays":
                case "alipayqr":
                    launchOrDownloadApp("com.eg.android.AlipayGphone");
                    break;
                case "weixin":
                    launchOrDownloadApp("com.tencent.mm");
                    break;
                case "mqqapi":
                    launchOrDownloadApp("com.tencent.mobileqq");
                    break;
                case "upwrp":
                    launchOrDownloadApp("com.unionpay");
                    break;
                default:
                    Uri schemedUrl = Uri.parse(event.getUrl());
                    Intent externalIntent = new Intent(Intent.ACTION_VIEW, schemedUrl);
                    // CATEGORY_BROWSABLE limits the match to activities that accept links coming
                    // from a browser.
                    externalIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(externalIntent);
                    break;
            }
        }
    }

    /**
     * 網路是否可用，檢查網路狀態
     *
     * @return true if the app can access to the network, false otherwise
     */
    protected boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * 開啟或導向 PlayStore
     * @param packageName 應用程式的 Id
     */
    protected void launchOrDownloadApp(String packageName)
    {
        try {
            // Serves only as a presence check: it throws NameNotFoundException when the package is
            // not installed, which sends control to the store branch.
            getPackageManager().getPackageInfo(packageName, 0);
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException pnfe) {
            AppLog.warn("BaseActivity", "Try found package in PlayStore: " + packageName);
            Uri schemedUrl = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, schemedUrl);
            startActivity(intent);
        }
    }

    /**
     * Tries the deep link first. If starting it throws, for example because no app handles it,
     * links starting with alipays: or alipay: get a dialog that offers the install page, and any
     * other link is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AlipayLaunchEvent event)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, event.getUri());
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (Exception err) {
            String url = event.getUri().toString();
            // Trimmed before the prefix test so that leading whitespace does not hide the scheme.
            url = url.trim();
            if (url.startsWith("alipays:") || url.startsWith("alipay:")) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.install_alipay))
                        .setPositiveButton(getString(R.string.install), (dialog, which) -> openAlipayDownload(dialog, which))
                        .setNegativeButton(getString(R.string.common_cancel), null)
                        .create().show();
            } else {
                AppLog.error("BaseActivity", "谁啊? " + url);
            }
        }
    }

    /**
     * The callback is stored before the picker opens so that onActivityResult has somewhere to
     * deliver the chosen files.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FileChooserRequest request)
    {
        filePathCallback = request.filePathCallback;
        startActivityForResult(request.fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // parseResult turns the result code and intent into the Uri array, and the callback is
        // cleared afterwards so it is answered only once.
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    /**
     * BACKGROUND mode moves the download setup off the main thread when the event is posted from
     * the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(DownloadEvent event)
    {
        AppLog.info("BaseActivity", "Start to download file: " + event.getUrl());
        FileDownloader task = new FileDownloader(event.getUrl(), event.getPath());
        task.start();
    }
}
