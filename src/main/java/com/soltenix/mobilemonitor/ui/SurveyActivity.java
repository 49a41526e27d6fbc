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
import com.soltenix.mobilemonitor.applet.queue.AppletProcessQueue;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;
import com.renvovia.DroidGap;

import java.util.HashMap;
import java.util.Map;

/**
 * SurveyActivity is used to display the local web views. It inherits from PhoneGap's DroidGap activity to allow extension of the web view's function. Web views are used to capture survey input. The
 * activity shows the index page of an {@link com.soltenix.mobilemonitor.applet.core.Applet} and finishes when the FINISH_APPLET broadcast for that applet is received.
 */
public final class SurveyActivity extends DroidGap
{

    /**
     * Class Name used as log tag output by android
     */
    private static final String LOG_TAG = SurveyActivity.class.getName();

    /**
     * Boolean state variable to ensure states
     */
    private Boolean surveyFinished;

    /**
     * The UID of the Applet
     */
    private String appletUid;

    /**
     * When the activity is first created, load the applet's index page passed with the launching intent.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.init() comes after this and creates appView, so every appView call in this method
        // must follow it.
        super.onCreate(savedInstanceState);

        // Remove the window background
        this.getWindow().setBackgroundDrawable(null); 
        
        // Enable PhoneGap
        super.init();

        // Clear the webview cache
        appView.clearCache(true);
        
        // Make webview background transparent, so that web app can show background (for fade effects )
        appView.setBackgroundColor(0x00000000);
         
        // Enable JS on the view.
        appView.getSettings().setJavaScriptEnabled(true);
        
        // Enable DOM storage using PhoneGap
        appView.getSettings().setDomStorageEnabled(true);

        appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Listen for the FINISH_APPLET broadcast
        initLocalBroadcastReceiver();
        
        // Read the applet data from the launching intent
        Intent intent = getIntent();
        
        
        // The launching intent must carry both the index path and the applet UID extras.
        // getExtras() returns null when there are none.
        String indexPagePath = intent.getExtras().getString("com.soltenix.mobilemonitor.appletIndex");
        
        // Store the UID of the applet being shown
        this.appletUid = intent.getExtras().getString("com.soltenix.mobilemonitor.appletUid");       
        // Stays false until FINISH_APPLET for this applet arrives. onDestroy reads it to decide
        // whether to report a premature close.
        this.surveyFinished = Boolean.FALSE;
        
        // Added before loadUrl below, so the page's scripts can already find AndroidInterface when
        // they run.
        this.appView.addJavascriptInterface(new SurveyActivityWebViewInterface(), "AndroidInterface");

        StringBuffer waypointMessage = new StringBuffer();
        
        // The registry must hold an applet for this UID. Its version goes into the waypoint, and
        // setUserProperties uses it as well.
        Applet applet = AppletRegistry.getInstance(this).getApplet(this.appletUid);  
        
        // For example, UID "abc" with version 1.2 gives "abc v1.2".
        waypointMessage.append(appletUid);
        waypointMessage.append(" v");
        waypointMessage.append(applet.getMajorVersion());
        waypointMessage.append(".");
        waypointMessage.append(applet.getMinorVersion());
        
        WaypointManager.getInstance(this).add(new WaypointManager.Waypoint(WaypointManager.WaypointType.SURVEY_STARTED, waypointMessage.toString()));
        
        // User data is attached to the applet before it is queued and its page loads.
        setUserProperties();
        
        AppletProcessQueue.getInstance().addPresentationItem(this, appletUid);

        // Load the applet's index page as main web view
        super.loadUrl(indexPagePath);
    }

    /**
     * Log message onResume call.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        LeoLog.w(LOG_TAG, "onResume() called");
    }

    /**
     * Called when the activity will be destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (localBroadcastReceiver!=null)
        {
        	LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(localBroadcastReceiver);
        }
        
        // Any end other than the matching FINISH_APPLET reports the applet as closed prematurely.
        // This includes back navigation and the system destroying the activity.
        if(!this.surveyFinished)
        {
            Intent intent = new Intent("com.soltenix.mobilemonitor.CLOSE_APPLET_PREMATURELY");
            intent.putExtra("com.soltenix.mobilemonitor.appletUid", this.appletUid);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Initialize local broadcast receiver. Actions managed: FINISH_APPLET
     */
    private void initLocalBroadcastReceiver()
    {
        IntentFilter filter = new IntentFilter();
        // No need for a "CLOSE_APPLET" - Intent from this Activity, because onDestroy() will be called in all cases which triggers the corresponding Intent
        filter.addAction("com.soltenix.mobilemonitor.FINISH_APPLET");

        // Registered on the application context, the same context onDestroy unregisters from.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(localBroadcastReceiver, filter);
    }
    	    
