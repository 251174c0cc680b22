package app.ble;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    @Test
    public void workerRunsPostedTasksOnItsOwnLooperThread() throws Exception {
        TaskQueue queue = LooperThreadWorker.start("worker");
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);
        assertTrue(queue.scheduleWithDelay(() -> {
            ranOn.set(Thread.currentThread());
            ran.countDown();
        }, 10));
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        assertTrue(ran.await(5, SECONDS));
        assertNotSame(Thread.currentThread(), ranOn.get());
        // Asking whether the queue is shut down leaves it running.
        assertFalse(queue.isShutdown());
        assertTrue(queue.offer(() -> { }));
        queue.shutdown(null);
        assertTrue(queue.isShutdown());
    }

    @Test
    public void removedAndPendingTasksDoNotRunAfterShutdown() throws Exception {
        TaskQueue queue = LooperThreadWorker.start("worker");
        AtomicBoolean removedRan = new AtomicBoolean();
        Runnable removed = () -> removedRan.set(true);
        queue.scheduleWithDelay(removed, 100);
        assertTrue(queue.removeCallbacks(removed));
        AtomicBoolean pendingRan = new AtomicBoolean();
        queue.scheduleWithDelay(() -> pendingRan.set(true), 100);
        CountDownLatch last = new CountDownLatch(1);
        assertTrue(queue.shutdown(last::countDown));
        assertTrue(last.await(5, SECONDS));
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        Thread.sleep(300);
        assertFalse(removedRan.get());
        assertFalse(pendingRan.get());
        assertTrue(queue.isTerminated());
        assertFalse(queue.offer(() -> { }));
    }
}
