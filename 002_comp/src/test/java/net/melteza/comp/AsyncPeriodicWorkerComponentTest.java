/*
 * Checks the worker's timing and shutdown. The first call must come no sooner than the startup
 * delay, and the next no sooner than the interval after it. After deactivate, no further calls may
 * arrive and no thread with the worker's name may remain.
 */
package net.melteza.comp;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class AsyncPeriodicWorkerComponentTest {

    @Test
    void waitsStartupDelayRepeatsAtIntervalAndStopsOnDeactivate() throws Exception {
        BlockingQueue<Long> calls = new LinkedBlockingQueue<>();
        AsyncPeriodicWorkerComponent worker = new AsyncPeriodicWorkerComponent() {
            @Override
            protected void doPeriodicWork() {
                calls.add(System.nanoTime());
            }
        };
        long start = System.nanoTime();
        worker.activate(Map.of("worker.name", "Test Worker", "worker.interval", 100L, "worker.startupDelay", 400L));

        long first = calls.poll(2, SECONDS);
        assertTrue(first - start >= MILLISECONDS.toNanos(400));
        assertTrue(calls.poll(2, SECONDS) - first >= MILLISECONDS.toNanos(100));

        worker.deactivate();
        // The first sleep lets any call already in flight finish before the queue is cleared.
        // After that, only a call made after deactivate could make the queue non-empty.
        Thread.sleep(300);
        calls.clear();
        Thread.sleep(300);
        assertTrue(calls.isEmpty());
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("Test Worker")));
    }
}
