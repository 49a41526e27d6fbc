package com.soltenix.mobilemonitor.common.notificationscheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Delivers all globally received broadcasts via a local (fast) broadcast to be handled by the service itself.
 */
public class NotificationSchedulerGlobalBroadcastReceiver
	extends BroadcastReceiver
{
	/**
	 * System broadcasts from alarms and notifications do not pass through LocalBroadcastManager,
	 * so the unchanged intent is relayed there.
	 */
	@Override
	public void onReceive( Context context, Intent rcvdIntent )
	{
		LocalBroadcastManager.getInstance(context).sendBroadcast(rcvdIntent);
	}
}
