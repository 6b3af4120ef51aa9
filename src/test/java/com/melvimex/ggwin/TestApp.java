package com.melvimex.ggwin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import app.update.AppEnv;

import com.dachiyidun.kra.R;
import com.melvimex.ggwin.app.MainActivity;
import com.melvimex.ggwin.app.WebViewActivity;
import com.melvimex.ggwin.net.AppWebView;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static singletons from one test to the next: each test gets ACRA and an AppEnv
 * on its own application, set up again by MainApplication, and an empty EventBus.
 */
public final class TestApp {

    public static AppEnv reset() throws Exception {
        // Nulls the private singletons by reflection, so onCreate builds new ones for this test.
        Field instance = AppEnv.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Field acra = ACRA.class.getDeclaredField("mApplication");
        acra.setAccessible(true);
        acra.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
        return AppEnv.getInstance();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // Checked before each idle, so a condition that never holds fails after 30 s instead
            // of hanging.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Posts from the upgrade thread, such as runOnUiThread calls, only run when the main
            // looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Starts the launcher as Android does, waits until it hands over, and starts the
     * WebViewActivity it asked for. Other intents the launcher started are left in {@code started}.
     */
    public static WebViewActivity launch(java.util.List<Intent> started) throws InterruptedException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // isFinishing turns true when showWebView calls finish at the end of the upgrade.
        await(launcher::isFinishing);
        // the newest first: the WebViewActivity it hands over to
        Intent web = shadowOf(launcher).getNextStartedActivity();
        Intent intent;
        while ((intent = shadowOf(launcher).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        // Built from the launcher's intent, so the pool-key extra reaches WebViewActivity.
        return Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
    }

    /** The executors' worker threads ("pool-N-thread-M") alive now. */
    public static Set<Thread> poolThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches the default names that Executors gives its threads; other threads are
            // ignored.
            if (thread.getName().startsWith("pool-")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** The executors started since {@code before} were shut down: their threads end. */
    public static void assertPoolThreadsEnd(Set<Thread> before) throws InterruptedException {
        for (Thread thread : poolThreads()) {
            if (!before.contains(thread)) {
                // Waits up to 5 s for each new thread before asserting that it ended.
                thread.join(5000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }

    public static AppWebView webView(WebViewActivity activity) {
        FrameLayout container = activity.findViewById(R.id.webViewContainer);
        // The web view must be the container's first child; any other view fails the cast.
        return (AppWebView) container.getChildAt(0);
    }
}
