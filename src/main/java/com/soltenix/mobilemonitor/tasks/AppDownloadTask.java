package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.download.AppUpdateManager;
import com.soltenix.mobilemonitor.events.EventType;

/**
 * Downloads the newer build with the system's download manager.
 */
public final class AppDownloadTask extends AbstractServiceTaskImpl {

	public AppDownloadTask(Context context) {
		super(context);
	}

	@Override
	public void work() throws TaskException {
		AppUpdateManager.getInstance(context).downloadUpdate();
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.INVALID };
	}
}
