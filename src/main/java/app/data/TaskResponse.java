/*
 * Holds one AppWebView reference, set at construction and read through getWebView.
 */
package app.data;

import com.melvimex.ggwin.net.AppWebView;

public class TaskResponse {

    private AppWebView webView;

    public TaskResponse(AppWebView webView) {
        this.webView = webView;
    }

    public AppWebView getWebView() {
        return webView;
    }
}
