package app.data;

import android.webkit.WebView;

public class WebViewUrl {

    public final WebView webView;
    public final String url;

    public WebViewUrl(WebView mWebView, String alink) {
        this.webView = mWebView;
        this.url = alink;
    }
}
