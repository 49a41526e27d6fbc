/*
 * Posts and cancels the app's status-bar notifications: survey reminders while the app is in the
 * background, and software update and installation notices triggered by local broadcasts. One
 * shared instance comes from getInstance, and its constructor registers a single receiver for the
 * download-complete and update-available actions. Survey notifications go through
 * updateSurveyNotifications, which reads the survey count from AppletRegistry, cancels the
 * opposite variant, stores multipleSurvey and calls show, which posts the variant matching that
 * flag. surveyNotificationCount and multipleSurvey carry state between these calls, so hide and
 * show act on whatever the last update stored.
 */
package com.soltenix.mobilemonitor.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.common.CommonValues;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.services.GacelaService;
import com.soltenix.mobilemonitor.tasks.AppDownloadTask;

public class NotificationManagerImpl
{
    /**
     * The application's class name, used to identify log entries.
     */
    public static final String LOG_TAG = NotificationManagerImpl.class.getName();

    /**
     * Context used to build and post notifications.
     */
    private final Context context;

    /**
     * notification manager
     */
    private final NotificationManager notificationManager;

    /**
     * Created lazily by getInstance and kept afterwards; no code here resets it.
     */
    private static NotificationManagerImpl instance = null;

    /**
     * Indicates how many survey notification to be shown
     */
    private int surveyNotificationCount;

    /**
     * Indicates if multiple survey's are in the status queued
     */
    private boolean multipleSurvey = false;

    /**
     * Registering this.receiver works here because field initializers, including the receiver
     * declared further down, run before the constructor body. Both filters share that one
     * receiver, which branches on the action.
     */
    public NotificationManagerImpl(Context context)
    {
        this.context = context;
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter downloadCompleteFilter = new IntentFilter("com.soltenix.mobilemonitor.ACTION_DOWNLOAD_COMPLETE");
		LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, downloadCompleteFilter);

