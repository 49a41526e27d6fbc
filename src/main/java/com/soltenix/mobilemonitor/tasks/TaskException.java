/*
 * Checked exception that a task's work throws. printStackTraceForLog tells failures that wrap a
 * cause apart from plain messages.
 */
package com.soltenix.mobilemonitor.tasks;

/**
 * Failure of a task; reported to the scheduler's observers and written as a service event.
 */
public class TaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskException() {
		super();
	}

	public TaskException(String detailMessage) {
		super(detailMessage);
	}

	public TaskException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TaskException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Only unexpected failures, those wrapping another exception, carry their stack trace into the
	 * log.
	 */
	public boolean printStackTraceForLog() {
		// "Upload skipped. No network available." has no cause and logs no trace; TaskException(e)
		// from an interrupt does.
		return getCause() != null;
	}
}
