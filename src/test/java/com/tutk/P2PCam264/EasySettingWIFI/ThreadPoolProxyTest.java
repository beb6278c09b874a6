/*
 * Checks ThreadPoolProxy with a single worker: the submitted first task blocks that worker on a
 * latch, so the two executed tasks wait in the queue. Removing one of them before the latch is
 * released must drop it, and the list must then hold exactly "first" and then "last".
 */
package com.tutk.P2PCam264.EasySettingWIFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolProxyTest {
    @Test
    public void runsSubmittedAndExecutedTasksButNotARemovedQueuedOne() throws Exception {
        ThreadPoolProxy pool = new ThreadPoolProxy(1, 1, 1000);
        // Tasks append on the pool thread while the test thread reads at the end, hence a
        // concurrent list.
        List<String> ran = new CopyOnWriteArrayList<String>();
        CountDownLatch release = new CountDownLatch(1);
        Future<?> first = pool.submit(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // On interruption the task returns without appending, which would make the final
                // list assertion fail.
                return;
            }
            ran.add("first");
        });
        Runnable removed = () -> ran.add("removed");
        CountDownLatch lastDone = new CountDownLatch(1);
        pool.execute(removed);
        pool.execute(() -> {
            ran.add("last");
            lastDone.countDown();
        });
        // Works only on the same Runnable instance passed to execute, and only while it is still
        // queued, which the held latch guarantees.
        pool.remove(removed);
        release.countDown();

        first.get(5, TimeUnit.SECONDS);
        // execute gives no Future, so the last task signals its own latch; waiting on both tasks
        // ensures the list is complete.
        assertTrue(lastDone.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("first", "last"), ran);
    }
}
