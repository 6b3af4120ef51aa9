/*
 * Checks whether a URL is reachable within a millisecond timeout and returns a ConnectionResult,
 * choosing the checking method from the build type. The check runs on a single-thread executor
 * created for each call, so the caller's wait can be cut short.
 */
package app.task;

import app.config.BuildConfig;
import app.config.BuildType;

import com.melvimex.ggwin.net.model.ConnectionResult;
import com.melvimex.ggwin.net.http.PingChecker;
import com.melvimex.ggwin.net.http.ReachabilityChecker;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimedVersionFetcher implements Callable<ConnectionResult> {

    private final String url;
    private final long timeout;

    public TimedVersionFetcher(String url, long timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    @Override
    public ConnectionResult call() throws InterruptedException, ExecutionException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<ConnectionResult> future = executor.submit(new Callable<ConnectionResult>() {
            @Override
            public ConnectionResult call() {
                // RWD builds use ReachabilityChecker, and every other build type uses PingChecker.
                // Both receive the same URL, and their result is returned unchanged.
                if (BuildConfig.buildType == BuildType.RWD) {
                    ReachabilityChecker checker = new ReachabilityChecker(url);
                    return checker.check();
                } else {
                    PingChecker pingChecker = new PingChecker(url);
                    return pingChecker.check();
                }
            }
        });

        try {
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // A timeout yields a result for the same URL marked false, so on timeout callers get a
            // ConnectionResult rather than null.
            return new ConnectionResult(url, false);
        } finally {
            executor.shutdownNow();
        }
    }
}
