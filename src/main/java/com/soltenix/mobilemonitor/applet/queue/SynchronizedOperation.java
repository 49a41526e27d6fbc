/*
 * An operation that receives a shared lock from the queue before being queued, excluding the other
 * operation kinds in its lock group.
 */
package com.soltenix.mobilemonitor.applet.queue;

import java.util.concurrent.locks.Lock;

public interface SynchronizedOperation {

    Lock getLock();

    void setLock(Lock lock);
}
