package app.update;

/**
 * The object the web view exposes to the page as "WebViewJavascriptBridge".
 */
public class JsBridge {
    private static final JsBridge instance = new JsBridge();

    /**
     * Private, so the object from getInstance is the only instance.
     */
    private JsBridge() {
    }

    public static JsBridge getInstance() {
        return instance;
    }
}
