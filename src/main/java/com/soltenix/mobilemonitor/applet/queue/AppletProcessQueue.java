/*
 * Runs applet operations on three background threads, each draining its own FIFO queue:
 * computations go to one queue, updates and presentations share the work queue, and notifications
 * get a third. Callers reach the lazily created singleton and use one of the add methods.
 * dispatchOperation first hands a synchronized operation its shared lock, then routes the
 * operation by type. Computation and update operations share one fair lock, so a computation on
 * its own thread still cannot overlap an update on the work thread. Each executor blocks until
 * work arrives, runs one item at a time and, for blocking items, always counts down the caller's
 * latch afterwards.
 */
package com.soltenix.mobilemonitor.applet.queue;

import android.content.Context;
import android.os.Handler;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AppletProcessQueue {

    private static final String LOG_TAG = AppletProcessQueue.class.getName();

    private static AppletProcessQueue instance;
    /**
     * Maps a group of operation classes to the lock they share; the list key is only a container,
     * and lookups scan its contents rather than hashing a class.
     */
    private final Map<List<Class<? extends SynchronizedOperation>>, Lock> locks;
    private final QueueExecutor executor;
    private final QueueExecutor notificationExecutor;
    private final QueueExecutor computationExecutor;

    private final ItemQueue workQueue;
    private final ItemQueue notificationQueue;
    private final ItemQueue computationQueue;

    /**
     * Create locks that synchronize the different types of QueueOperations.
     */
    private AppletProcessQueue() {
        locks = new HashMap<>();
        List<Class<? extends SynchronizedOperation>> operationTypesList = new ArrayList<>();
        // The fair lock grants access in arrival order; putting ComputationOperation and
        // UpdateOperation under this single lock makes the two kinds exclude each other across
        // threads.
        Lock lockComputationAndUpdateOperation = new ReentrantLock(Boolean.TRUE);
        operationTypesList.add(ComputationOperation.class);
        operationTypesList.add(UpdateOperation.class);
        locks.put(operationTypesList, lockComputationAndUpdateOperation);

        // Presentations and updates share workQueue, so a presentation waiting for the user holds
        // back later updates on the same thread until it ends.
        workQueue = new ItemQueue();
        computationQueue = new ItemQueue();
        notificationQueue = new ItemQueue();

        executor = new QueueExecutor(workQueue);
        notificationExecutor = new QueueExecutor(notificationQueue);
        computationExecutor = new QueueExecutor(computationQueue);

        // The threads start inside the constructor, so the first getInstance call spawns all three
        // executors, and they keep running until interrupted.
        executor.start();
        notificationExecutor.start();
        computationExecutor.start();
    }

    /**
     * Synchronized so that two concurrent first callers cannot each build an instance and start a
     * second set of threads.
     */
    public static synchronized AppletProcessQueue getInstance() {
        if (instance == null) {
            instance = new AppletProcessQueue();
        }
        return instance;
    }

    /**
     * Returns the lock for a specific type of QueueOperation.
     *
     * @param operationClass See {@link SynchronizedOperation}.
     * @return The lock. Or null, if there is no lock.
     */
    private Lock getLockForOperation(Class<? extends SynchronizedOperation> operationClass) {
        // Scans every group and returns the lock of the first group holding the exact class
        // (compared with ==); for example, ComputationOperation.class yields the fair lock, while
        // a class in no group yields null.
        for (Map.Entry<List<Class<? extends SynchronizedOperation>>, Lock> entry : locks.entrySet()) {
            for (Class<? extends SynchronizedOperation> operationType : entry.getKey()) {
                if (operationType == operationClass) {
                    return entry.getValue();
                }
            }

        }
        return null;
    }

    /**
     * Adds an {@link NotificationOperation} to the AppletProcessQueue
     *
     * @param context   the context of the current activity.
     * @param appletUid the applet's UID.
     */
    public void addNotificationItem(Context context, String appletUid) {
        dispatchOperation(new NotificationOperation(context, appletUid));
    }

    /**
     * Adds an {@link PresentationOperation} to the AppletProcessQueue
     *
     * @param context   the context of the current activity.
     * @param appletUid the applet's UID.
     */
    public void addPresentationItem(Context context, String appletUid) {
        dispatchOperation(new PresentationOperation(context, appletUid));
    }

    /**
     * Adds an {@link UpdateOperation} to the AppletProcessQueue
     *
     * @param context       the context of the current activity.
     * @param externalLatch <code>CountDownLatch</code> where the executing thread
     *                      will call {@link java.util.concurrent.CountDownLatch#countDown}
     */
    public void addUpdateItem(Context context, CountDownLatch externalLatch) {
        dispatchOperation(new UpdateOperation(context, externalLatch));
    }

    /**
     * Adds an {@link ComputationOperation} to the AppletProcessQueue
     *
     * @param context       the context of the current activity.
     * @param appletUid     the applet's UID.
     * @param handler       <code>Handler</code> of the background thread calling the executor.
     * @param externalLatch <code>CountDownLatch</code> where the executing thread
     *                      will call {@link java.util.concurrent.CountDownLatch#countDown}
     */
    public void addComputationItem(Context context, String appletUid, Handler handler, CountDownLatch externalLatch) {
        dispatchOperation(new ComputationOperation(context, appletUid, handler, externalLatch));
    }

    private void dispatchOperation(QueueOperation operation) {
        // The lock is set before the item is queued because the executor thread may take the item
        // at once, and work() uses the lock.
        if (operation instanceof SynchronizedOperation) {
            SynchronizedOperation synchronizedOperation = ((SynchronizedOperation) operation);
            synchronizedOperation.setLock(getLockForOperation(synchronizedOperation.getClass()));
        }

        // Routing is by runtime type; an operation matching none of these checks is never added to
        // any queue.
        if (operation instanceof ComputationOperation) {
            computationQueue.add(operation);
        }

        if (operation instanceof UpdateOperation) {
            workQueue.add(operation);
        }

        if (operation instanceof PresentationOperation) {
            workQueue.add(operation);
        }

        if (operation instanceof NotificationOperation) {
            notificationQueue.add(operation);
        }
    }


    /**
     * Only items still waiting in the list are removed; a presentation already taken by the
     * executor keeps waiting for its close broadcast.
     */
    public void removeAllPresentationItems() {
        workQueue.removePresentationItems();
    }

    /**
     * FIFO queue of items waiting to be executed.
     *
     * @see QueueOperation
     */
    class ItemQueue {

        private final LinkedList<QueueOperation> queue = new LinkedList<>();
        /**
         * The item most recently taken by getWork; the executor sets it back to null after each
         * item, outside this queue's monitor.
         */
        private QueueOperation currentOperation;

        /**
         * Synchronized together with notify, which wakes the executor blocked in getWork; a null
         * item is logged and not queued.
         */
        private synchronized void add(QueueOperation item) {
            if (item == null) {
                LeoLog.d(LOG_TAG, "QueueItem is null");
                return;
            }
            queue.addLast(item);
            this.notify();

            LeoLog.d(LOG_TAG, "Added item '" + item.getClass().getSimpleName() + "' to queue. Queue size '" + queue.size() + "'");
        }

        /**
         * Returns the current item in the FIFO queue. Blocks if the queue is empty.
         */
        private synchronized QueueOperation getWork() throws InterruptedException {
            // A while loop rather than an if re-checks emptiness after every wake-up, so a
            // spurious wake-up never reaches removeFirst on an empty list.
            while (queue.isEmpty()) {
                this.wait();
            }

            this.currentOperation = queue.removeFirst();
            return this.currentOperation;
        }

        private synchronized void removePresentationItems() {

            // Matches are gathered first and removed afterwards with removeAll, so the list is
            // never modified while it is being iterated.
            Set<QueueOperation> presentationItems = new HashSet<>();
            for (QueueOperation queueItem : queue) {
                if (queueItem instanceof PresentationOperation) {
                    presentationItems.add(queueItem);
                }
            }
            queue.removeAll(presentationItems);

            LeoLog.d(LOG_TAG, "Removed presentation items.");
        }
    }

    /**
     * Thread that blocks on its item queue
     * until there is a new item to process.
     */
    final class QueueExecutor extends Thread {

        private final ItemQueue itemQueue;

        private QueueExecutor(ItemQueue itemQueue) {
            this.itemQueue = itemQueue;
        }

        @Override
        public void run() {
            try {
                // The loop takes one item at a time, so items in the same queue never run
                // concurrently; the thread ends when interrupted while waiting in getWork.
                while (true) {
                    QueueOperation workItem = itemQueue.getWork();
                    if (workItem == null) {
                        break;
                    }

                    LeoLog.d(LOG_TAG, "Executing item: " + workItem.toString());

                    // Any exception from an item is logged and swallowed so that the thread goes
                    // on serving the rest of the queue.
                    try {
                        workItem.execute();
                    } catch (Exception e) {
                        LeoLog.e(LOG_TAG, "Error on QueueOperation: " + workItem.toString());
                        LeoLog.e(LOG_TAG, "Error: " + CommonUtils.getErrorMessage(e));
                    } finally {
                        // Runs even when work threw or skipped its job; for example, a computation
                        // dropped because an update holds the lock still releases the caller
                        // waiting on its latch.
                        if (workItem instanceof BlockingOperation) {
                            ((BlockingOperation) workItem).getExternalLatch().countDown();
                        }
                    }

                    itemQueue.currentOperation = null;
                    LeoLog.d(LOG_TAG, "Finished item: " + workItem.toString());
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop and the thread, and items still in this queue are not
                // executed afterwards.
                LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
            }
        }
    }
}
