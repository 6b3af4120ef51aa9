/*
 * Tests the app's outbound network tasks: crash reports and log lines pushed to a log host fixed
 * in the code, the connection tester, and the purchase-order upload. logServer makes the
 * MockWebServer an HTTP proxy for the whole JVM that accepts the CONNECT tunnel and then speaks
 * TLS with a certificate placed in a temporary default trust store. setUp saves the default
 * ProxySelector; tearDown restores it, clears the trust-store properties and shuts the server
 * down. Every upload test goes through upload(), which points the env at the server and waits for
 * the pick state to leave PICKING.
 */
package com.melvimex.ggwin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.task.NetCheckTask;
import app.task.TimedConnectionCheck;
import app.update.AppEnv;
import app.update.FileUtils;
import app.update.PickState;

import com.melvimex.ggwin.TestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final MockWebServer server = new MockWebServer();
    private AppEnv env;
    /**
     * Kept so tearDown can undo the selector that proxyTo installs.
     */
    private ProxySelector platformProxy;

    @Before
    public void setUp() throws Exception {
        env = TestApp.reset();
        platformProxy = ProxySelector.getDefault();
    }

    @After
    public void tearDown() throws IOException {
        ProxySelector.setDefault(platformProxy);
        // Cleared so later tests do not read this test's temporary store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        server.shutdown();
    }

    /**
     * The log server's URL is fixed in the code: the JVM's proxy settings send it to the
     * MockWebServer, which tunnels it and answers with a certificate this JVM trusts.
     */
    private void logServer(int proxyPort) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("log-push.example").build();
        // The second argument turns on tunnel mode: the server first takes a CONNECT as a proxy
        // before serving TLS.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        // Answers the CONNECT, then switches that socket to TLS, so the next queued response is
        // served through the tunnel.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which then holds only the test certificate.
        trust.load(null, null);
        trust.setCertificateEntry("log-push", certificate.certificate());
        File store = Files.createTempFile("trust", ".p12").toFile();
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        proxyTo(proxyPort);
    }

    private static void proxyTo(int proxyPort) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Test
    public void sendsCrashReports() throws Exception {
        logServer(server.getPort());
        server.enqueue(new MockResponse().setBody("ok"));
        // The silent report is handed on through a started-service intent, which the test then
        // runs by hand.
        ACRA.getErrorReporter().handleSilentException(new IllegalArgumentException("bad order id"));

        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Android starts the service only if the manifest declares it
        assertEquals(SenderService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(send, 0).serviceInfo.name);
        // handleIntent runs the send synchronously on this thread.
        Robolectric.buildIntentService(SenderService.class, send).create().handleIntent();

        // The first request is the proxy CONNECT to port 443; the second is the report POST sent
        // through the tunnel.
        assertEquals("CONNECT log-push.example:443 HTTP/1.1", server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        JSONObject body = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("kra", body.getString("projectName"));
        assertEquals("error", body.getString("level"));
        assertEquals("kra-app-android-crash", body.getString("tag"));
        // msg holds the report as a JSON string, so it is parsed a second time.
        JSONObject report = new JSONObject(body.getString("msg"));
        assertTrue(report.getString("STACK_TRACE").contains("bad order id"));
        // the user's email and the installation id are not sent
        assertFalse(report.has("USER_EMAIL") || report.has("INSTALLATION_ID"));
    }

    @Test
    public void pushesALogLine() throws Exception {
        logServer(server.getPort());
        server.enqueue(new MockResponse().setBody("ok"));
        // True once the log host has taken the line.
        assertTrue(new NetCheckTask("kra", "net-check", "info", "ping 20ms").call());
        assertEquals("CONNECT log-push.example:443 HTTP/1.1", server.takeRequest().getRequestLine());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("kra", body.getString("projectName"));
        assertEquals("net-check", body.getString("tag"));
        assertEquals("info", body.getString("level"));
        assertEquals("ping 20ms", body.getString("msg"));

        // a refused connection
        int closed;
        // Port 0 gets a free port; after closing, nothing listens there, so a proxy on that port
        // refuses connections and the task returns false.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        proxyTo(closed);
        assertFalse(new NetCheckTask("kra", "net-check", "info", "x").call());
    }

    @Test
    public void testsAConnection() throws Exception {
        // The first response answers the Ping; the 502 serves the second test.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"Ping\":\"PONG\"}}"));
        server.enqueue(new MockResponse().setResponseCode(502));
        String url = server.url("/").toString().replaceAll("/$", "");

        JSONObject result = new ConnectionTester().testConnection(url);
        // The result holds code, error and duration: 200 with a null error on success.
        assertEquals(200, result.getInt("code"));
        assertTrue(result.isNull("error"));
        assertTrue(result.getLong("duration") >= 0);
        RecordedRequest request = server.takeRequest();
        assertEquals("/APIV2/GraphQL", request.getPath());
        assertEquals("{ Ping }", new JSONObject(request.getBody().readUtf8()).getString("query"));

        assertEquals(502, new ConnectionTester().testConnection(url).getInt("code"));
        // a test still running after three seconds has no result, not the one before it
        ConnectionTester tester = new ConnectionTester();
        // The {} body is for the quick run; then a 302 after 1.6 s redirects to /slow, which
        // answers after another 1.6 s, 3.2 s in all, past the three-second limit.
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setHeadersDelay(1600, TimeUnit.MILLISECONDS).setResponseCode(302).setHeader("Location", "/slow"));
        server.enqueue(new MockResponse().setHeadersDelay(1600, TimeUnit.MILLISECONDS));
        // The {} body still gives 200, so the code is the HTTP status whatever the body says.
        assertEquals(200, tester.testConnection(url).getInt("code"));
        assertNull(tester.testConnection(url));
        server.shutdown();
        // With the server shut the connection is refused: code 0 and an error set.
        JSONObject refused = new ConnectionTester().testConnection(url);
        assertEquals(0, refused.getInt("code"));
        assertFalse(refused.isNull("error"));
    }

    /**
     * Sets a token and an order id, writes a temporary .mp4 file and starts the upload through
     * TimedConnectionCheck.
     */
    private void upload(MockResponse response) throws Exception {
        server.enqueue(response);
        Set<Thread> threads = TestApp.poolThreads();
        env.allowHttp = true;
        env.putValue("GGWeb", "domains", "[\"" + server.url("/") + "\"]");
        env.accessToken = "token-1";
        env.orderUuid = "order-1";
        File order = Files.createTempFile("order", ".mp4").toFile();
        FileUtils.writeString(order, "video-bytes");
        new TimedConnectionCheck(order.getPath(), 5).call();
        TestApp.assertPoolThreadsEnd(threads);
        // Leaving PICKING marks the end of the upload, whether it finished or failed.
        TestApp.await(() -> env.pickState != PickState.PICKING);
    }

    @Test
    public void uploadsAPurchaseOrder() throws Exception {
        // On success the request carries the bearer token, a multipart body with orderUuid, and
        // the file under the name render-video1.mp4 whatever the temporary file is called.
        upload(new MockResponse().setBody("{\"data\":{\"investor\":{\"uploadPurchaseOrderFile\":{\"success\":true}}}}"));
        assertEquals(PickState.FINISHED, env.pickState);
        TestApp.await(() -> env.ratio == 1f);
        RecordedRequest request = server.takeRequest();
        assertEquals("/graphql", request.getPath());
        assertEquals("Bearer token-1", request.getHeader("authorization"));
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("\"orderUuid\":\"order-1\""));
        assertTrue(body.contains("filename=\"render-video1.mp4\""));
        assertTrue(body.contains("video-bytes"));
    }

    @Test
    public void anUploadAnswered408IsSentWholeAgain() throws Exception {
        // The 408 is queued ahead of the success answer, so the upload is sent twice.
        server.enqueue(new MockResponse().setResponseCode(408));
        upload(new MockResponse().setBody("{\"data\":{\"investor\":{\"uploadPurchaseOrderFile\":{\"success\":true}}}}"));
        assertEquals(PickState.FINISHED, env.pickState);
        // Skips the request that got the 408.
        server.takeRequest();
        assertTrue(server.takeRequest().getBody().readUtf8().contains("video-bytes"));
    }

    @Test
    public void aGraphqlErrorFailsTheUpload() throws Exception {
        // Of two GraphQL errors, the first one's message becomes env.message.
        upload(new MockResponse().setBody("{\"errors\":[{\"message\":\"order closed\"},{\"message\":\"other\"}]}"));
        assertEquals(PickState.FAILED, env.pickState);
        assertEquals("order closed", env.message);
    }

    @Test
    public void anUnansweredUploadFailsAtTheTimeout() throws Exception {
        // NO_RESPONSE keeps the connection open with no reply, so the upload can only end at its
        // timeout, with a message that mentions time.
        upload(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        assertEquals(PickState.FAILED, env.pickState);
        assertTrue(env.message, env.message.contains("time"));
    }
}
