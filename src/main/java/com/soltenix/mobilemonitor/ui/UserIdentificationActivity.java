/*
 * Shows an applet's user identification page in a transparent WebView, with a JavaScript bridge
 * attached and the applet seeded with user data before the page loads. The page path and applet
 * uid come from the launching intent's extras. The uid is kept in a field that both the broadcast
 * receiver and the bridge read. Presentation mode on the registry's user identification applet is
 * on while the activity is resumed, and off after it stops or after a matching close broadcast.
 */
package com.soltenix.mobilemonitor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import com.soltenix.mobilemonitor.applet.core.AbstractAppletWebviewCommunication;
import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.renvovia.DroidGap;

public final class UserIdentificationActivity extends DroidGap {

  private static final String LOG_TAG = UserIdentificationActivity.class.getName();

  /**
   * The applet's uid calling the UserIdentificationActivity.
   */
  private String appletUid;

  /**
   * Only a broadcast whose uid extra equals appletUid ends this activity, so close or finish
   * broadcasts meant for other applets are ignored.
   */
  private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      /*
       * Check if this applet was the one which launched this activity.
       */
      String intentAppletUID = intent.getExtras().getString("com.soltenix.mobilemonitor.appletUid");
      
      if (intentAppletUID.equals(appletUid)) {
        finish();
        setPresentationMode(false);
      }
    }
  };

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /*
     * Remove the window background.
     */
    getWindow().setBackgroundDrawable(null);

    // Every appView call below comes after init(), which is inherited from DroidGap.
    super.init();

    /*
     * Clean up the cache of the WebView.
     */
    appView.clearCache(true);
    /*
     * Make the background of the WebView transparent.
     */
    appView.setBackgroundColor(0x00000000);

    final WebSettings webSettings = appView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

    // Registered here and unregistered in onDestroy, so a matching broadcast can close the
    // activity for as long as it exists.
    initLocalBroadcastReceiver();

    final Intent intent = getIntent();
    final String indexPagePath = intent.getExtras().getString("com.soltenix.mobilemonitor.appletIndex");
    // Set before the bridge is attached and the page is loaded, so getAppletUid and the receiver
    // see this value.
    appletUid = intent.getExtras().getString("com.soltenix.mobilemonitor.appletUid");

    // Page scripts reach the bridge under the global name AndroidInterface.
    appView.addJavascriptInterface(new UserIdentificationActivityWebViewInterface(), "AndroidInterface");

    // The map holds four entries (user id, household setting, device id and Android id) and is
    // given to the applet before loadUrl runs.
    final SurveyActivity.UserDataProperties userDataProperties = new SurveyActivity.UserDataProperties();
    userDataProperties.userData.put("userid", CommonUtils.getCurrentUser().getId());
    userDataProperties.userData.put("hhid", Configuration.getSetting("GFKHHID"));
    userDataProperties.userData.put("deviceid", CommonUtils.getFmsId(getApplicationContext()));
    userDataProperties.userData.put("advertiserid", CommonUtils.getAndroidId(getApplicationContext()));

    final Applet applet = AppletRegistry.getInstance(getApplicationContext()).getApplet(appletUid);
    applet.setUserData(userDataProperties);

    /*
     * The WebViewInterface local class will listen for results from the
     * webview.
     */
    super.loadUrl(indexPagePath);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (localBroadcastReceiver != null) {
      LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(localBroadcastReceiver);
    }
  }

  @Override
  protected void onStop() {
    // Paired with onResume, so presentation mode is on only between resume and stop.
    super.onStop();
    /*
     * Already unset when finished through the broadcast receiver, but this
     * also covers leaving the activity in other ways.
     */
    setPresentationMode(false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setPresentationMode(true);
  }

  /**
   * Sets the presentation mode on/off.
   *
   * @param presentation
   *          true for on, false for off
   */
  private void setPresentationMode(final boolean presentation) {
    // Looks up the registry's user identification applet rather than the applet found by
    // appletUid. If there is none, this does nothing.
    final Applet applet = AppletRegistry.getInstance(this).getUserIdentificationApplet();

    if (applet != null) {
      applet.setPresentation(presentation);
    }
  }

  /**
   * Bridge methods run when page scripts call them. result only logs a warning because this page
   * is not expected to report results, and getAppletUid returns the uid read in onCreate.
   */
  class UserIdentificationActivityWebViewInterface extends AbstractAppletWebviewCommunication {
    @Override
    @JavascriptInterface
    public void result(final String jsonString) {
      LeoLog.w(LOG_TAG, "No results should be logged here.");
    }

    @Override
    @JavascriptInterface
    public void error(final String error) {
      LeoLog.e(LOG_TAG, "Error on SurveyActivity WebView. " + error);
    }

    @Override
    @JavascriptInterface
    public String getAppletUid() {
      return appletUid;
    }

    @Override
    @JavascriptInterface
    public Context getContext() {
      return UserIdentificationActivity.this;
    }
  }

  /**
   * Both actions go to the same receiver, which treats them alike once the uid matches.
   */
  private void initLocalBroadcastReceiver() {
    final IntentFilter filter = new IntentFilter();
    filter.addAction("com.soltenix.mobilemonitor.CLOSE_APPLET");
    filter.addAction("com.soltenix.mobilemonitor.FINISH_APPLET");

    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(localBroadcastReceiver, filter);
  }
}
