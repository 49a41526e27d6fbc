/*
 * Marks an operation whose caller waits on a latch; the queue executor counts that latch down once
 * after the operation ends, even on error.
 */
package com.soltenix.mobilemonitor.applet.queue;

import java.util.concurrent.CountDownLatch;

public interface BlockingOperation {

    /**
     * Returns the latch of another thread. Will be released by calling {@link java.util.concurrent.CountDownLatch#countDown}
     *
     * @return the latch.
     */
    CountDownLatch getExternalLatch();
}
