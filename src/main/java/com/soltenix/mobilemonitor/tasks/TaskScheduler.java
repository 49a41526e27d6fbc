/*
 * Manages the registered task classes. register adds a class, and initialize creates and schedules
 * them. runImmediately runs one at once, with an optional setup callback and observer, and
 * shutdown stops everything.
 */
package com.soltenix.mobilemonitor.tasks;

import java.util.List;

/**
 * Schedules the registered tasks and runs tasks on demand; observers hear of each result.
 */
public interface TaskScheduler extends TaskObserver {

	/**
	 * Extending TaskObserver lets the scheduler receive its own tasks' results through update.
	 */
	void addTaskObserver(TaskObserver taskObserver);

	void deleteTaskObserver(TaskObserver taskObserver);

	void deleteObservers();

	ServiceTask getTask(Class<? extends ServiceTask> clazz);

	List<ServiceTask> getTasks();

	/**
	 * Creates and schedules every registered task anew.
	 */
	void initialize();

	boolean shutdown();

	boolean shutdownNow();

	<T extends ServiceTask> T runImmediately(Class<T> clazz);

	<T extends ServiceTask> T runImmediately(Class<T> clazz, ServiceTaskInitializationAware<T> callback);

	<T extends ServiceTask> T runImmediately(Class<T> clazz, TaskObserver taskObserver);

	<T extends ServiceTask> T runImmediately(Class<T> clazz, ServiceTaskInitializationAware<T> callback,
			TaskObserver taskObserver);

	void remove(Class<? extends ServiceTask> clazz);

	boolean exists(Class<? extends ServiceTask> clazz);

	void register(Class<? extends ServiceTask> clazz);

	boolean emptyTaskList();

	void debug();
}
