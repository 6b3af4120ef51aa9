/*
 * Waits until an observed UpdateState holds the expected boolean or a deadline passes, and returns
 * whether it matched. A match is seen either through an observer notification or by polling every
 * 10 ms, and the observer is removed before returning.
 */
package app.task;

import app.update.UpdateState;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class StateMatchWaiter implements Callable<Boolean>, Observer {

    private final UpdateState state;
    private final boolean expected;
    private final long deadline;
    private volatile boolean active = true;

    public StateMatchWaiter(UpdateState state, boolean target, long timeoutMillis) {
        this.state = state;
        state.addObserver(this);
        this.expected = target;
        // The deadline is fixed at construction, so a timeout of 500 ms created 200 ms before call
        // leaves about 300 ms of waiting.
        this.deadline = System.currentTimeMillis() + timeoutMillis;
    }

    @Override
    public Boolean call() throws InterruptedException {
        do {
            if (System.currentTimeMillis() >= deadline) {
                break;
            }
            if (!active) {
                break;
            }
            if (state.getValue() == expected) {
                break;
            }
            Thread.sleep(10L);
        } while (true);

        state.deleteObserver(this);
        // True when an observer notification or the polling saw the expected value; false at the
        // deadline.
        return !active || state.getValue() == expected;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Notifications that carry any other value are ignored, so the wait continues.
        if (state.getValue() == expected) {
            active = false;
        }
    }
}
