/*
 * Bundles a WebView file chooser callback with its chooser parameters so both travel as one
 * object.
 */
package app.data;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FileChooserRequest {

    public final ValueCallback<Uri[]> filePathCallback;
    public final WebChromeClient.FileChooserParams fileChooserParams;

    /**
     * The webView argument is accepted but not stored; only the callback and parameters are kept.
     */
    public FileChooserRequest(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        this.fileChooserParams = fileChooserParams;
    }
}
