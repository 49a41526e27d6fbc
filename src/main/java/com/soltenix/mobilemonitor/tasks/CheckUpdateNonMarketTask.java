package com.soltenix.mobilemonitor.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.download.AppUpdateManager;
import com.soltenix.mobilemonitor.events.EventType;

/**
 * Outside the market, asks the backend for a newer build and announces it (APP_UPDATE_AVAILABLE).
 */
public final class CheckUpdateNonMarketTask extends AbstractServiceTaskImpl {

	public CheckUpdateNonMarketTask(Context context) {
		super(context);
	}

	@Override
	public void work() throws TaskException {
		if (Configuration.isMarketRelease()) {
			throw new UnsupportedTaskException("Market releases are updated by the market.");
		}
		if (AppUpdateManager.getInstance(context).checkForUpdate() != null) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent("com.soltenix.mobilemonitor.APP_UPDATE_AVAILABLE"));
		}
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.INVALID };
	}

	@Override
	public boolean isRepeatable() {
		return Boolean.TRUE;
	}

	@Override
	public int getInterval() {
		return getIntervalSetting("SOFTWAREUPDATEINTERVAL", 86400);
	}
}
