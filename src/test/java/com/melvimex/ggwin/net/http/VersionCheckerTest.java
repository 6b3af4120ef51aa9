/*
 * Tests that VersionChecker picks its GraphQL path, request fields and response schema from the
 * shared AppEnv, using a MockWebServer that replays one canned JSON body per request. Each test
 * resets the environment, changes a few env fields, enqueues a response, runs checkVersion and
 * then checks both the recorded request and the parsed VersionInfo.
 */
package com.melvimex.ggwin.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.update.AppEnv;
import app.update.Platform;

import com.melvimex.ggwin.TestApp;
import com.melvimex.ggwin.net.model.VersionInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    /**
     * JUnit 4 creates a new test instance for each test method, so every test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private AppEnv env;

    @Before
    public void setUp() throws Exception {
        // Resetting first keeps env changes from one test out of the next.
        env = TestApp.reset();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url() {
        return server.url("/").toString().replaceAll("/$", "");
    }

    @Test
    public void pc2cReadsTheCamelCaseSchemaAtGraphql() throws Exception {
        env.platform = Platform.PC2C;
        server.enqueue(new MockResponse().setBody("{\"data\":{\"config\":{\"appConfig\":{\"android\":{"
                + "\"appNewestVersion\":\"2.1.0\",\"appRequiredVersion\":\"2.0.0\",\"appNewestDownload\":\"a\","
                + "\"assetNewestVersion\":\"1.3.0\",\"assetRequiredVersion\":\"1.2.0\",\"assetNewestDownload\":\"b\","
                + "\"assetNewestHashtable\":\"h\",\"assetEnabled\":true}}}}}"));
        VersionInfo info = new VersionChecker(url()).checkVersion();
        assertEquals("/graphql", server.takeRequest().getPath());
        assertEquals("2.1.0", info.appNewestVersion);
        assertEquals("1.2.0", info.assetRequiredVersion);
        assertEquals("h", info.assetNewestHashtable);
        assertTrue(info.assetEnabled);
    }

    @Test
    public void winCandidatesStandInForTheNewestVersions() throws Exception {
        // Only asset candidates are set locally, so the server's app candidate "3.0.0" with an
        // empty download must not replace appNewestVersion "2.1.0".
        env.candidateEnabled = true;
        env.candidates.assetCandidateVersion = "1.9.0";
        env.candidates.assetCandidateDownload = "https://cdn.example/candidate.zip";
        server.enqueue(new MockResponse().setBody("{\"data\":{\"Config\":{\"app_setting\":{\"android_v2\":{"
                + "\"app_newest_version\":\"2.1.0\",\"app_require_version\":\"2.0.0\",\"app_newest_download\":\"a\","
                + "\"app_candidate_version\":\"3.0.0\",\"app_candidate_download\":\"\","
                + "\"asset_newest_version\":\"1.3.0\",\"asset_require_version\":\"1.2.0\",\"asset_newest_download\":\"b\","
                + "\"asset_newest_hashtable\":\"\",\"asset_enabled\":false}}}}}"));
        VersionInfo info = new VersionChecker(url()).checkVersion();
        RecordedRequest request = server.takeRequest();
        assertEquals("/APIV2/GraphQL", request.getPath());
        // With candidates enabled, the query itself asks the server for the candidate fields.
        assertTrue(request.getBody().readUtf8().contains("app_candidate_version"));
        assertEquals("2.1.0", info.appNewestVersion);
        // The env candidate "1.9.0" overrides the server's asset_newest_version "1.3.0".
        assertEquals("1.9.0", info.assetNewestVersion);
        assertEquals("https://cdn.example/candidate.zip", info.assetNewestDownload);
        assertFalse(info.assetEnabled);

        // A response with an empty data object still parses, giving an empty string rather than
        // failing.
        server.enqueue(new MockResponse().setBody("{\"data\":{}}"));
        assertEquals("", new VersionChecker(url()).checkVersion().appNewestVersion);
    }
}
