/*
 * Checks the waiter tasks against UpdateState. PendingStateWaiter and StateMatchWaiter block until
 * setValue is called and then return true. Both return at once for a state that is already set,
 * and return false after their timeout when the state stays idle.
 */
package app.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.update.UpdateState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateWaiterTest {
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Test
    public void waitersReturnWhenTheStateIsSetOrAtTheDeadline() throws Exception {
        UpdateState state = new UpdateState();
        Future<Boolean> pending = executor.submit(new PendingStateWaiter(state));
        Future<Boolean> match = executor.submit(new StateMatchWaiter(state, true, 10_000));
        // The 200 ms pause gives both waiters time to start blocking before the test asserts that
        // neither has finished.
        Thread.sleep(200);
        assertFalse(pending.isDone() || match.isDone());
        state.setValue(true);
        assertTrue(pending.get());
        assertTrue(match.get());

        // a state set before the wait returns at once
        assertTrue(new PendingStateWaiter(state, 10_000).call());
        assertTrue(new StateMatchWaiter(state, true, 10_000).call());

        UpdateState idle = new UpdateState();
        long start = System.currentTimeMillis();
        // idle is a fresh UpdateState that is never set, so each wait lasts its full 300 ms.
        assertFalse(new PendingStateWaiter(idle, 300).call());
        assertFalse(new StateMatchWaiter(idle, true, 300).call());
        // The two sequential 300 ms timeouts add up to at least 600 ms, which shows that each
        // waiter waited out its deadline rather than returning early.
        assertTrue(System.currentTimeMillis() - start >= 600);
        assertTrue(new SleepTask(50).call());
    }
}
