/*
 * Records a NOTIFICATION_OPENED waypoint when a notification-clicked broadcast arrives. The
 * waypoint text includes whether networking is available and the package name of the app that
 * would open a web URL by default. The browser comes from the package manager resolving a view
 * intent, and the network status comes from the injected common utilities. Both values also go
 * into a debug log line.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.soltenix.mobilemonitor.common.ICommonUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;

import javax.inject.Inject;

public class NotificationClickedMapper implements IMapper {
  private static final String LOG_TAG = NotificationClickedMapper.class.getName();
  private final PackageManager packageManager;
  private final ICommonUtils commonUtils;

  @Inject
  public NotificationClickedMapper(final PackageManager packageManager, final ICommonUtils commonUtils) {
    this.packageManager = packageManager;
    this.commonUtils = commonUtils;
  }

  @Override
  public String getIntent() {
    return "com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.NOTIFICATION_CLICKED";
  }

  @Override
  public boolean handleIntent(final Intent intent, final WaypointManager wayPointMgr) {
    boolean canHandleIntent = false;

    // Any other action returns false, so the manager can try the next mapper.
    if (intent.getAction().equals("com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.NOTIFICATION_CLICKED")) {
      // This value may be null. In that case String.format writes the word null into the waypoint
      // text.
      final String defaultWebBrowser = getDefaultWebBrowser();
      final boolean internetAvailable = commonUtils.isNetworkingAvailable();
      final WaypointManager.Waypoint wayPoint = new WaypointManager.Waypoint(
          WaypointManager.WaypointType.NOTIFICATION_OPENED,
          String.format(
              "User tapped on cookie touch point notification, internet connection available = %s, default browser=%s",
              internetAvailable, defaultWebBrowser));
      wayPointMgr.add(wayPoint);
      canHandleIntent = true;
      LeoLog.d(LOG_TAG, String.format("Logged waypoint %s, internet status=%s, default browser=%s",
          "com.soltenix.mobilemonitor.app.cookietouchpoint.intent.action.NOTIFICATION_CLICKED", internetAvailable,
          defaultWebBrowser));
    }

    return canHandleIntent;
  }

  /**
   * The default web browser can be defined as the app that opens when a random URL gets opened.
   * 
   * @return package name of the default browser, or <i>null</i>
   */
  private String getDefaultWebBrowser() {
    // The URL is used only as a sample web link, to see which activity handles viewing it.
    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://google.com"));
    final ResolveInfo resolveInfo = this.packageManager.resolveActivity(browserIntent,
        PackageManager.MATCH_DEFAULT_ONLY);
    if (resolveInfo == null || resolveInfo.activityInfo == null) {
      return null;
    }
    return resolveInfo.activityInfo.packageName;
  }
}
