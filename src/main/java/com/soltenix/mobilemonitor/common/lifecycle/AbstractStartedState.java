/*
 * Lifecycle base for objects that are already running: start does nothing and isRunning always
 * returns true.
 */
package com.soltenix.mobilemonitor.common.lifecycle;

public abstract class AbstractStartedState implements ILifecycle
{
	@Override
	public final void start()
	{
	}

	@Override
	public abstract void stop();

	@Override
	public final boolean isRunning()
	{
		return true;
	}
}
