/*
 * Holds everything needed to post one scheduled notification: the Notification itself, the ID it
 * is posted under, the time of its first showing, how many reminders may follow dismissals and how
 * far apart they are, and the local broadcast actions to send on click and on dismiss. Instances
 * are filled only through Builder.build, which turns null actions into empty strings and derives
 * the repeat settings. equals and hashCode compare every field except the Notification.
 */
package com.soltenix.mobilemonitor.common.notificationscheduler;

import android.app.Notification;
import android.content.Context;

/**
 * Encapsulates all information necessary to display a notification external to this service.<br/><br/>
 * 
 * Instances of this class should not be instantiated directly, but by using {@link Builder}.
 */
public class NotificationInfo
{

	private Notification notification;
	/**
	 * Number of reminders allowed after dismissals, where 0 means none; it is set only together
	 * with a positive repeatIntervalMillis.
	 */
	private int repeatMaxCount;
	private long repeatIntervalMillis;
	private String broadcastActionClicked;
	private String broadcastActionDismissed;
	/**
	 * Passed to NotificationManager and used as the PendingIntent request code, so two infos
	 * sharing this value replace each other's posted notification and alarms.
	 */
	private int uniqueNotificationID;

	/**
	 * Wall-clock time in milliseconds for the first showing; the scheduler sets an RTC alarm with
	 * it.
	 */
	private long scheduleTime;

	public NotificationInfo()
	{
	}

	public Notification getNotification()
	{
		return notification;
	}

	public int getRepeatMaxCount()
	{
		return repeatMaxCount;
	}

	public long getScheduleTime()
	{
		return scheduleTime;
	}

	public long getRepeatIntervalMillis()
	{
		return repeatIntervalMillis;
	}

	public String getBroadcastActionClicked()
	{
		return broadcastActionClicked;
	}

	public String getBroadcastActionDismissed()
	{
		return broadcastActionDismissed;
	}

	public int getUniqueNotificationID()
	{
		return uniqueNotificationID;
	}

	/**
	 * Leaves out notification, as equals does; each long field is folded to an int by XORing its
	 * high and low 32 bits.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((broadcastActionClicked == null) ? 0 : broadcastActionClicked.hashCode());
		result = prime * result + ((broadcastActionDismissed == null) ? 0 : broadcastActionDismissed.hashCode());
		result = prime * result + (int) (repeatIntervalMillis ^ (repeatIntervalMillis >>> 32));
		result = prime * result + repeatMaxCount;
		result = prime * result + (int) (scheduleTime ^ (scheduleTime >>> 32));
		result = prime * result + uniqueNotificationID;
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
		{
			return true;
		}
		if ( obj == null )
		{
			return false;
		}
		if ( getClass() != obj.getClass() )
		{
			return false;
		}
		NotificationInfo other = (NotificationInfo) obj;
		if ( broadcastActionClicked == null )
		{
			if ( other.broadcastActionClicked != null )
			{
				return false;
			}
		}
		else if ( !broadcastActionClicked.equals(other.broadcastActionClicked) )
		{
			return false;
		}
		if ( broadcastActionDismissed == null )
		{
			if ( other.broadcastActionDismissed != null )
			{
				return false;
			}
		}
		else if ( !broadcastActionDismissed.equals(other.broadcastActionDismissed) )
		{
			return false;
		}
		if ( repeatIntervalMillis != other.repeatIntervalMillis )
		{
			return false;
		}
		if ( repeatMaxCount != other.repeatMaxCount )
		{
			return false;
		}
		if ( scheduleTime != other.scheduleTime )
		{
			return false;
		}
		if ( uniqueNotificationID != other.uniqueNotificationID )
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("NotificationInfo [notification=").append(notification);
		b.append(", repeatMaxCount=").append(repeatMaxCount);
		b.append(", scheduleTime=").append(scheduleTime);
		b.append(", repeatIntervalMillis=").append(repeatIntervalMillis);
		b.append(", broadcastActionClicked=").append(broadcastActionClicked);
		b.append(", broadcastActionDismissed=").append(broadcastActionDismissed);
		b.append(", uniqueNotificationID=").append(uniqueNotificationID);
		b.append("]");
		return b.toString();
	}

	/** Helper that builds instances of NotificationInfo. */
	public static class Builder
	{

		private Notification mNotification;
		private int mRepeatMaxCount;
		private long mScheduleTime;
		private long mRepeatInterval;
		private String mBroadcastActionClicked;
		private String mBroadcastActionDismissed;
		/**
		 * The ID is fixed at construction, while every other setting is optional and stays 0 or
		 * null if never set.
		 */
		private final int mUniqueNotificationID;

		public Builder setRepeatMaxCount( int count )
		{
			mRepeatMaxCount = count;
			return this;
		}

		public Builder setScheduleTime( long scheduleTime )
		{
			mScheduleTime = scheduleTime;
			return this;
		}

		public Builder setRepeatInterval( long repeatInterval )
		{
			mRepeatInterval = repeatInterval;
			return this;
		}

		public Builder setBroadcastActionClicked( String broadcastActionClicked )
		{
			mBroadcastActionClicked = broadcastActionClicked;
			return this;
		}

		public Builder setBroadcastActionDismissed( String broadcastActionDismissed )
		{
			mBroadcastActionDismissed = broadcastActionDismissed;
			return this;
		}

		public Builder( Context context, Notification notification, int uniqueNotificationID )
		{

			mNotification = notification;
			mUniqueNotificationID = uniqueNotificationID;
		}

		/**
		 * Copies the builder's settings into a new NotificationInfo. The same Notification object
		 * is stored, not a copy, so clearing its auto-cancel flag here and the scheduler's later
		 * setting of contentIntent and deleteIntent both act on the caller's instance.
		 */
		public NotificationInfo build()
		{
			NotificationInfo ni = new NotificationInfo();

			// prevent "flag clear on click"
			mNotification.flags = (mNotification.flags & ~Notification.FLAG_AUTO_CANCEL);
			ni.notification = mNotification;

			ni.uniqueNotificationID = mUniqueNotificationID;

			// Null actions become empty strings, so the scheduler can test them with isEmpty and
			// treat an empty action as no broadcast.
			if ( mBroadcastActionClicked == null )
			{
				ni.broadcastActionClicked = "";
			}
			else
			{
				ni.broadcastActionClicked = mBroadcastActionClicked;
			}

			if ( mBroadcastActionDismissed == null )
			{
				ni.broadcastActionDismissed = "";
			}
			else
			{
				ni.broadcastActionDismissed = mBroadcastActionDismissed;
			}

			ni.scheduleTime = mScheduleTime;

			// An interval with no count means one reminder: count 0 with interval 60000 gives
			// repeatMaxCount 1. A positive count with a positive interval is kept as is. A
			// non-positive interval leaves both fields at 0, so count 3 with interval 0 yields no
			// reminders.
			if ( mRepeatMaxCount == 0 && mRepeatInterval > 0 )
			{
				ni.repeatMaxCount = 1;
				ni.repeatIntervalMillis = mRepeatInterval;
			}
			else if ( mRepeatMaxCount > 0 && mRepeatInterval > 0 )
			{
				ni.repeatMaxCount = mRepeatMaxCount;
				ni.repeatIntervalMillis = mRepeatInterval;
			}

			return ni;
		}
	}
}
