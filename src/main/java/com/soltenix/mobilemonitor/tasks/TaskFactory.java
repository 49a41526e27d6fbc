/*
 * Builds a task instance for a class; any failure in creating it propagates as Exception.
 */
package com.soltenix.mobilemonitor.tasks;

/**
 * Creates the task instances for the {@link TaskScheduler}.
 */
public interface TaskFactory {

	ServiceTask create(Class<? extends ServiceTask> clazz) throws Exception;
}
