/*
 * Runs a PurchaseOrderUploader upload for the URL on a new single-thread executor and returns its
 * Boolean result, or false if the upload does not finish within the timeout.
 */
package app.task;

import com.melvimex.ggwin.net.http.PurchaseOrderUploader;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimedConnectionCheck implements Callable<Boolean> {

    private final String url;
    private final long timeout;

    public TimedConnectionCheck(String url, long timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    private Boolean checkConnection() {
        return new PurchaseOrderUploader(url).upload();
    }

    @Override
    public Boolean call() throws InterruptedException, ExecutionException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executor.submit(() -> checkConnection());
        try {
            // The timeout is read as seconds here, unlike the millisecond fetchers. A failure
            // inside upload surfaces as an ExecutionException.
            return future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return false;
        } finally {
            // Shuts the executor down on every path, interrupting an upload that is still running.
            executor.shutdownNow();
        }
    }
}