    /**
     * Local broadcast receiver.
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {    
        	String action = intent.getAction();
            Bundle b = intent.getExtras();
            // Senders must attach extras with the applet UID. FINISH_APPLET broadcasts for other
            // applets fail the check below and are ignored.
            String intentAppletUID = b.getString("com.soltenix.mobilemonitor.appletUid");
            if(action.equalsIgnoreCase("com.soltenix.mobilemonitor.FINISH_APPLET"))
            {
                if (intentAppletUID.equals(appletUid))
                {
                    // Updates the survey notifications before this activity closes.
                    NotificationManagerImpl.getInstance(context).processNotificationRequest();
                    // Set before finish() so that the onDestroy which follows does not report a
                    // premature close.
                    surveyFinished = Boolean.TRUE;
                    SurveyActivity.this.finish();
                }
            }           
        }
    };

    /**
     * Internal local web view interface. Therefore only local return values and messages are valid
     */
    class SurveyActivityWebViewInterface extends AbstractAppletWebviewCommunication
    {
        /**
         * No return values are allowed
         * 
         * @param result JSON String
         */
        @Override
        @JavascriptInterface
        public void result(String result)
        {
            LeoLog.w(SurveyActivity.LOG_TAG, "No results should be logged here.");
        }

        /**
         * If any error is notified the error is logged to the log.
         * 
         * @param error Error text
         */
        @Override
        @JavascriptInterface
        public void error(String error)
        {
            LeoLog.e(SurveyActivity.LOG_TAG, "Error on SurveyActivity WebView. " + error);
        }

        /**
         * Return the UID of the Applet.
         * 
         * @return the UUID
         */
        @Override
        @JavascriptInterface
        public String getAppletUid()
        {
            return SurveyActivity.this.appletUid;
        }

        /**
         * Returns the Context of the SurveyActivity.
         * 
         * @return the context
         */
        @Override
        @JavascriptInterface
        public Context getContext()
        {
            return SurveyActivity.this;
        }

    }
    
    /**
     * Stores the keys userid, hhid, deviceid and advertiserid on the applet for this UID, which
     * must be registered.
     */
    private void setUserProperties()
    {
    	String userId = CommonUtils.getCurrentUser().getId();
    	String householdId = Configuration.getSetting("GFKHHID");

    	String deviceFmsId = CommonUtils.getFmsId(this.getApplicationContext());
    	String androidId = CommonUtils.getAndroidId(this.getApplicationContext());

    	UserDataProperties userdata = new UserDataProperties();
    	userdata.userData.put("userid", userId);
    	userdata.userData.put("hhid", householdId);
    	userdata.userData.put("deviceid", deviceFmsId);
    	userdata.userData.put("advertiserid", androidId);

    	AppletRegistry.getInstance(this.getApplicationContext()).getApplet(this.appletUid).setUserData(userdata);
    }    
     
    /**
     * Holder handed to the applet via setUserData. The map is public and mutable.
     */
    public static class UserDataProperties
    {
    	public Map<String,String> userData = new HashMap<String,String>();   
    }    
}
