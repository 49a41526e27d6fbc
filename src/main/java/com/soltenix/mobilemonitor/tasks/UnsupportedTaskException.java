/*
 * Signals an unsupported task as a TaskException subtype; its four constructors pass the message
 * and cause straight to the superclass.
 */
package com.soltenix.mobilemonitor.tasks;

/**
 * Exception for unsupported tasks.
 */
public class UnsupportedTaskException extends TaskException {

	private static final long serialVersionUID = 1L;

	public UnsupportedTaskException() {
		super();
	}

	public UnsupportedTaskException(String detailMessage) {
		super(detailMessage);
	}

	public UnsupportedTaskException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UnsupportedTaskException(Throwable throwable) {
		super(throwable);
	}
}
