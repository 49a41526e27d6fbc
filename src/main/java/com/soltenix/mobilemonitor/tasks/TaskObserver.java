/*
 * Callback that receives a task after it has finished or failed.
 */
package com.soltenix.mobilemonitor.tasks;

/**
 * Told on the main thread when a task has finished or failed.
 */
public interface TaskObserver {

	void update(ServiceTask task);
}
