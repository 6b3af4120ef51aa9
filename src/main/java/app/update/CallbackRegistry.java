/*
 * Maps short random keys to web views, so a web view can be handed off by key and fetched later:
 * register stores it under an unused 10-character key, and take removes it, so each key works
 * once.
 */
package app.update;

import com.melvimex.ggwin.net.AppWebView;

import java.util.HashMap;

public class CallbackRegistry {
    private final static CallbackRegistry instance = new CallbackRegistry();
    private final HashMap<String, AppWebView> callbacks;
    private CallbackRegistry() {
        this.callbacks = new HashMap<>();
    }

    public static CallbackRegistry getInstance() {
        return CallbackRegistry.instance;
    }

    /**
     * Returns null for a key that is unknown or already taken.
     */
    public AppWebView take(String key) {
        synchronized (this.callbacks) {
            if (this.callbacks.containsKey(key)) {
                return this.callbacks.remove(key);
            } else {
                return null;
            }
        }
    }

    public String register(AppWebView webView) {
        String key;
        synchronized (this.callbacks) {
            do {
                // make sure unique
                key = StringUtils.randomAlphanumeric(10);
            } while (this.callbacks.containsKey(key));
            this.callbacks.put(key, webView);
        }
        return key;
    }
}
