package com.soltenix.mobilemonitor.app.cookietouchpoint;

import com.soltenix.mobilemonitor.common.lifecycle.ILifecycle;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Starts the cookie touchpoint components in their order (configuration, touchpoint, waypoint
 * mapper) and stops them in reverse.
 */
@Singleton
public class CookieTouchpointLifecycleManager implements ILifecycle {
	private final List<ILifecycle> components;

	@Inject
	public CookieTouchpointLifecycleManager(List<ILifecycle> components) {
		this.components = components;
	}

	@Override
	public synchronized void start() {
		for (ILifecycle component : components) {
			component.start();
		}
	}

	@Override
	public synchronized void stop() {
		for (int i = components.size() - 1; i >= 0; i--) {
			components.get(i).stop();
		}
	}

	@Override
	public synchronized boolean isRunning() {
		for (ILifecycle component : components) {
			if (!component.isRunning()) {
				return false;
			}
		}
		return !components.isEmpty();
	}
}
