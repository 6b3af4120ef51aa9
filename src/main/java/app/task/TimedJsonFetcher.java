/*
 * Fetches a JSON file manifest through FileManifestFetcher with a millisecond timeout, running the
 * request on its own single-thread executor created for each call.
 */
package app.task;

import com.melvimex.ggwin.net.http.FileManifestFetcher;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class TimedJsonFetcher implements Callable<JSONObject> {

    private final String url;
    private final long timeout;

    public TimedJsonFetcher(String url, long timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    @Override
    public JSONObject call() throws InterruptedException, ExecutionException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<JSONObject> future = executor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return new FileManifestFetcher(url).fetchFileManifest();
            }
        });

        try {
            // A timeout returns null rather than throwing. Exceptions from the fetcher itself
            // reach the caller wrapped in an ExecutionException.
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        } finally {
            // The executor is shut down on every path, which interrupts a request that is still
            // running after the timeout.
            executor.shutdownNow();
        }
    }
}
