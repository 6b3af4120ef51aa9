package com.melvimex.ggwin;

import static org.robolectric.Shadows.shadowOf;

import app.update.AppEnv;

import com.melvimex.ggwin.app.WebViewActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): Robolectric plays Android, which creates MainApplication and
 * starts the launcher. -Ddomains='["http://127.0.0.1:8080"]' stores a domains list the way the
 * app reads it (with allowHttp) so the start goes online.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppEnv env = TestApp.reset();
        // Without the property, no domains list is stored, and http domains stay filtered.
        String domains = System.getProperty("domains");
        if (domains != null) {
            // Set before storing, so the local http domain is not filtered out.
            env.allowHttp = true;
            env.putValue("GGWeb", "domains", domains);
        }
        // Other intents the launcher started are collected but not checked here.
        WebViewActivity activity = TestApp.launch(new ArrayList<>());
        System.out.println("Showing: " + activity.getClass().getSimpleName());
        System.out.println("URL: " + shadowOf(TestApp.webView(activity)).getLastLoadedUrl());
        System.out.println("Assets: " + env.getRootDir());
    }
}
