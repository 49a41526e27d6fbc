package com.soltenix.mobilemonitor.common.notificationscheduler;

/**
 * Shows notifications at a given time.
 */
public interface INotificationScheduler
{
	/**
	 * @return the id of the scheduled notification, for {@link #cancel(long)}
	 */
	long schedule( NotificationInfo notificationInfo );

	void cancel( long id );
}
