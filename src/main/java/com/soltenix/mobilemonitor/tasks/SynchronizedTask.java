/*
 * Lets the scheduler give several tasks one Lock, so their file work does not overlap.
 */
package com.soltenix.mobilemonitor.tasks;

import java.util.concurrent.locks.Lock;

/**
 * A task that shares a lock with others (logging and upload work on the same files).
 */
public interface SynchronizedTask {

    Lock getLock();

    void setLock(Lock lock);
}
