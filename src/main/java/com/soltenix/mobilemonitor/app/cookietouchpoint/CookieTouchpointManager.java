package com.soltenix.mobilemonitor.app.cookietouchpoint;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfig;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.CommonValues;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.common.ScheduleParser;
import com.soltenix.mobilemonitor.common.lifecycle.ILifecycle;
import com.soltenix.mobilemonitor.common.notificationscheduler.INotificationScheduler;
import com.soltenix.mobilemonitor.common.notificationscheduler.NotificationInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * While started and the touchpoint is active, schedules the touchpoint notification at the next
 * time of the configured cron expression; a click opens the touchpoint URI in the browser.
 */
@Singleton
public class CookieTouchpointManager implements ILifecycle {
	private static final String LOG_TAG = CookieTouchpointManager.class.getName();
	private static final String ACTION_CONFIG_UPDATED = "com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.CONFIG_UPDATED";
	private static final String EXTRA_CONFIG = "com.soltenix.mobilemonitor.app.cookietouchpoint.intent.extra.CONFIG";
	private static final String ACTION_NOTIFICATION_CLICKED = "com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.NOTIFICATION_CLICKED";
	private static final String ACTION_NOTIFICATION_DISMISSED = "com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.NOTIFICATION_DISMISSED";
	private static final long NOT_SCHEDULED = -1;

	private final Context context;
	private final LocalBroadcastManager localBroadcastManager;
	private final INotificationScheduler notificationScheduler;
	private CookieTouchpointConfig config;
	private long scheduledId = NOT_SCHEDULED;
	private boolean running;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_CONFIG_UPDATED.equals(intent.getAction())) {
				onConfigUpdated((CookieTouchpointConfig) intent.getParcelableExtra(EXTRA_CONFIG));
			} else if (ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
				openTouchpoint();
			}
		}
	};

	@Inject
	public CookieTouchpointManager(Context context, LocalBroadcastManager localBroadcastManager,
			INotificationScheduler notificationScheduler) {
		this.context = context;
		this.localBroadcastManager = localBroadcastManager;
		this.notificationScheduler = notificationScheduler;
	}

	private synchronized void onConfigUpdated(CookieTouchpointConfig newConfig) {
		cancelScheduled();
		config = newConfig;
		if (config == null || !config.isTouchpointActive()) {
			return;
		}
		final CookieTouchpointConfig scheduledConfig = config;
		new ScheduleParser(context, config.getCronExpression(), "cron", new ScheduleParser.IScheduleParserListener() {
			@Override
			public void onExpressionParsed(long epochTimeMillis) {
				schedule(scheduledConfig, epochTimeMillis);
			}

			@Override
			public void onExpressionParseError(String expressionParseError) {
				LeoLog.e(LOG_TAG, "Cannot schedule the cookie touchpoint notification. " + expressionParseError);
			}
		}).parse();
	}

	private synchronized void schedule(CookieTouchpointConfig scheduledConfig, long time) {
		// A newer configuration has arrived, or the manager was stopped, while the time was parsed.
		if (!running || scheduledConfig != config) {
			return;
		}
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon_notification)
				.setContentTitle(context.getString(R.string.appName))
				.setContentText(context.getString(R.string.notificationCookieTouchpoint))
				.setAutoCancel(true)
				.build();
		scheduledId = notificationScheduler.schedule(new NotificationInfo.Builder(context, notification, CommonValues.COOKIE_TOUCHPOINT_NOTIFICATION_ID)
				.setScheduleTime(time)
				.setRepeatInterval(scheduledConfig.getRepeatIntervalMillis())
				.setRepeatMaxCount(scheduledConfig.getRepeatMaxCount())
				.setBroadcastActionClicked(ACTION_NOTIFICATION_CLICKED)
				.setBroadcastActionDismissed(ACTION_NOTIFICATION_DISMISSED)
				.build());
		LeoLog.i(LOG_TAG, "Cookie touchpoint notification scheduled for " + CommonUtils.getDateTimeStamp(time));
	}

	private synchronized void openTouchpoint() {
		if (config != null) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, config.getUri());
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(browserIntent);
		}
	}

	private void cancelScheduled() {
		if (scheduledId != NOT_SCHEDULED) {
			notificationScheduler.cancel(scheduledId);
			scheduledId = NOT_SCHEDULED;
		}
	}

	@Override
	public synchronized void start() {
		if (!running) {
			IntentFilter filter = new IntentFilter(ACTION_CONFIG_UPDATED);
			filter.addAction(ACTION_NOTIFICATION_CLICKED);
			localBroadcastManager.registerReceiver(receiver, filter);
			running = true;
		}
	}

	@Override
	public synchronized void stop() {
		if (running) {
			localBroadcastManager.unregisterReceiver(receiver);
			cancelScheduled();
			config = null;
			running = false;
		}
	}

	@Override
	public synchronized boolean isRunning() {
		return running;
	}
}
