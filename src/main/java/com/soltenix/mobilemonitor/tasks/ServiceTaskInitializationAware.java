/*
 * Callback that fills fields of a freshly created task before it runs.
 */
package com.soltenix.mobilemonitor.tasks;

/**
 * Sets values on a task created by the scheduler, before it runs.
 */
public interface ServiceTaskInitializationAware<T extends ServiceTask> {

	void setAdditionalValues(T implementation);
}
