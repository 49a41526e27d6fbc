/*
 * Routes local broadcasts to a list of mappers that record waypoints, switching between a started
 * state and a stopped state. Starting registers one shared receiver with one intent filter per
 * mapper action and moves to the started state. Stopping unregisters that receiver and moves back
 * to the stopped state. While started, each intent that arrives is offered to the mappers in list
 * order until one of them accepts it.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.common.lifecycle.AbstractStartedState;
import com.soltenix.mobilemonitor.common.lifecycle.AbstractStoppedState;
import com.soltenix.mobilemonitor.common.lifecycle.ILifecycle;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CookieTouchpointEventWaypointMapperManager implements ILifecycle {
	private ILifecycle state;
	private final ILifecycle startedState;
	private final ILifecycle stoppedState;
	private final LocalBroadcastManager lbm;
	private final WaypointManager waypointManager;
	private final List<IMapper> eventMapper;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public synchronized void onReceive(final Context context, final Intent intent) {
			// Intents that arrive while the manager is not in the started state are ignored.
			if (state == startedState) {
				// the first mapper that handles the intent wins
				for (IMapper mapper : eventMapper) {
					boolean isHandled = mapper.handleIntent(intent, waypointManager);
					if (isHandled) {
						break;
					}
				}
			}
		}
	};

	@Inject
	public CookieTouchpointEventWaypointMapperManager(final LocalBroadcastManager lbm, final List<IMapper> eventMapper,
			final WaypointManager waypointManager) {
		this.lbm = lbm;
		this.waypointManager = waypointManager;
		this.eventMapper = eventMapper;
		this.startedState = new StartedState();
		this.stoppedState = new StoppedState();
		// Because the manager begins in the stopped state, the receiver is registered only after
		// start is called.
		this.state = this.stoppedState;
	}

	@Override
	public synchronized void start() {
		state.start();
	}

	@Override
	public synchronized void stop() {
		state.stop();
	}

	@Override
	public synchronized boolean isRunning() {
		return this.state.isRunning();
	}

	private class StartedState extends AbstractStartedState {
		@Override
		public void stop() {
			lbm.unregisterReceiver(receiver);
			// Switching to the stopped state after unregistering means the next start registers
			// the filters again.
			state = stoppedState;
		}
	}

	private class StoppedState extends AbstractStoppedState {
		@Override
		public void start() {
			for (IMapper iMapper : eventMapper) {
				// There is one filter per mapper action, so the receiver gets only those actions
				// that some mapper declares through getIntent.
				lbm.registerReceiver(receiver, new IntentFilter(iMapper.getIntent()));
			}
			state = startedState;
		}
	}
};
