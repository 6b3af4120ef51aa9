/*
 * Blocks the calling thread for delayMillis, then returns true; an interrupt ends it early with
 * InterruptedException.
 */
package app.task;

import java.util.concurrent.Callable;

public class SleepTask implements Callable<Boolean> {

    private long delayMillis;

    public SleepTask(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    public Boolean call() throws InterruptedException {
        Thread.sleep(delayMillis);
        return true;
    }
}
