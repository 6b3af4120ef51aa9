/*
 * Sets up a WebView that runs the app's web pages. It serves files from a local asset bundle for
 * requests to the app-buildin host and answers CORS preflight requests for the app's own origin.
 * Navigation, new windows, file choosing and downloads go out as EventBus events for other code to
 * handle. shouldInterceptRequest tries the bundle first, then the preflight reply, then the
 * default network handling. Child windows are new instances of this class wrapped in a
 * MutableContextWrapper, so their base context can later be swapped through updateBaseContext. A
 * close listener, when set, is told when the page closes its window.
 */
package com.melvimex.ggwin.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.data.AlipayLaunchEvent;
import app.data.TaskResponse;
import app.data.WebViewUrl;
import app.data.EmptyEvent;
import app.data.FileChooserRequest;
import app.data.ExternalSchemeEvent;
import app.data.DownloadEvent;
import app.update.JsBridge;
import app.update.AppConfig;
import app.update.AppEnv;
import app.update.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AppWebView extends WebView {

    /**
     * Fallback table from extension to type, used only when the platform MimeTypeMap has no type
     * for an extension; keys are lowercase extensions without the dot.
     */
    private final Map<String, String> mimeTypes = new HashMap<String, String>() {{
        put("html", "text/html");
        put("css", "text/css");
        put("jpg", "image/jpeg");
        put("png", "image/png");
        put("js", "text/javascript");
        put("svg", "image/svg+xml");
        put("woff2", "font/woff2");
        put("map", "text/html");
        put("json", "application/json");
    }};

    /**
     * Null until setCloseListener is called; while it is null, onCloseWindow skips the callback.
     */
    private OnWindowCloseListener closeListener = null;
    /**
     * Set only when the constructor receives a MutableContextWrapper; otherwise it stays null and
     * updateBaseContext returns false.
     */
    private MutableContextWrapper contextWrapper;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public AppWebView(final Context context) {
        super(context);

        if (context instanceof MutableContextWrapper) {
            contextWrapper = (MutableContextWrapper) context;
        }

        WebView.setWebContentsDebuggingEnabled(true);
        setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final WebSettings webSettings = getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setTextZoom(100);

        final String ua = webSettings.getUserAgentString();
        // Appends the environment's suffix to the platform default, separated by one space, so the
        // default agent text is kept in front.
        webSettings.setUserAgentString(ua + " " + AppEnv.getInstance().getUserAgent());

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                AppLog.info("GGWebview", "onPageFinished: " + url);
                // Each finished page publishes the view and its URL; onPageStarted publishes an
                // event with no payload.
                EventBus.getDefault().post(new WebViewUrl(view, url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                EventBus.getDefault().post(new EmptyEvent());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops the load on any certificate error; no branch lets
                // it proceed.
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String path = request.getUrl().getPath();
                String host = request.getUrl().getHost();
                // requests to the app-buildin host are served from the local asset bundle
                while (host != null && host.equals("app-buildin")) {
                    if (path == null) {
                        path = "";
                    }
                    String file = path;
                    // Only the last path segment is tested for a dot, and pos 0 (a path like "/")
                    // keeps the whole path. Example: "/app/home" gives "/home", which has no dot,
                    // so index.html is served; "/app/static/main.js" gives "/main.js", so the path
                    // is kept.
                    int pos = path.lastIndexOf("/");
                    if (pos > 0) {
                        file = path.substring(pos);
                    }
                    if (file.isEmpty() || !file.contains(".")) {
                        AppLog.warn("GGWebview", "Ext-less file, return index: " + file);
                        path = "index.html";
                    }
                    // Removes the four characters "/app" and keeps the slash:
                    // "/app/static/main.js" becomes "/static/main.js".
                    if (path.startsWith("/app/")) {
                        path = path.substring(4);
                    }
                    switch (path) {
                        case "":
                        case "/":
                        case "/home":
                        case "/user/login":
                        case "/login":
                            path = "index.html";
                            break;
                    }
                    // Strips every leading slash so the name is relative to the bundle root:
                    // "/static/main.js" becomes "static/main.js".
                    file = path.replaceAll("^/*", "");
                    String ext = MimeTypeMap.getFileExtensionFromUrl(file);
                    String mimeType = null;
                    // Type lookup goes from the platform table to the local one, then to
                    // application/octet-stream. An extension missing from the platform table but
                    // present locally, such as "woff2", still gets its local type.
                    if (ext != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        if (mimeType == null && mimeTypes.containsKey(ext)) {
                            mimeType = mimeTypes.get(ext);
                        }
                    }
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    WebResourceResponse response = loadBundledAsset(file, mimeType);
                    if (response != null) {
                        return response;
                    }
                    break;
                }
                // Reached for every other host. Non-OPTIONS requests and unapproved origins yield
                // null and fall through to the default handling.
                WebResourceResponse resp = handleCorsPreflight(request);
                if (resp != null) {
                    return resp;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                AppLog.warn("GGWebview", "shouldOverrideUrlLoading: " + request.getUrl().toString());
                Uri uri = request.getUrl();
                String url = uri.toString();
                // Returning true keeps the WebView from loading the URL itself. The prefix test
                // runs before the scheme test, so these URLs are posted as AlipayLaunchEvent and
                // not as external scheme events.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    EventBus.getDefault().post(new AlipayLaunchEvent(uri));
                    return true;
                }
                String scheme = uri.getScheme();
                if (scheme != null) {
                    // Any scheme other than http, https and ggwin goes to listeners as an
                    // ExternalSchemeEvent; a URL with no scheme skips this test.
                    if (!(scheme.equals("http") || scheme.equals("https") || scheme.equals("ggwin"))) {
                        EventBus.getDefault().post(new ExternalSchemeEvent(uri));
                        return true;
                    }
                }
                // The test is on the whole URL text, so a query string or fragment after ".apk"
                // means it does not match.
                if (url.endsWith(".apk")) {
                    // apk links are not loaded
                    return true;
                }
                // Login and home routes on the built-in host become a fresh load of the entry URL
                // from AppEnv. Other built-in paths return false, load normally and so pass
                // through shouldInterceptRequest.
                if (uri.getHost() != null && uri.getHost().equals("app-buildin")) {
                    String path = uri.getPath();
                    if (path == null) {
                        path = "";
                    }
                    switch (path) {
                        case "/login":
                        case "/home":
                        case "/user/login":
                            view.loadUrl(AppEnv.getInstance().buildEntryUrl(false));
                            return true;
                    }
                }
                return false;
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Levels map to the matching AppLog level, with LOG and TIP both logged as info.
                // Returning true marks the message as handled.
                String s = "[JS] " + consoleMessage.message();
                switch (consoleMessage.messageLevel()) {
                    case WARNING:
                        AppLog.warn("ConsoleMessage", s);
                        break;
                    case ERROR:
                        AppLog.error("ConsoleMessage", s);
                        break;
                    case DEBUG:
                        AppLog.debug("ConsoleMessage", s);
                        break;
                    case LOG:
                    case TIP:
                        AppLog.info("ConsoleMessage", s);
                        break;
                }
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The child gets its own MutableContextWrapper around the constructor's context so
                // its base context can be changed later. The TaskResponse post lets a listener
                // attach the view before the transport hands it to the page that opened the
                // window.
                MutableContextWrapper wrapper = new MutableContextWrapper(context);
                final AppWebView childView = new AppWebView(wrapper);
                EventBus.getDefault().post(new TaskResponse(childView));
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childView);
                // sendToTarget completes the window request; returning true tells the WebView that
                // a window was created.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                Log.e("GGWebview", "onCloseWindow: ");
                super.onCloseWindow(window);
                // The listener fires after the default handling, and only when one has been set.
                if (closeListener != null) {
                    closeListener.onWindowClosed();
                }
            }

            // The three dialog callbacks defer to the default implementation.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means this code owns filePathCallback. The receiver of
                // FileChooserRequest must invoke it, with null on cancel, or the page cannot open
                // another chooser.
                EventBus.getDefault().post(new FileChooserRequest(webView, filePathCallback, fileChooserParams));
                return true;
            }
        });

        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Nothing is downloaded here: the listener only builds a target path in the public
            // Downloads directory from the guessed file name and posts it with the URL.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String filePath = dir.getAbsolutePath() + File.separator + fileName;
            EventBus.getDefault().post(new DownloadEvent(url, filePath));
        });

        // Pages reach the JsBridge singleton under the global name WebViewJavascriptBridge, and
        // every instance, child windows included, is given the same object.
        addJavascriptInterface(JsBridge.getInstance(), "WebViewJavascriptBridge");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per view, so each new instance sets this again.
        cookieManager.setAcceptThirdPartyCookies(this, true);

    }

    /**
     * Called from onCloseWindow when the page asks to close its window.
     */
    public interface OnWindowCloseListener {
        void onWindowClosed();
    }

    public void setCloseListener(OnWindowCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Returns a 204 reply to an OPTIONS preflight, or null to let the request through; the
     * hook-cors flag, true when unset, turns the hook off.
     */
    protected WebResourceResponse handleCorsPreflight(WebResourceRequest request) {
        if (!"OPTIONS".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        if (!AppConfig.getInstance().getBoolean("flags/webview/hook-cors", true)) {
            AppLog.info("GGWebview", "skip hooking cors requests");
            return null;
        }
        AppLog.warn("GGWebview", "CORS Policy Required for: " + request.getUrl());
        String allowHeaders = "*";
        String allowOrigin = "*";
        // Header names are matched without regard to case; when a header is absent its default of
        // "*" stays.
        for (String key : request.getRequestHeaders().keySet()) {
            if (key.equalsIgnoreCase("Access-Control-Request-Headers")) {
                allowHeaders = request.getRequestHeaders().get(key);
            } else if (key.equalsIgnoreCase("Origin")) {
                allowOrigin = request.getRequestHeaders().get(key);
            }
        }
        // only the app's own pages are approved; other origins get the server's own answer
        Uri base = Uri.parse(AppEnv.getInstance().getBaseUrl());
        if (!allowOrigin.equals(base.getScheme() + "://" + base.getAuthority())) {
            return null;
        }
        // Max-Age 86400 lets the approval be cached for one day (86400 seconds). Credentials are
        // allowed, and the allow-origin sent is always the matched origin, since browsers reject
        // "*" together with credentials.
        Map<String, String> corsHeaders = new HashMap<String, String>() {{
            put("access-control-allow-methods", "GET, POST, PUT, DELETE, OPTIONS");
            put("Access-Control-Max-Age", "86400");
            put("Access-Control-Allow-Credentials", "true");
        }};
        corsHeaders.put("access-control-allow-headers", allowHeaders);
        corsHeaders.put("access-control-allow-origin", allowOrigin);
        // The reply has no body and no type, only status 204, the reason phrase and the header
        // map.
        return new WebResourceResponse(null, null, 204, "access-control-allow", corsHeaders, null);
    }

    /**
     * Never returns null: a missing file, an I/O failure or a null root directory all yield a 404
     * response, so the request is answered locally and is not passed on to the network.
     */
    protected WebResourceResponse loadBundledAsset(String relpath, String mimeType) {
        File assetBundleCacheDir = AppEnv.getInstance().getRootDir();
        if (assetBundleCacheDir != null) {
            File file = new File(assetBundleCacheDir, relpath);
            try {
                // only files inside the bundle are served
                if (!file.getCanonicalPath().startsWith(assetBundleCacheDir.getCanonicalPath() + File.separator)) {
                    throw new FileNotFoundException(relpath);
                }
                InputStream inputStream = new FileInputStream(file);
                // The open stream is handed to the WebView to read, and UTF-8 is declared as the
                // encoding for every type.
                WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8", inputStream);
                AppLog.warn("GGWebview", "Asset Preloaded: " + file.getName());
                return response;
            } catch (IOException e) {
                // not found in cache
            }
        } else {
            AppLog.warn("GGWebview", "assetBundleCacheDir = null");
        }
        return new WebResourceResponse(null, null, 404, "Not Found", null, null);
    }

    /**
     * Swaps the base context of the wrapper this view was built with. It returns false, leaving
     * the context unchanged, when the view was not created with a MutableContextWrapper.
     */
    public boolean updateBaseContext(Context context) {
        if (contextWrapper != null) {
            contextWrapper.setBaseContext(context);
            return true;
        }
        return false;
    }

}
