/*
 * Drives the app's start-up and asset-update tasks under Robolectric against a MockWebServer whose
 * dispatcher answers from the files and versions fields, so each test fills those before going
 * online and launching. A launch through TestApp yields a WebViewActivity; the URL it loaded and
 * the AppEnv root directory show which asset bundle was chosen, and afterStart reads the upgrade
 * state for the session opened before the launch. Other tests call the tasks directly:
 * shipped-bundle extraction, manifest-built bundles checked by SHA-1, domain probing and cache
 * cleanup. Tests that start pool threads hand a snapshot taken before the work to
 * TestApp.assertPoolThreadsEnd afterwards.
 */
package com.melvimex.ggwin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.config.BuildConfig;
import app.config.BuildType;
import app.task.AssetBundleExtractor;
import app.task.CacheCleaner;
import app.task.CacheInitializer;
import app.task.FirstSuccessTask;
import app.task.ManifestAssetExtractor;
import app.task.TimedJsonFetcher;
import app.update.AppEnv;
import app.update.FileUtils;
import app.update.UpdateMode;

import com.melvimex.ggwin.TestApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit builds a new instance for each test, so the server, files and versions never carry
     * over from one test to the next.
     */
    private final MockWebServer server = new MockWebServer();
    /** GET path -> body; POSTs to /APIV2/GraphQL answer Ping, then {@link #versions}. */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * While null, a GraphQL POST that is not a Ping falls through to the files map and gets a 404.
     */
    private JSONObject versions;
    /**
     * Returned by TestApp.reset(); tests change its fields and stored values to steer the start.
     */
    private AppEnv env;
    private Context context;

    @Before
    public void setUp() throws Exception {
        env = TestApp.reset();
        context = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The Ping and the versions query share one path, and only the body tells them
                // apart.
                String body = request.getBody().readUtf8();
                if (request.getPath().equals("/APIV2/GraphQL") && body.contains("Ping")) {
                    return new MockResponse().setBody("{\"data\":{\"Ping\":\"PONG\"}}");
                }
                // Checked after the Ping branch, so a Ping is still answered PONG while versions
                // is set.
                if (request.getPath().equals("/APIV2/GraphQL") && versions != null) {
                    return new MockResponse().setBody("{\"data\":{\"Config\":{\"app_setting\":{\"android_v2\":" + versions + "}}}}");
                }
                byte[] file = files.get(request.getPath());
                // Any path missing from files gets a 404, which is how a test makes a download
                // fail.
                return file == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(file));
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Allows plain http, which this server speaks, and stores the server root as the only entry of
     * the GGWeb domains list.
     */
    private void online() {
        env.allowHttp = true;
        env.putValue("GGWeb", "domains", "[\"" + url("/") + "\"]");
    }

    /**
     * Newest and required versions are set equal for both app and bundle. Example:
     * versions("2.0.0", "1.1.0", u) asks for app 2.0.0 from /app-2.0.0.apk and bundle 1.1.0 from
     * u, with an empty hashtable.
     */
    private JSONObject versions(String app, String asset, String assetDownload) throws Exception {
        return new JSONObject().put("app_newest_version", app).put("app_require_version", app)
                .put("app_newest_download", url("/app-" + app + ".apk"))
                .put("asset_newest_version", asset).put("asset_require_version", asset)
                .put("asset_newest_download", assetDownload).put("asset_newest_hashtable", "")
                .put("asset_enabled", true);
    }

    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream in try-with-resources writes the central directory before
        // the bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * %02x keeps leading zeros, so every byte gives two lower-case digits: 32 characters for MD5,
     * 40 for SHA-1.
     */
    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private String read(File file) throws IOException {
        return FileUtils.readText(new java.io.FileInputStream(file));
    }

    /** The session the page opens before the start, read again once the start is over. */
    private JSONObject afterStart(List<Intent> started, WebViewActivity[] web) throws Exception {
        int session = new JSONObject(env.upgradeContext.getStateJson(0)).getInt("session");
        // The activity is handed back through the one-element array because the return value is
        // already the state.
        web[0] = TestApp.launch(started);
        return new JSONObject(env.upgradeContext.getStateJson(session));
    }

    @Test
    public void startsOfflineOnTheBundledAssets() throws Exception {
        // No online() call here, so no domains are stored and no versions are served; the start is
        // expected to extract the shipped bundle as asset_1.0.0.
        WebViewActivity web = TestApp.launch(new ArrayList<>());
        assertEquals(new File(env.getAssetsDir(), "asset_1.0.0"), env.getRootDir());
        assertTrue(read(new File(env.getRootDir(), "index.html")).contains("window.myInfo"));
        assertEquals(env.buildEntryUrl(true), shadowOf(TestApp.webView(web)).getLastLoadedUrl());
        assertEquals("https://app-buildin/?force=device&env=prod", env.buildEntryUrl(true));
    }

    @Test
    public void updatesTheApkAndTheBundleAtStart() throws Exception {
        // The index page's base href is /v2/, and the expected loaded URL gains that path, so the
        // entry URL follows the bundle's base tag.
        byte[] bundle = zip("index.html", "<html><head><base href=\"/v2/\"></head></html>");
        // The file name ends with the zip's MD5, as web-0123abcd-<32 hex digits>.zip; the next
        // test shows that a mismatched MD5 fails the upgrade.
        String bundleUrl = url("/web-0123abcd-" + hex("MD5", bundle) + ".zip");
        // files is keyed by path alone, so the full URL is cut down to its encoded path.
        files.put(server.url(bundleUrl).encodedPath(), bundle);
        files.put("/app-2.0.0.apk", "apk".getBytes(StandardCharsets.UTF_8));
        versions = versions("2.0.0", "1.1.0", bundleUrl);
        online();

        Set<Thread> threads = TestApp.poolThreads();
        List<Intent> started = new ArrayList<>();
        WebViewActivity[] web = new WebViewActivity[1];
        JSONObject state = afterStart(started, web);

        TestApp.assertPoolThreadsEnd(threads);
        assertEquals("synced", state.getString("state"));
        // The stored host is the server root with its trailing slash removed.
        assertEquals(url("/").replaceAll("/$", ""), state.getString("host"));
        // Progress counts the zip's own bytes, not the size of the extracted files.
        assertEquals(bundle.length, state.getJSONObject("progress").getLong("totalBytesWritten"));
        assertEquals(new File(env.getAssetsDir(), "asset_1.1.0"), env.getRootDir());
        assertEquals("https://app-buildin/v2/?force=device&env=prod", shadowOf(TestApp.webView(web[0])).getLastLoadedUrl());
        // The app update shows up as the first started intent: an install action on a content URI
        // for the downloaded apk, whose content matches what the server served.
        Intent install = started.get(0);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.dachiyidun.kra.fileProvider/download/app-2.0.0.apk", install.getData().toString());
        assertEquals("apk", read(new File(env.getDownloadDir(), "app-2.0.0.apk")));
    }

    @Test
    public void aFailedDownloadFailsTheUpgradeAndKeepsTheBundledAssets() throws Exception {
        byte[] bundle = zip("index.html", "new");
        // the md5 in the URL is not the file's
        String bundleUrl = url("/web-0123abcd-" + hex("MD5", "other".getBytes()) + ".zip");
        files.put(server.url(bundleUrl).encodedPath(), bundle);
        // The app version stays at 1.0.0 and only the bundle moves to 1.1.0, so no install intent
        // is expected.
        versions = versions("1.0.0", "1.1.0", bundleUrl);
        online();

        List<Intent> started = new ArrayList<>();
        WebViewActivity[] web = new WebViewActivity[1];
        JSONObject state = afterStart(started, web);

        // The failed download leaves state failed, starts nothing, keeps asset_1.0.0 as root and
        // leaves no asset_1.1.0 directory behind.
        assertEquals("failed", state.getString("state"));
        assertTrue(started.isEmpty());
        assertEquals(new File(env.getAssetsDir(), "asset_1.0.0"), env.getRootDir());
        assertFalse(new File(env.getAssetsDir(), "asset_1.1.0").exists());
        assertEquals(env.buildEntryUrl(true), shadowOf(TestApp.webView(web[0])).getLastLoadedUrl());
    }

    @Test
    public void aChangedShippedZipIsExtractedAgain() throws Exception {
        new CacheInitializer(context).call();
        File dir = new File(env.getAssetsDir(), "asset_1.0.0");
        dir.mkdirs();
        FileUtils.writeString(new File(dir, "index.html"), "old");
        // A checksum that does not match the shipped zip makes the extractor write the directory
        // again.
        FileUtils.writeString(new File(dir, "checksum"), "0000");

        // The extractor returns the existing asset_1.0.0 directory, now holding the shipped index
        // page and the checksum of asset_bundle.zip.
        assertEquals(dir, new AssetBundleExtractor(context, "1.0.0", "", UpdateMode.NONE).call());
        assertTrue(read(new File(dir, "index.html")).contains("window.myInfo"));
        assertEquals(FileUtils.computeChecksum(context.getAssets().open("asset_bundle.zip")), read(new File(dir, "checksum")));
    }

    @Test
    public void theManifestBuildsABundleFromSha1CheckedHashZips() throws Exception {
        new CacheInitializer(context).call();
        // The entry name inside each hash zip does not matter; the manifest maps a target path to
        // the SHA-1 of the zip bytes, and the file comes out holding the zip's content.
        byte[] index = zip("x", "index");
        byte[] script = zip("x", "script");
        // path, platformName, envType and gitSha make up the download name, as
        // m/web-prod-abc-<sha1>.zip.
        JSONObject manifest = new JSONObject().put("path", "m").put("platformName", "web")
                .put("envType", "prod").put("gitSha", "abc")
                .put("files", new JSONObject().put("index.html", hex("SHA-1", index))
                        .put("js/app.js", hex("SHA-1", script)).put("js/copy.js", hex("SHA-1", script)));
        files.put("/manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        files.put("/m/web-prod-abc-" + hex("SHA-1", index) + ".zip", index);
        files.put("/m/web-prod-abc-" + hex("SHA-1", script) + ".zip", script);

        Set<Thread> threads = TestApp.poolThreads();
        JSONObject fetched = new TimedJsonFetcher(url("/manifest.json"), 5000).call();
        TestApp.assertPoolThreadsEnd(threads);
        File dir = new ManifestAssetExtractor(context, "2.0.0", url("/"), fetched, UpdateMode.HARD).call();

        assertEquals(new File(env.getAssetsDir(), "asset_2.0.0"), dir);
        assertEquals("index", read(new File(dir, "index.html")));
        assertEquals("script", read(new File(dir, "js/copy.js")));
        // Three requests: the manifest plus two hash zips, so the shared script hash is downloaded
        // only once.
        assertEquals(3, server.getRequestCount());

        // a hash zip whose sha1 is not its name is refused
        manifest.put("files", new JSONObject().put("index.html", hex("SHA-1", script)));
        // The script hash's name now serves the index bytes, and the cached copy in getHashDir()
        // is deleted, so the extractor has to download the wrong bytes instead of reusing the file
        // it already checked.
        files.put("/m/web-prod-abc-" + hex("SHA-1", script) + ".zip", index);
        new File(env.getHashDir(), hex("SHA-1", script) + ".zip").delete();
        try {
            new ManifestAssetExtractor(context, "3.0.0", url("/"), manifest, UpdateMode.HARD).call();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Hash-file verification failed"));
        }
        assertFalse(new File(env.getAssetsDir(), "asset_3.0.0").exists());
    }

    @Test
    public void firstSuccessTaskPicksTheDomainThatAnswers() throws Exception {
        // This server answers its one queued request with 500 and so gives a domain that fails.
        MockWebServer silent = new MockWebServer();
        silent.enqueue(new MockResponse().setResponseCode(500));
        silent.start();
        String answering = url("/").replaceAll("/$", "");
        String failing = silent.url("/").toString().replaceAll("/$", "");
        // The failing domain is listed first, yet the answering one is returned; with only the
        // failing one the result is null.
        assertEquals(answering, new FirstSuccessTask(new String[]{failing, answering}).call());
        assertNull(new FirstSuccessTask(new String[]{failing}).call());
        silent.shutdown();

        // The first request on this server came from the first probe above, and default builds
        // probe with a POST.
        assertEquals("POST", server.takeRequest().getMethod());
        // RWD builds only ask for the root page
        BuildConfig.buildType = BuildType.RWD;
        try {
            // The root path now has a body; without it this GET would get a 404.
            files.put("/", "ok".getBytes(StandardCharsets.UTF_8));
            assertEquals(answering, new FirstSuccessTask(new String[]{answering}).call());
            assertEquals("GET", server.takeRequest().getMethod());
        } finally {
            BuildConfig.buildType = null;
        }
    }

    @Test
    public void cacheCleanerRemovesStaleBundlesAndTmpFiles() throws Exception {
        new CacheInitializer(context).call();
        // Builds one older bundle directory with a nested file, the current asset_1.0.0, and a
        // .tmp file in both the download and the assets directory.
        File stale = new File(env.getAssetsDir(), "asset_0.9.0");
        new File(stale, "js").mkdirs();
        FileUtils.writeString(new File(stale, "js/app.js"), "x");
        File current = new File(env.getAssetsDir(), "asset_1.0.0");
        current.mkdirs();
        File tmp = new File(env.getDownloadDir(), "abc123.tmp");
        FileUtils.writeString(tmp, "x");
        File assetTmp = new File(env.getAssetsDir(), "def456.tmp");
        FileUtils.writeString(assetTmp, "x");

        // The cleaner reports true, removes asset_0.9.0 with its subdirectory and both .tmp files,
        // and keeps asset_1.0.0.
        assertTrue(new CacheCleaner(context).call());
        assertFalse(stale.exists());
        assertTrue(current.isDirectory());
        assertFalse(tmp.exists());
        assertFalse(assetTmp.exists());
    }
}
