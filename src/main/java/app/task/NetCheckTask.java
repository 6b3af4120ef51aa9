/*
 * Runs one LogClient push built from the given url, path, name and token, returning pushLog's
 * boolean result, so the push can be submitted to an executor.
 */
package app.task;

import com.melvimex.ggwin.net.http.LogClient;

import java.util.concurrent.Callable;

public class NetCheckTask implements Callable<Boolean> {

    private final String url;
    private final String path;
    private final String name;
    private final String token;

    public NetCheckTask(String url, String path, String name, String token) {
        this.url = url;
        this.path = path;
        this.name = name;
        this.token = token;
    }

    @Override
    public Boolean call() {
        return new LogClient(url, path, name, token).pushLog();
    }
}
