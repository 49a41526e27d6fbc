/*
 * Shows notifications at set times through AlarmManager and reacts to their show, click and
 * dismiss broadcasts. schedule stores the info in a static synchronized map under an increasing ID
 * and sets an RTC alarm. The alarm's PendingIntent targets
 * NotificationSchedulerGlobalBroadcastReceiver, which re-sends it through LocalBroadcastManager to
 * the inner receiver registered in the constructor. When shown, the notification gets click and
 * delete PendingIntents that carry the ID and dismiss count. A dismissal below repeatMaxCount sets
 * a repeated alarm repeatIntervalMillis later with the count raised by one. cancel removes the
 * posted notification, both kinds of alarm and the map entry.
 */
package com.soltenix.mobilemonitor.common.notificationscheduler;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementation that uses {@code AlarmManager} to show notifications at the given time, and handle broadcasts.
 */
@Singleton
public class NotificationScheduler
	implements INotificationScheduler
{

	private static final String LOG_TAG = NotificationScheduler.class.getName();
	/**
	 * These actions route broadcasts inside the receiver. They also keep PendingIntents that share
	 * a request code apart, because the action takes part in intent matching while extras do not.
	 */
	private static final String ACTION_NOTIFICATION_SHOW = "com.soltenix.mobilemonitor.common.notificationscheduler.NotificationScheduler.NOTIFICATION_SHOW";
	private static final String ACTION_NOTIFICATION_CLICKED = "com.soltenix.mobilemonitor.common.notificationscheduler.NotificationScheduler.NOTIFICATION_CLICKED";
	private static final String ACTION_NOTIFICATION_DISMISSED = "com.soltenix.mobilemonitor.common.notificationscheduler.NotificationScheduler.NOTIFICATION_DISMISSED";
	private static final String ACTION_NOTIFICATION_SHOW_REPEATED = "com.soltenix.mobilemonitor.common.notificationscheduler.NotificationScheduler.ACTION_NOTIFICATION_SHOW_REPEATED";

	/**
	 * Extra that carries how many times the notification has been dismissed; it travels from the
	 * show alarm into the delete intent and back.
	 */
	private static final String NOTIFICATION_DISMISS_COUNT = "com.soltenix.mobilemonitor.common.notificationscheduler.NotificationScheduler.NOTIFICATION_DISMISS_COUNT";

	/**
	 * Keeps a map of all NotificationInfos scheduled to be shown as notifications
	 */
	private static Map<Long, NotificationInfo> notificationInfoList;

	/**
	 * Last ID handed out; it starts at -1 so the first scheduled info gets 0.
	 */
	private long scheduleID;
	private final Context context;
	private final NotificationManager notificationMgr;
	private final LocalBroadcastManager localBroadcastMgr;
	private final AlarmManager alarmMgr;

	@Inject
	public NotificationScheduler(
			Context context,
			NotificationManager notificationManager,
			LocalBroadcastManager localBroadcastManager,
			AlarmManager alarmManager
	)
	{
		this.context = context;
		notificationMgr = notificationManager;
		localBroadcastMgr = localBroadcastManager;
		alarmMgr = alarmManager;
		scheduleID = -1;

		// Each construction replaces the static map, so infos held by an earlier instance are
		// dropped. The synchronized wrapper serialises single get, put and remove calls.
		notificationInfoList = Collections.<Long, NotificationInfo> synchronizedMap(new HashMap<Long, NotificationInfo>());

		// All four actions go to one receiver, which dispatches on the action. They arrive locally
		// because NotificationSchedulerGlobalBroadcastReceiver re-sends every intent it gets
		// through LocalBroadcastManager.
		localBroadcastMgr.registerReceiver(receiver, new IntentFilter(ACTION_NOTIFICATION_SHOW));
		localBroadcastMgr.registerReceiver(receiver, new IntentFilter(ACTION_NOTIFICATION_CLICKED));
		localBroadcastMgr.registerReceiver(receiver, new IntentFilter(ACTION_NOTIFICATION_DISMISSED));
		localBroadcastMgr.registerReceiver(receiver, new IntentFilter(ACTION_NOTIFICATION_SHOW_REPEATED));
	}

	@Override
	public long schedule( NotificationInfo notificationInfo )
	{
		// The info is stored before the alarm is set, because setAlarmForScheduledNotificationInfo
		// reads it back from the map by ID.
		long idForNotificationInfo = addNotificationInfo(notificationInfo);
		setAlarmForScheduledNotificationInfo(idForNotificationInfo, notificationInfo.getScheduleTime());
		return idForNotificationInfo;
	}

	private void setAlarmForScheduledNotificationInfo( long idForNotificationInfo, long date )
	{

		NotificationInfo notificationInfo = notificationInfoList.get(idForNotificationInfo);

		Intent explicitIntent = buildExplicitIntent(ACTION_NOTIFICATION_SHOW, "com.soltenix.mobilemonitor.NotificationScheduler.scheduleID",
				idForNotificationInfo, 0);

		// The request code is the notification's unique ID, and FLAG_CANCEL_CURRENT replaces any
		// earlier show alarm for that ID.
		PendingIntent operation = PendingIntent.getBroadcast(
				context,
				notificationInfo.getUniqueNotificationID(),
				explicitIntent,
				PendingIntent.FLAG_CANCEL_CURRENT
		);

		// RTC uses wall-clock time and does not wake a sleeping device; set replaces any existing
		// alarm with a matching PendingIntent.
		alarmMgr.set(
				AlarmManager.RTC,
				date,
				operation
		);

		LeoLog.d(LOG_TAG, String.format(
				"Set alarm for Cookie Touchpoint notification to %s for NotificationInfo with id=%s",
				CommonUtils.getDateTimeStamp(date),
				idForNotificationInfo
		));
	}

	private void setAlarmForRepeatedNotification( NotificationInfo notificationInfo, long idForNotificationInfo, long date,
			int dismissedCount )
	{
		// The dismiss count goes into the alarm so that the next showing builds its delete intent
		// with it.
		Intent explicitIntent = buildExplicitIntent(
				ACTION_NOTIFICATION_SHOW_REPEATED,
				"com.soltenix.mobilemonitor.NotificationScheduler.scheduleID",
				idForNotificationInfo,
				dismissedCount
		);

		PendingIntent operation = PendingIntent.getBroadcast(
				context,
				notificationInfo.getUniqueNotificationID(),
				explicitIntent,
				PendingIntent.FLAG_CANCEL_CURRENT
		);

		alarmMgr.set(
				AlarmManager.RTC,
				date,
				operation
		);

		LeoLog.d(LOG_TAG, String.format(
				"Set alarm for reminder notification to %s for NotificationInfo with id=%s",
				CommonUtils.getDateTimeStamp(date),
				idForNotificationInfo
		));
	}

	/**
	 * Helper utility for creating an explicit intent for the internal broadcast receiver.
	 * 
	 * @param action
	 *            value for the action parameter of the Intent
	 * @param keyForExtra
	 *            value for the extra key of the intent
	 * @param valueForExtra
	 *            value for the extra of the intent
	 * @param dismissedCount
	 *            number of times the notification was dismissed
	 * @return an explicit Intent
	 */
	private Intent buildExplicitIntent( String action, String keyForExtra, long valueForExtra, int dismissedCount )
	{
		// Names NotificationSchedulerGlobalBroadcastReceiver explicitly because PendingIntents
		// fired by the alarm and notification services arrive as normal broadcasts, which that
		// receiver relays locally.
		Intent explicitIntent = new Intent(context.getApplicationContext(), NotificationSchedulerGlobalBroadcastReceiver.class);
		explicitIntent.setAction(action);
		explicitIntent.putExtra(keyForExtra, valueForExtra);
		explicitIntent.putExtra(NOTIFICATION_DISMISS_COUNT, dismissedCount);
		return explicitIntent;
	}

	@Override
	public void cancel( long id )
	{
		// IDs with no entry are ignored.
		NotificationInfo notiInfo = notificationInfoList.get(id);

		if ( notiInfo != null )
		{
			int idToDelete = notiInfo.getUniqueNotificationID();

			notificationMgr.cancel(idToDelete);

			// cancel alarms
			Intent i = buildExplicitIntent(ACTION_NOTIFICATION_SHOW, "com.soltenix.mobilemonitor.NotificationScheduler.scheduleID", idToDelete, 0);

			// Rebuilding a PendingIntent with the same action, target class and request code
			// matches the alarm that was set, since extras are not part of the match; both the
			// first alarm and the repeated alarm are found this way.
			PendingIntent operation = PendingIntent.getBroadcast(
					context,
					idToDelete,
					i,
					PendingIntent.FLAG_CANCEL_CURRENT
			);

			alarmMgr.cancel(operation);

			i = buildExplicitIntent(ACTION_NOTIFICATION_SHOW_REPEATED, "com.soltenix.mobilemonitor.NotificationScheduler.scheduleID", idToDelete, 0);

			operation = PendingIntent.getBroadcast(
					context,
					idToDelete,
					i,
					PendingIntent.FLAG_CANCEL_CURRENT
			);

			alarmMgr.cancel(operation);

			// The entry is removed last, after every step that needed its unique ID.
			notificationInfoList.remove(id);
		}
	}

	/**
	 * synchronized keeps the increment and the put together, so concurrent schedule calls get
	 * distinct IDs.
	 */
	private synchronized long addNotificationInfo( NotificationInfo notificationInfo )
	{
		scheduleID++;
		notificationInfoList.put(scheduleID, notificationInfo);
		return scheduleID;
	}

	private void onActionNotificationShowReceived( NotificationInfo notiInfo, long theID, int currentDismissedCount )
	{
		if ( notiInfo != null )
		{
			// Click and delete intents are rebuilt on every showing so that they carry this info's
			// ID and, for dismissal, the current count; FLAG_CANCEL_CURRENT discards the earlier
			// ones.
			if ( !notiInfo.getBroadcastActionClicked().isEmpty() )
			{
				// overwrite old explicit intent with current receivers explicit intent (for deletion/cancel)
				Intent explicitIntent = buildExplicitIntent(ACTION_NOTIFICATION_CLICKED, "com.soltenix.mobilemonitor.NotificationScheduler.scheduleID", theID, 0);

				notiInfo.getNotification().contentIntent = PendingIntent.getBroadcast(
						context,
						notiInfo.getUniqueNotificationID(),
						explicitIntent,
						PendingIntent.FLAG_CANCEL_CURRENT
				);
			}

			if ( !notiInfo.getBroadcastActionDismissed().isEmpty() )
			{
				Intent explicitIntent = buildExplicitIntent(
						ACTION_NOTIFICATION_DISMISSED,
						"com.soltenix.mobilemonitor.NotificationScheduler.scheduleID",
						theID,
						currentDismissedCount
				);

				notiInfo.getNotification().deleteIntent = PendingIntent.getBroadcast(
						context,
						notiInfo.getUniqueNotificationID(),
						explicitIntent,
						PendingIntent.FLAG_CANCEL_CURRENT
				);
			}

			// Posting under the same unique ID replaces a notification already showing for it.
			notificationMgr.notify(notiInfo.getUniqueNotificationID(), notiInfo.getNotification());

			LeoLog.d(LOG_TAG, String.format(
					"Notification with id=%s was displayed at %s",
					theID,
					CommonUtils.getDateTimeStamp(System.currentTimeMillis())
			));
		}
		else
		{
			LeoLog.e(LOG_TAG, String.format("No entry for NOTIFICATIONSCHEDULER_SCHEDULE_ID = %s", theID));
		}
	}

	private void onNotificationClickedReceived( NotificationInfo notiInfo )
	{
		// Auto-cancel was cleared in NotificationInfo.Builder.build, so the notification is
		// removed here before the client action is broadcast.
		notificationMgr.cancel(notiInfo.getUniqueNotificationID());
		localBroadcastMgr.sendBroadcast(new Intent(notiInfo.getBroadcastActionClicked()));

		LeoLog.d(LOG_TAG, String.format("Broadcasted NOTIFICATION_CLICKED"));
	}

	private void onActionNotificationDismissedReceived( NotificationInfo notificationInfo, long notificationInfoID,
			int currentDismissCount )
	{
		// The client action is broadcast on every dismissal, whether or not a reminder follows.
		localBroadcastMgr.sendBroadcast(new Intent(notificationInfo.getBroadcastActionDismissed()));

		LeoLog.d(LOG_TAG, String.format("Broadcasted NOTIFICATION_DISMISSED"));

		// Counts start at 0 on the first showing. With repeatMaxCount 2, dismissals at counts 0
		// and 1 schedule reminders carrying 1 and 2, and the dismissal at count 2 ends the cycle.
		boolean belowMaxDismissCount = currentDismissCount < notificationInfo.getRepeatMaxCount();

		if ( belowMaxDismissCount )
		{
			LeoLog.d(LOG_TAG, String.format(
					"currentDismissCount=%s < maxDismissCount=%s, start repeat logic for reminder notification",
					currentDismissCount,
					notificationInfo.getRepeatMaxCount()
			));

			// The reminder time is measured from the dismissal, not from the original
			// scheduleTime.
			long date = System.currentTimeMillis() + notificationInfo.getRepeatIntervalMillis();

			setAlarmForRepeatedNotification(notificationInfo, notificationInfoID, date, currentDismissCount + 1);
		}
		else
		{
			LeoLog.d(LOG_TAG, String.format(
					"currentDismissCount=%s >= maxDismissCount=%s, no reminder logic for notification",
					currentDismissCount,
					notificationInfo.getRepeatMaxCount()
			));
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// A missing count extra defaults to 0, and a missing ID extra defaults to 0.
			int currentDismissCount = intent.getIntExtra(NOTIFICATION_DISMISS_COUNT, 0);
			long theID = intent.getLongExtra("com.soltenix.mobilemonitor.NotificationScheduler.scheduleID", 0L);
			String intentAction = intent.getAction();

			// The show actions look up the info themselves, so a missing entry is logged in
			// onActionNotificationShowReceived. The click and dismiss handlers get a non-null info
			// because the null check comes before them.
			if ( intentAction.equals(ACTION_NOTIFICATION_SHOW) || intentAction.equals(ACTION_NOTIFICATION_SHOW_REPEATED) )
			{
				NotificationInfo notiInfo = notificationInfoList.get(theID);
				onActionNotificationShowReceived(notiInfo, theID, currentDismissCount);
			}
			// A notification shown by an earlier process has no entry in this one's map; its click
			// or dismissal is only logged.
			else if ( notificationInfoList.get(theID) == null )
			{
				LeoLog.e(LOG_TAG, String.format("No entry for NOTIFICATIONSCHEDULER_SCHEDULE_ID = %s", theID));
			}
			else if ( intentAction.equals(ACTION_NOTIFICATION_CLICKED) )
			{
				onNotificationClickedReceived(notificationInfoList.get(theID));
			}
			else if ( intentAction.equals(ACTION_NOTIFICATION_DISMISSED) )
			{
				onActionNotificationDismissedReceived(notificationInfoList.get(theID), theID, currentDismissCount);

			}
		}
	};
}
