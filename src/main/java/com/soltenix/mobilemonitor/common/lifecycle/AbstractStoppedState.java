/*
 * Lifecycle base for stopped objects: stop does nothing, isRunning always returns false, and
 * subclasses supply start.
 */
package com.soltenix.mobilemonitor.common.lifecycle;

public abstract class AbstractStoppedState implements ILifecycle
{
	@Override
	public abstract void start();

	@Override
	public final void stop()
	{
	}

	@Override
	public final boolean isRunning()
	{
		return false;
	}
}
