package com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper;

import android.content.Intent;

import com.soltenix.mobilemonitor.filemanager.WaypointManager;

/**
 * Turns a cookie touchpoint broadcast into a waypoint.
 */
public interface IMapper {

  /**
   * @return the action this mapper handles
   */
  String getIntent();

  /**
   * @return true if the intent was handled
   */
  boolean handleIntent(Intent intent, WaypointManager wayPointMgr);
}
