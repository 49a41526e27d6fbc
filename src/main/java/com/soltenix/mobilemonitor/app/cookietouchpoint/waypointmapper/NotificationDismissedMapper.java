/*
 * Records a NOTIFICATION_DISMISSED waypoint with a fixed message when a notification-dismissed
 * broadcast arrives. It returns whether it handled the intent, so the manager's receiver can stop
 * searching its mapper list.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper;

import android.content.Intent;

import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;

public class NotificationDismissedMapper implements IMapper {
  private static final String LOG_TAG = NotificationDismissedMapper.class.getName();

  @Override
  public String getIntent() {
    return "com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.NOTIFICATION_DISMISSED";
  }

  @Override
  public boolean handleIntent(final Intent intent, final WaypointManager wayPointMgr) {
    boolean canHandleIntent = false;

    // Any other action returns false and adds nothing, which leaves the intent for the next
    // mapper.
    if (intent.getAction().equals("com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.NOTIFICATION_DISMISSED")) {
      final WaypointManager.Waypoint wayPoint = new WaypointManager.Waypoint(
          WaypointManager.WaypointType.NOTIFICATION_DISMISSED, "Cookie touch point notification deleted.");
      wayPointMgr.add(wayPoint);
      canHandleIntent = true;
      // The log line names the action, not the waypoint text.
      LeoLog.d(LOG_TAG,
          String.format("Logged waypoint %s",
              "com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.NOTIFICATION_DISMISSED"));
    }

    return canHandleIntent;
  }
}
