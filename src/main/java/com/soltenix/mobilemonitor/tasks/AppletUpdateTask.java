package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.applet.queue.AppletProcessQueue;
import com.soltenix.mobilemonitor.events.EventType;

import java.util.concurrent.CountDownLatch;

/**
 * Queues the applet update (UpdateOperation) and waits until it is done; the operation sets the
 * connection result.
 */
public final class AppletUpdateTask extends ConnectionTask {

	public AppletUpdateTask(Context context) {
		super(context);
	}

	@Override
	public void work() throws TaskException {
		CountDownLatch latch = new CountDownLatch(1);
		AppletProcessQueue.getInstance().addUpdateItem(context, latch);
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new TaskException(e);
		}
		if (getConnectionResult() != ConnectionResult.OK) {
			throw new TaskException("Applet update failed.");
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
		return getIntervalSetting("DOWNLOADAPPLETCONFIGINTERVAL", 3600);
	}
}
