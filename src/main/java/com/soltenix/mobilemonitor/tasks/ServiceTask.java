/*
 * The contract the scheduler relies on. run does the work, and the enabled flag and event types
 * decide whether a task runs. The interval and the repeatable flag decide its schedule. State,
 * counter, timestamp and exception report its last result.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.events.EventType;

/**
 * A unit of work run by the {@link TaskScheduler}, once or repeatedly.
 */
public interface ServiceTask extends Runnable {

	enum State {
		CREATED, STARTED, FINISHED, ERROR
	}

	boolean isEnabled();

	/**
	 * The task runs only if one of these types is enabled in the configuration.
	 */
	EventType[] getEventTypes();

	boolean isRepeatable();

	/**
	 * @return interval in milliseconds
	 */
	int getInterval();

	/**
	 * Reads the persisted counter and last execution time.
	 */
	void restoreValues();

	/**
	 * Refreshes the values that come from the configuration.
	 */
	void updateValues();

	long getCounter();

	long getTimestamp();

	State getTaskState();

	TaskException getTaskException();

	Context getContext();
}
