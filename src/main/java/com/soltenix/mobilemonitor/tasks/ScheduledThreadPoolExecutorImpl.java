/*
 * Wraps a ScheduledThreadPoolExecutor with a map from each task class to its registered instance.
 * schedule and scheduleWithFixedDelay record the returned future on the matching entry, so put
 * must come before scheduling. clear cancels every recorded future, interrupting running ones, and
 * empties the map, but the pool itself keeps running.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor of the scheduled tasks. It keeps one {@link Task} per task class, with the future of
 * its schedule, so a task can be cancelled and reported.
 */
public final class ScheduledThreadPoolExecutorImpl extends ScheduledThreadPoolExecutor {

	private final Map<Class<? extends ServiceTask>, Task> tasks = new ConcurrentHashMap<Class<? extends ServiceTask>, Task>();

	/**
	 * A task with the future of its schedule.
	 */
	public static final class Task {

		private final ServiceTask task;
		/**
		 * Null until the task is scheduled through this executor.
		 */
		private Future<?> future;

		public Task(ServiceTask task) {
			this.task = task;
		}

		public ServiceTask getTask() {
			return task;
		}

		public Future<?> getFuture() {
			return future;
		}
	}

	public ScheduledThreadPoolExecutorImpl(int corePoolSize, Context context) {
		// A pool size of zero or less becomes 1.
		super(Math.max(1, corePoolSize));
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		return keep(command, super.schedule(command, delay, unit));
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		return keep(command, super.scheduleWithFixedDelay(command, initialDelay, delay, unit));
	}

	private ScheduledFuture<?> keep(Runnable command, ScheduledFuture<?> future) {
		Task task = tasks.get(command.getClass());
		// Identity check: another instance of the same class, run on demand, leaves the registered
		// task's future untouched. Commands with no entry just get their future back.
		if (task != null && task.getTask() == command) {
			task.future = future;
		}
		return future;
	}

	public void put(Class<? extends ServiceTask> clazz, Task task) {
		tasks.put(clazz, task);
	}

	public Task get(Class<? extends ServiceTask> clazz) {
		return tasks.get(clazz);
	}

	public Task remove(Class<? extends ServiceTask> clazz) {
		return tasks.remove(clazz);
	}

	public Collection<Task> values() {
		return tasks.values();
	}

	public boolean containsKey(Class<? extends ServiceTask> clazz) {
		return tasks.containsKey(clazz);
	}

	public boolean isEmpty() {
		return tasks.isEmpty();
	}

	public void clear() {
		for (Task task : tasks.values()) {
			if (task.future != null) {
				task.future.cancel(true);
			}
		}
		tasks.clear();
	}
}
