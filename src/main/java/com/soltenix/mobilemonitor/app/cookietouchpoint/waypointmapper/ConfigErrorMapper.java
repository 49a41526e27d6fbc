/*
 * Turns a config-error broadcast into a CONFIGURATION_FAILED waypoint whose text is the error
 * message carried in the intent's extras. The manager's receiver calls handleIntent and stops at
 * the first mapper that returns true.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper;

import android.content.Intent;

import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;

public class ConfigErrorMapper implements IMapper {
  private static final String LOG_TAG = ConfigErrorMapper.class.getName();

  @Override
  public String getIntent() {
    return "com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.CONFIG_ERROR";
  }

  @Override
  public boolean handleIntent(final Intent intent, final WaypointManager wayPointMgr) {
    boolean canHandleIntent = false;

    // Any other action returns false and records nothing, which lets the manager offer the intent
    // to the next mapper in its list.
    if (intent.getAction().equals("com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.CONFIG_ERROR")) {
      final String reason = intent.getExtras()
          .getString("com.soltenix.mobilemonitor.app.cookietouchpoint.intent.extra.ERROR_MESSAGE");
      final WaypointManager.Waypoint wayPoint = new WaypointManager.Waypoint(
          WaypointManager.WaypointType.CONFIGURATION_FAILED, reason);
      wayPointMgr.add(wayPoint);
      canHandleIntent = true;
      LeoLog.d(LOG_TAG, String.format("Logged waypoint %s", reason));
    }

    return canHandleIntent;
  }
}
