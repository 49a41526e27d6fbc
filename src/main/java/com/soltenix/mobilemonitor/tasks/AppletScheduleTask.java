package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.common.ScheduleParser;
import com.soltenix.mobilemonitor.events.EventType;

/**
 * Works out the next time of a TIME applet's cron expression and arms the applet's alarm.
 */
public final class AppletScheduleTask extends AbstractServiceTaskImpl {

	private static final String LOG_TAG = AppletScheduleTask.class.getName();

	private String appletUid;

	public AppletScheduleTask(Context context) {
		super(context);
	}

	public void setAppletUid(String appletUid) {
		this.appletUid = appletUid;
	}

	@Override
	public void work() throws TaskException {
		final Applet applet = AppletRegistry.getInstance(context).getApplet(appletUid);
		if (applet == null || !applet.isAppletAbleToBeScheduled()) {
			throw new TaskException("Applet '" + appletUid + "' cannot be scheduled.");
		}
		new ScheduleParser(context, applet.getManifest().getCronex(), "cron", new ScheduleParser.IScheduleParserListener() {
			@Override
			public void onExpressionParsed(long epochTimeMillis) {
				applet.scheduleAlarm(epochTimeMillis);
			}

			@Override
			public void onExpressionParseError(String expressionParseError) {
				LeoLog.e(LOG_TAG, "Cannot schedule applet '" + appletUid + "'. " + expressionParseError);
			}
		}).parse();
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.INVALID };
	}
}
