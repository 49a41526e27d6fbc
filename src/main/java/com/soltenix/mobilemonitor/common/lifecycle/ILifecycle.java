package com.soltenix.mobilemonitor.common.lifecycle;

/**
 * A component that can be started and stopped.
 */
public interface ILifecycle
{
	void start();

	void stop();

	boolean isRunning();
}
