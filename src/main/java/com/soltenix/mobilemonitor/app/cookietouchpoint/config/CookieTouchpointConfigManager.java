/*
 * Watches for configuration updates and rebroadcasts the cookie touchpoint config locally whenever
 * it changes. The manager is a two-state lifecycle: start in the stopped state registers a
 * receiver for ACTION_CONFIG_UPDATED and switches to started, and stop in the started state
 * unregisters it and switches back. Each received update rebuilds the config through the factory
 * and broadcasts it with CONFIG_UPDATED only if it differs from the last one published. A build
 * failure is logged and broadcast as CONFIG_ERROR instead. Starting does not build a config; one
 * is built only when an update arrives.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.common.IConfiguration;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.common.lifecycle.AbstractStartedState;
import com.soltenix.mobilemonitor.common.lifecycle.AbstractStoppedState;
import com.soltenix.mobilemonitor.common.lifecycle.ILifecycle;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CookieTouchpointConfigManager implements ILifecycle {
	private final String LOG_TAG = CookieTouchpointConfigManager.class
			.getName();

	private final LocalBroadcastManager localBroadcastManager;
	private final IConfiguration configuration;
	private final CookieTouchpointConfigFactory configFactory;
	/**
	 * Last config broadcast, or null before the first publish; it is the baseline for change
	 * detection.
	 */
	private CookieTouchpointConfig publishedCookieTouchpointConfig;

	private final ILifecycle stoppedState;
	private final ILifecycle startedState;
	private ILifecycle state;

	@Inject
	public CookieTouchpointConfigManager(LocalBroadcastManager localBroadcastManager, IConfiguration configuration, CookieTouchpointConfigFactory configFactory) {
		this.localBroadcastManager = localBroadcastManager;
		this.configuration = configuration;
		this.configFactory = configFactory;
		publishedCookieTouchpointConfig = null;

		startedState = new StartedState();
		stoppedState = new StoppedState();
		setState(stoppedState);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public synchronized void onReceive(final Context context, final Intent intent) {
			if (state == startedState) {
				processConfigUpdated();
			}
		}
	};

	private void processConfigUpdated() {
		CookieTouchpointConfig newConfig = createConfig();
		if (newConfig != null) {
			publishConfigWhenChanged(newConfig);
		}
	}

	/**
	 * Any exception from the factory, such as an IllegalArgumentException for a missing key,
	 * becomes a log entry and a CONFIG_ERROR broadcast carrying the message, and null is returned
	 * so the previously published config stays in place.
	 */
	private CookieTouchpointConfig createConfig() {
		CookieTouchpointConfig config = null;
		try {
			config = configFactory.create(configuration);
		} catch (Exception e) {
			String errorReason = e.getMessage();
			// Exceptions without a message are reported with the reason Unknown.
			if (errorReason == null) {
				errorReason = "Unknown";
			}
			String errorMessage = String
					.format("Cookie touchpoint configuration cannot be created. Reason - %s",
							errorReason);
			LeoLog.e(
					LOG_TAG,
					String.format(
							"An error occured while creating cookie touchpoint configuration - %s",
							errorMessage));
			Intent intent = new Intent("com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.CONFIG_ERROR");
			intent.putExtra("com.soltenix.mobilemonitor.app.cookietouchpoint.intent.extra.ERROR_MESSAGE", errorMessage);
			localBroadcastManager.sendBroadcast(intent);
		}
		return config;
	}

	private void publishConfigWhenChanged(CookieTouchpointConfig newConfig) {
		// equals compares field by field; newConfig.equals(null) is false, so the first config
		// built after start is always sent.
		if (!newConfig.equals(publishedCookieTouchpointConfig)) {
			publishedCookieTouchpointConfig = newConfig;
			LeoLog.i(LOG_TAG, String.format(
					"Publishing new cookie touchpoint configuration - %s",
					publishedCookieTouchpointConfig));
			Intent intent = new Intent(
					"com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.CONFIG_UPDATED");
			intent.putExtra("com.soltenix.mobilemonitor.app.cookietouchpoint.intent.extra.CONFIG",
					publishedCookieTouchpointConfig);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void setState(ILifecycle state) {
		this.state = state;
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

	private class StoppedState extends AbstractStoppedState {
		@Override
		public void start() {
			// Clearing the published config means the first config after a restart is broadcast
			// even if it equals the one sent before stopping.
			publishedCookieTouchpointConfig = null;
			localBroadcastManager.registerReceiver(receiver,
					new IntentFilter("com.soltenix.mobilemonitor.ACTION_CONFIG_UPDATED"));
			setState(startedState);
		}
	}

	private class StartedState extends AbstractStartedState {

		@Override
		public void stop() {
			localBroadcastManager.unregisterReceiver(receiver);
			setState(stoppedState);
		}
	}
}
