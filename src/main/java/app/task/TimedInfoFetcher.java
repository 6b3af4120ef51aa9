/*
 * Fetches VersionInfo from a URL through VersionChecker on a single-thread executor created for
 * each call, and bounds the wait to timeout milliseconds.
 */
package app.task;

import com.melvimex.ggwin.net.model.VersionInfo;
import com.melvimex.ggwin.net.http.VersionChecker;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimedInfoFetcher implements Callable<VersionInfo> {

    private final String url;
    private final long timeout;

    public TimedInfoFetcher(String url, long timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    private VersionInfo fetchInfo() {
        return new VersionChecker(url).checkVersion();
    }

    @Override
    public VersionInfo call() throws InterruptedException, ExecutionException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<VersionInfo> future = executor.submit(() -> fetchInfo());

        try {
            // On timeout the caller gets VersionInfo.empty() instead of an exception. Errors
            // thrown by checkVersion arrive as an ExecutionException, and an interrupt of this
            // thread arrives as an InterruptedException.
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return VersionInfo.empty();
        } finally {
            // Shuts down the per-call executor on every path, interrupting a fetch that is still
            // in progress.
            executor.shutdownNow();
        }
    }
}
