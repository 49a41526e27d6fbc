/*
 * Prepares the service to run. The configuration is loaded first, because a failure there ends the
 * work before anything else happens. Then the files left by a software update are cleaned, and
 * each shut marker file becomes one PHONE_SWITCHED_OFF event, timestamped from its name. Only
 * after that is GacelaService started with the START_SERVICE action.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;
import android.content.Intent;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.events.EventType;
import com.soltenix.mobilemonitor.events.TraceEventImpl;
import com.soltenix.mobilemonitor.services.GacelaService;

import java.io.IOException;

/**
 * (Re)initializes the service: loads the configuration, cleans up after a software update, turns
 * the shutdown marker files into PHONE_SWITCHED_OFF events and starts GacelaService, whose start
 * registers its receivers and schedules the tasks.
 */
public final class InitServiceTask extends AbstractServiceTaskImpl {

	public InitServiceTask(Context context) {
		super(context);
	}

	@Override
	public void work() throws TaskException {
		try {
			Configuration.load(context);
		} catch (IOException e) {
			throw new TaskException("Cannot load the configuration.", e);
		}
		CommonUtils.cleanFilesAfterSoftwareUpdate(context);
		for (String fileName : context.fileList()) {
			// matches needs the whole name: "shut1500" qualifies and gives the timestamp 1500,
			// while "shut1500.bak" or "shutx" are left alone.
			if (fileName.matches("shut\\d+")) {
				TraceEventImpl event = new TraceEventImpl(EventType.PHONE_SWITCHED_OFF,
						CommonUtils.getCurrentUser().getId());
				event.setTimestamp(Long.parseLong(fileName.substring("shut".length())));
				EventManagerImpl.getInstance(context).add(event);
				// Deleted only after the event was added, so a marker is not turned into a second
				// event on the next initialization.
				context.deleteFile(fileName);
			}
		}
		context.startService(new Intent("com.soltenix.mobilemonitor.START_SERVICE").setClass(context,
				GacelaService.class));
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.INVALID };
	}
}
