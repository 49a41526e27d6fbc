/*
 * A single unit of work that a queue executor thread runs through execute.
 */
package com.soltenix.mobilemonitor.applet.queue;

public interface QueueOperation {
    /**
     * Execute the operation.
     */
    void execute();
}
