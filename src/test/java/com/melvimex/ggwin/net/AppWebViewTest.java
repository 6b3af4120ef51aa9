/*
 * Checks the AppWebView inside a launched WebViewActivity by calling its WebViewClient and
 * WebChromeClient directly with hand-built requests: serving bundle files, answering CORS
 * preflights, routing links, pop-up windows, the double-back exit, page downloads and the file
 * chooser. setUp resets the env, launches the activity and takes both clients from the view's
 * shadow, so each test begins from one launched page. The AppConfig flag, the default SSL socket
 * factory and the WebView factory field that tests change are put back in finally blocks.
 */
package com.melvimex.ggwin.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.data.FileDownloadedEvent;
import app.update.AppConfig;
import app.update.AppEnv;
import app.update.FileUtils;

import com.dachiyidun.kra.R;
import com.melvimex.ggwin.TestApp;
import com.melvimex.ggwin.app.WebViewActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the web view does, in a WebViewActivity that the launcher started. */
@RunWith(RobolectricTestRunner.class)
public class AppWebViewTest {
    private AppEnv env;
    private WebViewActivity web;
    private AppWebView view;
    /**
     * Taken once in setUp; get() and open() pass it requests as if the page had made them.
     */
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        env = TestApp.reset();
        web = TestApp.launch(new ArrayList<>());
        view = TestApp.webView(web);
        client = shadowOf(view).getWebViewClient();
        chrome = shadowOf(view).getWebChromeClient();
    }

    /**
     * Always main-frame, never a redirect, always with a gesture; only the method, URL and headers
     * vary.
     */
    private static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Null means the request goes on to the network; a response means the app served or refused
     * it.
     */
    private WebResourceResponse get(String url) {
        return client.shouldInterceptRequest(view, request("GET", url, new HashMap<>()));
    }

    /**
     * True means the app handled the URL itself; false leaves the web view to load it.
     */
    private boolean open(String url) {
        return client.shouldOverrideUrlLoading(view, request("GET", url, new HashMap<>()));
    }

    @Test
    public void servesTheBundleToThePage() throws Exception {
        new File(env.getRootDir(), "css").mkdirs();
        FileUtils.writeString(new File(env.getRootDir(), "css/main.css"), "body{}");

        WebResourceResponse css = get("https://app-buildin/css/main.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals("body{}", FileUtils.readText(css.getData()));
        // A route path under the bundle host is answered with the index page as text/html, so page
        // routes such as /user/profile reach the app.
        WebResourceResponse page = get("https://app-buildin/user/profile");
        assertEquals("text/html", page.getMimeType());
        assertTrue(FileUtils.readText(page.getData()).contains("window.myInfo"));
        // A file path that does not exist gets 404 instead of the index page.
        assertEquals(404, get("https://app-buildin/missing.png").getStatusCode());
        // a path that leaves the bundle is not served
        FileUtils.writeString(new File(env.getAssetsDir(), "other.txt"), "x");
        // %2F is an encoded slash, so the decoded path ../other.txt reaches one level above the
        // root, to the file just written in getAssetsDir(); it still gets 404.
        assertEquals(404, get("https://app-buildin/..%2Fother.txt").getStatusCode());
        // Requests to other hosts are not intercepted.
        assertNull(get("https://api.example/graphql"));
    }

    @Test
    public void answersCorsPreflightUnlessTheFlagIsOff() throws Exception {
        // The answer echoes the requested header back in access-control-allow-headers.
        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "https://app-buildin");
        headers.put("Access-Control-Request-Headers", "authorization");
        WebResourceRequest options = request("OPTIONS", "https://api.example/graphql", headers);

        WebResourceResponse preflight = client.shouldInterceptRequest(view, options);
        assertEquals(204, preflight.getStatusCode());
        assertEquals("https://app-buildin", preflight.getResponseHeaders().get("access-control-allow-origin"));
        assertEquals("authorization", preflight.getResponseHeaders().get("access-control-allow-headers"));
        // another site's pages get the server's own answer
        headers.put("Origin", "https://other.example");
        assertNull(client.shouldInterceptRequest(view, options));
        // The origin is set back so that only the flag differs in the next check.
        headers.put("Origin", "https://app-buildin");

        // The flag lives in the singleton's private config JSON under flags.webview; reflection
        // edits that live object so the client sees the change, and since the singleton outlives
        // this test the finally puts true back.
        Field field = AppConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        JSONObject flags = ((JSONObject) field.get(AppConfig.getInstance())).getJSONObject("flags").getJSONObject("webview");
        flags.put("hook-cors", false);
        try {
            assertNull(client.shouldInterceptRequest(view, options));
        } finally {
            flags.put("hook-cors", true);
        }
    }

    @Test
    public void routesLinks() {
        // An app-scheme link is started as an activity whose data is that same URL.
        assertTrue(open("alipays://platformapi/startapp?appId=1"));
        assertEquals("alipays://platformapi/startapp?appId=1", shadowOf(web).getNextStartedActivity().getDataString());

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, so the
        // same link now brings up a dialog with the install_alipay message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(open("alipays://platformapi/startapp?appId=1"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(web.getString(R.string.install_alipay), shadowOf(dialog).getMessage());
        // Switched off before the click so the page opened by the positive button can start;
        // idle() runs the work posted to the main looper.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://d.alipay.com", shadowOf(web).getNextStartedActivity().getDataString());

        assertTrue(open("weixin://dl/scan"));
        // The second scheme is sent to a market details page rather than started itself.
        assertEquals("market://details?id=com.tencent.mm", shadowOf(web).getNextStartedActivity().getDataString());

        // An apk link is handled (true) yet starts no activity here.
        assertTrue(open("https://cdn.example/app-2.0.0.apk"));
        assertNull(shadowOf(web).getNextStartedActivity());

        // A link on the bundle host is reloaded as buildEntryUrl(false); any other https page is
        // left to the web view.
        assertTrue(open("https://app-buildin/user/login"));
        assertEquals(env.buildEntryUrl(false), shadowOf(view).getLastLoadedUrl());
        assertFalse(open("https://www.example/page"));
    }

    @Test
    public void opensAndClosesPopUpWindows() {
        // onCreateWindow fills in this transport; its message is bound to a main-looper handler.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome.onCreateWindow(view, false, true, resultMsg));
        // The pop-up is a new WebViewActivity started from the parent; once built from that
        // intent, its view becomes the transport's web view.
        WebViewActivity popup = Robolectric.buildActivity(WebViewActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        AppWebView child = TestApp.webView(popup);
        assertSame(transport.getWebView(), child);

        // Closing the child window finishes only the pop-up activity.
        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        assertTrue(popup.isFinishing());
        assertFalse(web.isFinishing());
    }

    @Test
    public void leavesOnASecondBackWithinTwoAndAHalfSeconds() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(web.getString(R.string.ready_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());

        // 2.6 s is past the 2.5 s window, so this press counts as a first press again: a second
        // toast and no finish.
        Thread.sleep(2600);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(web.isFinishing());

        // Pressed right away, inside the window, so the activity finishes.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
    }

    /**
     * Records the path of each FileDownloadedEvent; EventBus's default mode calls onEvent on the
     * thread that posts the event.
     */
    public static class Downloads {
        final List<String> paths = new ArrayList<>();

        @Subscribe
        public void onEvent(FileDownloadedEvent event) {
            paths.add(event.path);
        }
    }

    @Test
    public void downloadsAFileForThePage() throws Exception {
        // Made for the name localhost and trusted through the JVM's default HttpsURLConnection
        // socket factory, so the download's HTTPS connection reaches this server.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Queued responses are served in order: 404 for the first download, then the report body.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("report"));
        // Saved so the finally can restore it for later tests.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // The saved file is expected in the public Downloads directory, which is created
        // beforehand.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        Downloads downloads = new Downloads();
        EventBus.getDefault().register(downloads);
        try {
            // a failed download posts no event
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // A failure posts no event to wait for, so the test waits for the AsyncTask pool's
            // completed count to pass its earlier value, then idles the main looper so a posted
            // event would have arrived.
            long done = tasks.getCompletedTaskCount();
            // The host is swapped for localhost so it matches the certificate's name.
            String missing = server.url("/files/missing").newBuilder().host("localhost").build().toString();
            shadowOf(view).getDownloadListener().onDownloadStart(missing, "ua", "", "text/plain", 6);
            TestApp.await(() -> tasks.getCompletedTaskCount() > done);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(downloads.paths.isEmpty());

            String url = server.url("/files/report").newBuilder().host("localhost").build().toString();
            // The filename in the Content-Disposition header names the saved file.
            shadowOf(view).getDownloadListener().onDownloadStart(url, "ua", "attachment; filename=\"report.txt\"", "text/plain", 6);
            TestApp.await(() -> !downloads.paths.isEmpty());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            server.shutdown();
        }
        File file = new File(dir, "report.txt");
        // The event carries the absolute path of the saved file.
        assertEquals(file.getAbsolutePath(), downloads.paths.get(0));
        assertEquals("report", FileUtils.readText(new java.io.FileInputStream(file)));
    }

    /**
     * Stand-in for the device's WebView engine, which Robolectric does not have: FileChooserParams
     * .parseResult asks it for the picked file's Uri.
     */
    private static Field installWebViewEngine() throws Exception {
        // Builds two proxies through reflection: the provider answers every call with the Statics
        // proxy, which treats each call as parseResult(resultCode, data).
        ClassLoader loader = WebView.class.getClassLoader();
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider", true, loader);
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics", true, loader);
        Object parser = Proxy.newProxyInstance(loader, new Class<?>[]{statics}, (proxy, method, args) -> {
            Intent data = (Intent) args[1];
            // The picked Uri is returned only for RESULT_OK with an intent that carries one; a
            // cancel or an empty result gives null.
            boolean picked = (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null;
            return picked ? new Uri[]{data.getData()} : null;
        });
        Object engine = Proxy.newProxyInstance(loader, new Class<?>[]{provider}, (proxy, method, args) -> parser);
        // The engine goes into WebViewFactory's static sProviderInstance; the field is returned so
        // the caller can clear it.
        Field instance = Class.forName("android.webkit.WebViewFactory", true, loader).getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, engine);
        return instance;
    }

    @Test
    public void handsThePickedFileToThePage() throws Exception {
        Field engine = installWebViewEngine();
        try {
            pickFiles();
        } finally {
            // Clearing the static field keeps this engine out of later tests.
            engine.set(null, null);
        }
    }

    private void pickFiles() {
        // Single-file open of any type; createIntent gives the GET_CONTENT picker that the
        // activity is expected to start.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        List<Uri[]> results = new ArrayList<>();
        // Each callback result is appended, so two chooser runs give two entries.
        ValueCallback<Uri[]> callback = results::add;

        assertTrue(chrome.onShowFileChooser(view, callback, params));
        Intent picker = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The activity result is routed to the chrome client, which hands the parsed Uri array to
        // the callback.
        shadowOf(web).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, results.get(0));

        // A cancelled second chooser still calls the callback, with null.
        chrome.onShowFileChooser(view, callback, params);
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }
}
