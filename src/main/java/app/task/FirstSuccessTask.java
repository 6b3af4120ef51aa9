/*
 * Probes URLs in parallel and returns the first one whose check succeeds, blocking the caller
 * until then. Each URL gets a TimedVersionFetcher built with 3000 on a cached thread pool. call
 * polls the futures every 10 ms and handles whichever is done first. A success shuts the pool down
 * and returns that result's url. When every probe fails, or the array is empty, it returns null.
 */
package app.task;

import com.melvimex.ggwin.net.model.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 用來測試 urls 連線，直到有一條成功才結束執行緒(阻塞當前執行緒)，
 * 如果都失敗，結束本執行緒時，回傳 null。
 */
public class FirstSuccessTask implements Callable<String> {

    private String[] urls;

    public FirstSuccessTask(String[] urls) {
        this.urls = urls;
    }

    @Override
    public String call() throws InterruptedException, ExecutionException {
        // 创建一个执行任务的服务
        ExecutorService executor = Executors.newCachedThreadPool();
        List<Future<ConnectionResult>> futures = new ArrayList<>();
        for (String url : urls) {
            futures.add(executor.submit(new TimedVersionFetcher(url, 3000)));
        }

        // 阻塞当前线程，直到有一个任务完成
        while (futures.size() > 0) {

            Future<ConnectionResult> current = null;

            for (Future<ConnectionResult> future : futures) {
                if (future.isDone()) {
                    current = future;
                    break;
                }
            }

            if (null == current) {
                Thread.sleep(10);
                continue;
            }

            // Removing each finished future lets the loop end once all have failed; an exception
            // inside a probe comes out of get as ExecutionException.
            futures.remove(current);
            ConnectionResult result = current.get();

            if (result.success) {
                // shutdownNow interrupts probes still running.
                executor.shutdownNow();
                return result.url;
            }
        }

        executor.shutdownNow();
        return null;
    }
}