		IntentFilter updateAvailableFilter = new IntentFilter("com.soltenix.mobilemonitor.APP_UPDATE_AVAILABLE");
		LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, updateAvailableFilter);
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument. synchronized keeps two first callers from each building an instance and
     * registering the receiver twice.
     */
    public static synchronized NotificationManagerImpl getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new NotificationManagerImpl(context);
        }

        return instance;
    }

    /**
     * Remove a notification by its id
     *
     * @param notificationID
     */
    public void cancelNotificationById(int notificationID)
    {
        LeoLog.d(LOG_TAG, String.format("Deleting notification with id = %s", notificationID));
        this.notificationManager.cancel(notificationID);
    }

    /**
     * Add notification for queued items waiting for presentation
     *
     * @param notificationProperty
     *      containing id and notification
     */
    private void addNotification(NotificationProperty notificationProperty)
    {
        this.notificationManager.notify(notificationProperty.notificationID, notificationProperty.notification);
    }

    /**
     * Private class to hold notification and notification id
     */
    private class NotificationProperty
    {
        public final int notificationID;
        public final Notification notification;

        public NotificationProperty(int notificationID, Notification notification)
        {
            this.notificationID = notificationID;
            this.notification = notification;
        }
    }

    /**
     * Updates the survey notifications for the current presentation queue.
     */
    public void processNotificationRequest()
    {
        updateSurveyNotifications();
    }

    /**
     * Re-posts the survey notifications while the app is not in the foreground.
     */
    public boolean scheduleReminderNotification()
    {
        boolean result = false;
        // Re-posting needs the app in the background and hide() reporting a nonzero count from the
        // previous update. hide cancels both survey notifications first, then
        // updateSurveyNotifications refreshes the count and posts whichever variant now fits. If
        // either check fails, nothing changes and false is returned.
        if ((Configuration.getBooleanSetting("APP_IN_FOREGROUND") == false) && hide())
        {
            result = updateSurveyNotifications();
        }

        return result;
    }

    /**
     * After change of the applet presentation list, check if update of notification is necessary.
     * @return true if update was successful
     */
    private boolean updateSurveyNotifications()
    {
        boolean result = false;
        // The count is re-read on every update and kept in the field so that hide() can later tell
        // whether a survey notification may be showing.
        surveyNotificationCount = AppletRegistry.getInstance(context).getSurveysInPresentationCount();

        // While the app is in the foreground only the count is refreshed; no notification is
        // cancelled or posted.
        if (Configuration.getBooleanSetting("APP_IN_FOREGROUND") == false)
        {
            // With 2 or more surveys, the single-survey notification is removed and the multiple
            // one posted; with exactly 1, the reverse happens. With 0, nothing is cancelled or
            // posted and false is returned, so any existing notification stays.
            if (surveyNotificationCount>1)
            {
                cancelNotificationById(CommonValues.APPLET_PRESENTATION_SINGLE_SURVEY_NOTIFICATION_ID);
                multipleSurvey = Boolean.TRUE;
                result = show();
            }
            else if (surveyNotificationCount==1)
            {
                cancelNotificationById(CommonValues.APPLET_PRESENTATION_MULTIPLE_SURVEYS_NOTIFICATION_ID);
                multipleSurvey = Boolean.FALSE;
                result = show();
            }
        }
        return result;
    }

    public boolean hide()
    {
        boolean result = true;
        // A count of 0 from the last update leaves both IDs alone and returns false, telling
        // scheduleReminderNotification not to re-post.
        if (surveyNotificationCount>0)
        {
            this.notificationManager.cancel(CommonValues.APPLET_PRESENTATION_MULTIPLE_SURVEYS_NOTIFICATION_ID);
            this.notificationManager.cancel(CommonValues.APPLET_PRESENTATION_SINGLE_SURVEY_NOTIFICATION_ID);
        }
        else
        {
            result = false;
        }

        return result;
    }

    public boolean show()
    {
        boolean result = true;

        // Posting needs more than one active applet in AppletRegistry. With one or none, nothing
        // is posted and false is returned, even though updateSurveyNotifications has already
        // cancelled the other variant.
        if (AppletRegistry.getInstance(this.context).getActiveApplets().size() > 1)
        {
            // The flag stored by updateSurveyNotifications chooses both the ID and the text, so
            // each variant replaces only its own earlier notification.
            if (multipleSurvey)
            {
                NotificationProperty notificationProperty = new NotificationProperty(CommonValues.APPLET_PRESENTATION_MULTIPLE_SURVEYS_NOTIFICATION_ID, this.getSurveyNotification(true));
                addNotification(notificationProperty);
            }
            else if (!multipleSurvey)
            {
                NotificationProperty notificationProperty = new NotificationProperty(CommonValues.APPLET_PRESENTATION_SINGLE_SURVEY_NOTIFICATION_ID, this.getSurveyNotification(false));
                addNotification(notificationProperty);
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    private Notification getSurveyNotification(boolean multipleSurvey)
    {
        String revisedNotificationText = null;
        CharSequence contentTitle = this.context.getText(R.string.appName).toString(); // Title text of the notification
        Intent notificationIntent = new Intent(this.context, SurveyListActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (multipleSurvey)
        {
            revisedNotificationText = this.context.getResources().getString(R.string.notificationMultipleSurveysAreReadyForPresentation);
        }
        else if (!multipleSurvey)
        {
            revisedNotificationText = this.context.getResources().getString(R.string.notificationSingleSurveyIsReadyForPresentation);
        }

        Notification notification = new Notification(R.drawable.icon_notification, contentTitle, System.currentTimeMillis());
        // Request code 0 with no flags yields the same PendingIntent on every call, and tapping it
        // opens SurveyListActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this.context, contentTitle, revisedNotificationText, contentIntent);
        // Adds the default light behaviour on top of any defaults already set; no sound or
        // vibration defaults are added here.
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        return notification;
    }

    public void cancelUserIdentificationNotification()
    {
        notificationManager.cancel(CommonValues.USER_IDENTIFICATION_APPLET_NOTIFICATION_ID);
    }
    
    
    /** Broadcast receiver to receive calls.*/
    private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// An update notice first removes any pending installation notice, then posts the
			// update notification under its own ID.
			if(action.equals("com.soltenix.mobilemonitor.APP_UPDATE_AVAILABLE"))
			{
				cancelNotificationById(CommonValues.SOFTWARE_INSTALLATION_NOTIFICATION_ID);
				sendUpdateNotification();
			}
			else if(action.equals("com.soltenix.mobilemonitor.ACTION_DOWNLOAD_COMPLETE"))
			{
				// If the extra is missing, -1 is used and is still forwarded into the installation
				// notification's intent.
				long downloadID = intent.getLongExtra("downloadID", -1);
				sendInstallationNotificationWithDownloadID(downloadID);
			}
		}

	};

    private void sendInstallationNotificationWithDownloadID(long downloadID)
    {		
		// Posting under the fixed installation ID replaces any earlier installation notice, so
		// only the latest download is offered.
		Notification notification = buildInstallationNotificationForDownloadID(downloadID);
		NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.notify(CommonValues.SOFTWARE_INSTALLATION_NOTIFICATION_ID, notification);		
    }
    
	private Notification buildInstallationNotificationForDownloadID(long downloadID)
	{

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.icon_update);
		mBuilder.setContentTitle(context.getText(R.string.notificationTitleInstallUpdate).toString());
		mBuilder.setContentText(context.getText(R.string.notificationInstallationAvailable).toString());
		// Auto-cancel removes the notification from the status bar once the user taps it.
		mBuilder.setAutoCancel(true);

		Intent notificationIntent = new Intent(context, InstallationInstructionsActivity.class);
		notificationIntent.putExtra("downloadID", downloadID);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a tap
		// carries the newest downloadID rather than one from an earlier notice.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);

		return mBuilder.build();
	}
    
    private void sendUpdateNotification()
    {		
		Notification notification = buildUpdateNotification();
		NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.notify(CommonValues.SOFTWARE_UPDATE_NOTIFICATION_ID, notification);		
    }
    
	private Notification buildUpdateNotification()
	{

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.icon_update);
		mBuilder.setContentTitle(context.getText(R.string.notificationAppUpdateAvailable).toString());
		mBuilder.setContentText(context.getText(R.string.notificationTextAppUpdateAvailable).toString());
		mBuilder.setAutoCancel(true);

		Intent intent = new Intent(context, GacelaService.class);
		// Tapping starts GacelaService with the run-immediately action and the AppDownloadTask
		// class name as an extra, instead of opening a screen.
		intent.setAction("com.soltenix.mobilemonitor.ACTION_RUN_TASK_IMMEDIATELY");
		intent.putExtra("com.soltenix.mobilemonitor.INTENT_EXTRA_TASK_CLASS", AppDownloadTask.class.getName());
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);

		return mBuilder.build();
	}
}
