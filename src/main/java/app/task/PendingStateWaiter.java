/*
 * Blocks the caller until an observed UpdateState notifies, reports a pending change, or a
 * deadline passes, then returns the state's value. The constructor registers the observer, and
 * call removes it on exit.
 */
package app.task;

import app.update.AppLog;
import app.update.UpdateState;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class PendingStateWaiter implements Callable<Boolean>, Observer {

    private final UpdateState state;
    private volatile boolean running = true;
    /**
     * -1 means no deadline. The deadline is computed at construction, so time spent before call
     * counts toward the timeout.
     */
    private long deadline = -1L;

    public PendingStateWaiter(UpdateState state) {
        this.state = state;
        state.addObserver(this);
    }

    public PendingStateWaiter(UpdateState state, long timeoutMillis) {
        this.state = state;
        this.deadline = System.currentTimeMillis() + timeoutMillis;
        state.addObserver(this);
    }

    @Override
    public Boolean call() throws InterruptedException {
        while (running) {
            if (deadline > 0L && System.currentTimeMillis() > deadline) {
                AppLog.warn("PendingObservable", "Pending timeout, return");
                break;
            }
            if (state.isChanged()) {
                AppLog.warn("PendingObservable", "State changed before hook, return");
                break;
            }
            // Polls every 100 ms. update only clears the flag, and the loop sees that on its next
            // check.
            Thread.sleep(100L);
        }

        state.deleteObserver(this);
        return state.getValue();
    }

    @Override
    public void update(Observable o, Object arg) {
        running = false;
    }
}
