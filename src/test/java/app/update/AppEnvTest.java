/*
 * Tests AppEnv on a fresh instance for each test via TestApp.reset. Stored values are kept by area
 * and key and survive a reset. Domains come from a stored GGWeb list before device info. Base,
 * home and entry URLs are built from the root's index.html, customUrl and device or user info.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvimex.ggwin.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEnvTest {
    private AppEnv env;

    @Before
    public void setUp() throws Exception {
        env = TestApp.reset();
    }

    @Test
    public void valuesPersistUnderAreaAndKey() throws Exception {
        env.putValue("a", "k", "v");
        env.putValue("a", "j", "w");
        env.putValue("b", "k", "x");
        // reset replaces the AppEnv instance, so reading the values afterwards shows they were
        // stored outside that instance.
        env = TestApp.reset();
        assertEquals("v", env.getValue("a", "k", null));
        String[] keys = env.getKeys("a");
        Arrays.sort(keys);
        assertArrayEquals(new String[]{"j", "k"}, keys);

        env.removeValue("a", "k");
        assertNull(env.getValue("a", "k", null));
        // Clearing area "a" leaves area "b" untouched, so b/k still reads "x".
        env.clearValues("a");
        assertEquals(0, env.getKeys("a").length);
        assertEquals("x", env.getValue("b", "k", null));
    }

    @Test
    public void domainsComeFromTheStoredListElseFromDeviceInfo() {
        env.setDeviceInfo("{\"domains\":[\"https://d.example/\",\"http://plain.example\"],\"userInfo\":{\"device_id\":\"dev-1\"}}");
        // The trailing slash is trimmed and the http domain is dropped while allowHttp is false;
        // device_id is read from userInfo.
        assertEquals(Arrays.asList("https://d.example"), env.getDomains());
        assertEquals("dev-1", env.getDeviceId());

        env.putValue("GGWeb", "domains", "[\"https://s.example/\",\"http://h.example\",\"https://s.example\"]");
        assertEquals(Arrays.asList("https://s.example"), env.getDomains());
        env.allowHttp = true;
        // With allowHttp set, http entries are kept in list order.
        assertEquals(Arrays.asList("https://s.example", "http://h.example"), env.getDomains());

        env.setDeviceInfo("not json");
        // Device info that cannot be parsed gives an empty device id.
        assertEquals("", env.getDeviceId());
    }

    @Test
    public void buildsTheAppUrls() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        FileUtils.writeString(new File(root, "index.html"), "<html>\n<head>\n<base href=\"/app/\">\n</head>\n"
                + "<body><script>window.myInfo = {\"a\": 1}\n</script></body></html>");
        env.setRootDir(root);

        assertEquals("https://app-buildin", env.getBaseUrl());
        assertEquals("https://app-buildin/home", env.getHomeUrl());
        assertEquals("{\"a\": 1}", env.readWindowInfo());
        // The path "/app/" comes from the base href in index.html, followed by force=device and
        // env=prod.
        assertEquals("https://app-buildin/app/?force=device&env=prod", env.buildEntryUrl(false));

        env.setDeviceInfo("{\"userInfo\":{\"device_id\":\"d1\"}}");
        assertEquals("https://app-buildin/app/?force=device&env=prod&device_id=d1", env.buildEntryUrl(true));
        env.putValue("GGWeb", "userInfo", "{\"uid\":\"7\"}");
        // When a stored userInfo uid is present, it replaces device_id in the entry URL.
        assertEquals("https://app-buildin/app/?force=device&env=prod&uid=7", env.buildEntryUrl(true));

        env.customUrl = "http://custom.example/x";
        assertEquals("http://custom.example/x", env.getBaseUrl());
        // customUrl replaces both the base URL and the base-href path.
        assertEquals("http://custom.example/x?force=device&env=prod", env.buildEntryUrl(false));

        FileUtils.writeString(new File(root, "index.html"), "<html></html>");
        // Without a window.myInfo script, readWindowInfo returns the string "undefined".
        assertEquals("undefined", env.readWindowInfo());
    }
}
