/*
 * Base implementation of Applet that concrete applets extend: it takes its identity, triggers,
 * event ids, dates and completion limit from the Manifest and keeps runtime state in two places.
 * The presentation flag, next notification time and completion count are persisted in
 * Configuration under keys that end with the applet uid, so they outlive the instance. The event
 * buffer and the computation, metadata and premature-flush flags live only in memory. Events come
 * in through addEvent, are filtered by trigger, test mode and presentation state, then buffered
 * and written to newdata.json by flushEvents. Alarms are armed through AlarmManager at the
 * persisted next notification time, and file paths all live under files/www/applets/<uid>.
 */
package com.soltenix.mobilemonitor.applet.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.applet.utils.AppletUtils;
import com.soltenix.mobilemonitor.applet.utils.AppletValues;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.services.AppletService;
import com.soltenix.mobilemonitor.ui.SurveyActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractApplet implements Applet
{
    protected static final String LOG_TAG = AbstractApplet.class.getName();
    protected static int PENDING_APPLET_NOTIFICATION_ID = 2000;

    private final Context context;
    private final Manifest manifest;
    private final AlarmManager alarmManager;
    /**
     * Holds the intent last passed to addPendingIntent so cancelPendingIntent can cancel it later;
     * it stays null until then.
     */
    private PendingIntent pendingIntent;

    protected boolean hasMetaData;
    protected boolean inComputation;
    /**
     * Set when an overflowing buffer was written to disk outside a computation, so hasNewEvents
     * still reports data after the buffer is emptied; resetNewData clears it.
     */
    protected boolean flushedPrematurely;
    protected final boolean inTestMode;
    /**
     * Events not yet written to newdata.json; flushEvents empties it, and the synchronized methods
     * guard it with the instance lock.
     */
    protected final List<AppletUtils.Event> eventBuffer;
    private boolean hasNotificationRequest;
    /**
     * Keyed by the locale strings listed in the manifest's localization; filled once in the
     * constructor and only read afterwards.
     */
    protected final Map<String, Language> languages;

    /**
     * The manifest must be non-null, since its localization list and survey id are read here to
     * load one Language per listed locale; a locale listed twice simply overwrites its entry.
     */
    protected AbstractApplet(Context context, Manifest manifest)
    {
        this.context = context;
        this.manifest = manifest;

        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        this.hasMetaData = Boolean.FALSE;
        this.inComputation = Boolean.FALSE;
        this.flushedPrematurely = Boolean.FALSE;
        this.inTestMode = Boolean.FALSE;
        this.eventBuffer = new ArrayList<AppletUtils.Event>();
        this.hasNotificationRequest = false;
        this.languages = new HashMap<String, Language>();

        for (String locale : this.getManifest().getLocalization())
        {
            this.languages.put(locale, AppletUtils.getLanguage(context, this.getManifest().getSurveyId(), locale));
        }
    }

    @Override
    public boolean isAppletAbleToBeScheduled()
    {
        boolean result = false;

        // Only applets with an active TIME trigger are schedulable. An applet that is in its
        // period but invalid or without a TIME trigger falls to the last branch and keeps its
        // stored notification time.
        if (this.isInValidPeriodAndMaxCount() && this.isValid() && this.isTriggerActive(Manifest.TriggerType.TIME))
        {
            //schedule this applet if it's still inside its start and end date

            result = true;
        }
        else if (!this.isInValidPeriodAndMaxCount())
        {
            //if the applet is out of its valid period, reset the nextNotificationTime

            LeoLog.d(LOG_TAG, "Applet '"+ this.getUid() + "' cannot be scheduled because it is out of valid period.");
            // -1 is the same value getNextNotificationTime returns when nothing is stored, and
            // toString shows any value of 0 or less as unscheduled.
            this.setNextNotificationTime(-1);

            result = false;
        }
        else
        {
            LeoLog.d(LOG_TAG, "Skip sheduling of applet '" + this.getUid() + "'");
        }

        return result;
    }

    @Override
    public String getType()
    {
        return this.manifest.getAppletType();
    }

    /**
     * This method tests - if
     *
     *  - the Manifest is valid
     *  - the Manifest contains a supported and valid triggerType
     *
     *  if one of these criteria are not full filled, the method returns false.
     *  if not, the method returns true.
     */
    @Override
    public boolean isValid()
    {
        // A valid manifest is needed first; after that, the core applet uid (compared
        // case-insensitively) passes even without any trigger, while every other applet needs at
        // least one active trigger whose own settings are valid.
        final boolean booleanValue;

        if (!this.getManifest().isValid())
        {
            LeoLog.e(LOG_TAG, String.format("Manifest of applet '%s' is not valid.", this.getUid()));

            booleanValue =  Boolean.FALSE;
        }
        else if (this.getUid().equalsIgnoreCase("com.soltenix.applet.core") ||
                 this.isTriggerActive(Manifest.TriggerType.MANUAL) ||
                 this.isTriggerActive(Manifest.TriggerType.EVENT) ||
                 this.isTriggerActive(Manifest.TriggerType.TIME) )
        {
            booleanValue = Boolean.TRUE;
        }
        else
        {
            LeoLog.e(LOG_TAG, String.format("There is no valid triggertype for applet '%s'.",
                    this.getUid()));

            booleanValue = Boolean.FALSE;
        }

        return booleanValue;
    }

    @Override
    public boolean isInValidPeriodAndMaxCount()
    {
        // The dates are parsed again from the manifest on each call, and an unparseable date comes
        // back as null, which makes the result false.
        final Date startDate = this.getStartDate();
        final Date endDate = this.getEndDate();
        final Date currentDate = new Date(System.currentTimeMillis());
        final int currentCount = this.getCurrentCompletions();
        // A non-numeric maxcounter throws NumberFormatException here; -1 means unlimited. With
        // maxCount 3, two completions pass (2 < 3) and three fail. The start and end bounds are
        // exclusive, so the exact start or end instant is out of period.
        final int maxCount = Integer.parseInt(this.manifest.getMaxcounter());

        // is the currentDate between the startdate and the enddate
        // and the maximum count not reached OR unlimited surveys. An unparseable date is out of
        // period.
        return startDate != null && endDate != null &&
               currentDate.after(startDate) &&
               currentDate.before(endDate) &&
               (currentCount < maxCount || maxCount == -1);

    }

    @Override
    public String getMajorVersion()
    {
        return this.manifest.getMajorVersion();
    }

    @Override
    public String getMinorVersion()
    {
        return this.manifest.getMinorVersion();
    }

    @Override
    public String getUid()
    {
        return this.manifest.getSurveyId();
    }

    @Override
    public Manifest getManifest()
    {
        return this.manifest;
    }

    @Override
    public synchronized boolean isInPresentation()
    {
        // The flag is persisted per uid with a default of false, so a presentation state survives
        // a restart until setPresentation changes it.
        return Configuration.getBooleanSetting("SURVEY_IN_PRESENTATION_" + this.getUid(), false);
    }

    @Override
    public synchronized void setPresentation(boolean inPresentation)
    {
        Configuration.persist(this.context, "SURVEY_IN_PRESENTATION_" + this.getUid(), String.valueOf(inPresentation));
    }

    @Override
    public boolean isTriggerActive(Manifest.TriggerType triggerType)
    {
        // A trigger counts as active only if the manifest lists its enum name, in any letter case,
        // and triggerTypeIsValid accepts its settings. A null trigger array gives false.
        final String triggerName = triggerType.name();
        final String[] activatedTriggerArray = this.getManifest().getActivatedTrigger();

        if (null != activatedTriggerArray)
        {
            for (String activatedTrigger : activatedTriggerArray)
            {
                if (activatedTrigger.equalsIgnoreCase(triggerName) && this.triggerTypeIsValid(triggerType))
                {
                    return Boolean.TRUE;
                }
            }
        }

        return Boolean.FALSE;
    }

    private boolean triggerTypeIsValid(Manifest.TriggerType triggerType)
    {
        final boolean booleanValue;

        // TIME needs a valid cron expression and EVENT a valid events array, while MANUAL needs
        // nothing; any other enum constant is rejected.
        switch (triggerType)
        {
            case TIME:
                booleanValue = this.getManifest().cronexIsValid();
                break;
            case EVENT:
                booleanValue = this.getManifest().eventsArrayIsValid();
                break;
            case MANUAL:
                booleanValue = Boolean.TRUE;
                break;
            default:
                booleanValue = Boolean.FALSE;
                break;
        }

        return booleanValue;
    }

    /**
     * The alarm time is read from Configuration, so setNextNotificationTime must be called before
     * this for the alarm to be armed at the intended moment.
     */
    protected void addPendingIntent(PendingIntent pendingIntent)
    {
        this.pendingIntent = pendingIntent;

        this.setAlarmManager(this.pendingIntent);
    }

    protected void cancelPendingIntent()
    {
        // Does nothing if no intent was ever added. Otherwise it cancels both the PendingIntent
        // and the alarm registered with it.
        if (this.pendingIntent != null)
        {
            this.pendingIntent.cancel();
            this.alarmManager.cancel(this.pendingIntent);
        }
    }

    private void setAlarmManager(PendingIntent pendingIntent)
    {
        // AlarmManager.RTC takes a wall-clock time in milliseconds and does not wake a sleeping
        // device.
        this.alarmManager.set(AlarmManager.RTC, this.getNextNotificationTime(), pendingIntent);
    }

    /**
     * @param type
     * @return True, if it recordsEvent with "type"
     */
    @Override
    public Boolean recordsEvent(int type)
    {
        // A linear scan of the manifest's event ids; an empty id array means no event type is
        // recorded.
        for (int event : this.manifest.getEvents())
        {
            if (event == type)
            {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * If the EVENT trigger of this applet is active,
     * recordsEvent with eventtype and is not in presentation,
     * the event is added to the list of events this applet stores locally.
     *
     * @param event
     */
    @Override
    public synchronized void addEvent(AppletUtils.Event event)
    {
        //the EVENT trigger must be active and valid for this applet
        if (this.isTriggerActive(Manifest.TriggerType.EVENT) && this.recordsEvent(event.eventtype))
        {
            // In test mode only test events are kept. Outside test mode every matching event is
            // kept, test events included.
            if (this.inTestMode())
            {
                if (event.isTestEvent)
                {
                    LeoLog.d(LOG_TAG, "Applet '"+ this.getUid() + "' recorded an test event: " + event.timestamp + "," + event.eventtype + "," + event.data);

                    this.addEventToBufferIfAppletIsNotInPresentation(event);
                }
                else
                {
                    LeoLog.d(LOG_TAG, "Applet '"+ this.getUid() + "' dropped a non test event: " + event.timestamp + "," + event.eventtype + "," + event.data);
                }
            }
            else
            {
                LeoLog.d(LOG_TAG, "Applet '"+ this.getUid() + "' recorded an event: " + event.timestamp + "," + event.eventtype + "," + event.data);

                this.addEventToBufferIfAppletIsNotInPresentation(event);
            }
        }
    }

    public synchronized void addEventToBufferIfAppletIsNotInPresentation(AppletUtils.Event event)
    {
        // Events that arrive while the applet is in presentation are dropped, not delayed.
        if (!this.isInPresentation())
        {
            this.eventBuffer.add(event);

            // The flush happens only when the size is strictly greater than EVENT_BUFFERSIZE, so
            // with a limit of 100 the 101st event triggers it. During a computation the buffer
            // keeps growing without a flush.
            if (this.eventBuffer.size() > AppletValues.EVENT_BUFFERSIZE && !this.inComputation)
            {
                this.flushEvents();
                this.flushedPrematurely = Boolean.TRUE;
            }
        }
    }

    /**
     * This function flushes all events to the file system,
     * so that the event data is persisted.
     */
    @Override
    public synchronized void flushEvents()
    {
        // Writes the buffered events to newdata.json with the flag TRUE, whereas resetNewData
        // writes an empty list to the same file with the flag FALSE. The buffer is then cleared,
        // so nothing is written twice.
        AppletUtils.persistEventsToJson(this.context, this.eventBuffer, this.getUid(), "newdata.json", Boolean.TRUE);
        this.eventBuffer.clear();
    }

    @Override
    public void resetMetaData()
    {
        AppletUtils.persistEventsToJson(this.context, new ArrayList<AppletUtils.Event>(), this.getUid(), "metadata.json", Boolean.FALSE);
        // Writes an empty list to metadata.json and drops the in-memory marker, so hasMetaData is
        // false until setHasMetaData is called again.
        this.hasMetaData = Boolean.FALSE;
    }

    @Override
    public void resetNewData()
    {
        AppletUtils.persistEventsToJson(this.context, new ArrayList<AppletUtils.Event>(), this.getUid(), "newdata.json", Boolean.FALSE);
        // Clears the premature-flush marker, so hasNewEvents afterwards depends only on the
        // in-memory buffer.
        this.flushedPrematurely = Boolean.FALSE;
    }

    @Override
    public void setUserData(SurveyActivity.UserDataProperties userDataProperties)
    {
        AppletUtils.writeUserDataToJson(this.context, userDataProperties, this.getUid(), "userdata.json");
    }

    /**
     *
     * @return the applets icon or, if none is found, the default icon
     */
    @Override
    public Bitmap getIcon()
    {
        final Bitmap icon;

        try
        {
            // The icon is expected at files/www/applets/<uid>/res/icon.png. An exception while
            // decoding and a null result both fall back to the bundled default icon.
            String absolutePath = this.context.getApplicationContext().getFilesDir() + "/www/applets/" + this.getUid() + "/res/icon.png";

            icon = BitmapFactory.decodeFile(absolutePath);
        }
        catch (Exception e)
        {
            final Bitmap defaultIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_icon_applet);

            LeoLog.e(LOG_TAG, "No icon for applet '"+ this.getUid() + "' found. Using default icon.");

            return defaultIcon;
        }

        // decodeFile returns null if the file is missing or cannot be decoded
        if (icon == null)
        {
            LeoLog.e(LOG_TAG, "No icon for applet '"+ this.getUid() + "' found. Using default icon.");

            return BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_icon_applet);
        }

        return icon;
    }

    @Override
    public String getString(Locale locale, String key)
    {
        String localizedString = null;

        // Lookup order: the locale's language code, then "en", then any loaded language in HashMap
        // iteration order, then the placeholder "<locale>.<key>", e.g. "de_DE.title".
        if (this.languages.containsKey(locale.getLanguage()))
        {
            localizedString = this.languages.get(locale.getLanguage()).getValues().get(key);
        }

        if (localizedString == null && this.languages.containsKey("en"))
        {
            localizedString = this.languages.get("en").getValues().get(key);
        }

        if (localizedString == null)
        {
            for (Language language : this.languages.values())
            {
                localizedString = language.getValues().get(key);

                if (localizedString != null)
                {
                    break;
                }
            }
        }

        if (localizedString == null)
        {
            LeoLog.d(LOG_TAG, "Localized string for key '" + key + "' not found.");

            // Locale.toString() supplies the prefix, so a missing key shows up in the UI as a
            // visible placeholder instead of null.
            localizedString = locale + "." + key;
        }

        return localizedString;
    }

    /*
     * Returns the paths of all files in the applet's test folder.
     */
    @Override
    public String[] getTestFiles()
    {
        final String testFolderPath = this.context.getApplicationContext().getFilesDir() + "/www/applets/" + this.getUid() + "/test";
        final File testFolder = new File(testFolderPath);
        // File.list returns null when the folder is missing or cannot be read, which gives an
        // empty array here; the order of the names is not guaranteed.
        final String[] filenameList = testFolder.list();
        final String[] resultArray;

        if (null != filenameList)
        {
            resultArray = new String[filenameList.length];

            for (int i = 0 ; i < filenameList.length ; i++)
            {
                //map filenames to filepaths
                resultArray[i] = testFolderPath + "/" + filenameList[i];
            }
        }
        else
        {
            resultArray = new String[0];
        }

        return resultArray;
    }

    @Override
    public boolean hasNewEvents()
    {
        // True while events are buffered, or after an automatic flush that resetNewData has not
        // yet cleared.
        return this.eventBuffer.size() > 0 || this.flushedPrematurely;
    }

    @Override
    public String toString()
    {
        final StringBuffer buffer = new StringBuffer(300);

        buffer.append("applet '" + this.manifest.getSurveyId() + "'");

        // The core applet is shown by id only.
        if (!this.getUid().equalsIgnoreCase("com.soltenix.applet.core"))
        {
            buffer.append(" | version " + this.getMajorVersion() + "." + this.getMinorVersion());
            buffer.append(" | supportedTriggers: ");

            if (this.isTriggerActive(Manifest.TriggerType.MANUAL))
            {
                buffer.append(Manifest.TriggerType.MANUAL.name() + " ");
            }
            if (this.isTriggerActive(Manifest.TriggerType.EVENT))
            {
                buffer.append(Manifest.TriggerType.EVENT.name() + " ");
            }
            if (this.isTriggerActive(Manifest.TriggerType.TIME))
            {
                buffer.append(Manifest.TriggerType.TIME.name() + " ");
            }

            buffer.append("| recording events: ");

            int[] recordingEvents = this.manifest.getEvents();

            for (int i = 0; i < recordingEvents.length; i++)
            {
                if (i != 0)
                {
                    buffer.append(" , ");
                }
                buffer.append(recordingEvents[i]);
            }

            buffer.append(" | successfully answered: ").append(this.getCurrentCompletions());
            buffer.append(" of ");
            buffer.append(this.manifest.getMaxcounter());

            // Any stored time of 0 or less, including the -1 default, is shown as unscheduled.
            if (this.getNextNotificationTime() > 0)
            {
                buffer.append(" | next notification: ").append(new Date(this.getNextNotificationTime()));
            }
            else
            {
                buffer.append(" | next notification: unscheduled");
            }

            buffer.append(" | events in buffer: ").append(this.eventBuffer.size());
            buffer.append(" | in test mode: ").append(this.inTestMode);
            buffer.append(" | has meta data: ").append(this.hasMetaData);
            buffer.append(" | in presentation: ").append(this.isInPresentation());
            buffer.append(" | in computation: ").append(this.inComputation);
        }

        return buffer.toString();
    }

    /**
     * Sets the flag 'inComputation'. Always returns true.
     */
    @Override
    public synchronized boolean setComputation(boolean inComputation)
    {
        // While this is true, addEventToBufferIfAppletIsNotInPresentation never flushes
        // automatically, however large the buffer grows.
        this.inComputation = inComputation;

        return Boolean.TRUE;
    }

    @Override
    public synchronized boolean isInComputation()
    {
        return this.inComputation;
    }

    @Override
    public void setHasMetaData(boolean hasMetaData)
    {
        this.hasMetaData = hasMetaData;
    }

    @Override
    public boolean hasMetaData()
    {
        return this.hasMetaData;
    }

    @Override
    public boolean inTestMode()
    {
        return this.inTestMode;
    }

    @Override
    public Date getStartDate()
    {
        // Minute-precision pattern parsed in the device's default time zone. On failure the error
        // is logged and null is returned, which puts the applet out of its period.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        Date startDate = null;

        try
        {
            startDate = sdf.parse(this.manifest.getStartdate());
        }
        catch (ParseException e)
        {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
        }

        return startDate;
    }

    @Override
    public Date getEndDate()
    {
        // Same pattern and null-on-failure rule as getStartDate.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        Date endDate = null;

        try
        {
            endDate = sdf.parse(this.manifest.getEnddate());
        }
        catch (ParseException e)
        {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
        }

        return endDate;
    }

    @Override
    public long getNextNotificationTime()
    {
        // "-1" is the default when no time is stored; a stored value that is not numeric throws
        // NumberFormatException.
        return Long.parseLong(Configuration.getSetting("SURVEY_NEXT_NOTIFICATION_TIME_" + this.getUid(), "-1"));
    }

    @Override
    public void setNextNotificationTime(long time)
    {
        Configuration.persist(this.context, "SURVEY_NEXT_NOTIFICATION_TIME_" + this.getUid(), String.valueOf(time));
    }

    @Override
    public int getCurrentCompletions()
    {
        // Only read here; the count defaults to 0 when nothing is stored under this uid's key.
        return Configuration.getIntSetting("COUNT_SURVEY_" + this.getUid(), 0);
    }

    @Override
    public void schedule()
    {
        // Scheduling is delegated to AppletService, which gets the uid as an extra and handles the
        // intent asynchronously after startService returns.
        final Intent intent = new Intent("com.soltenix.mobilemonitor.INTENT_SCHEDULE_SURVEY");

        intent.putExtra("com.soltenix.mobilemonitor.appletUid", this.getUid());
        intent.setClass(this.context, AppletService.class);

        this.context.startService(intent);
    }

    /**
     * This method is called with the returning data
     * of the Trigger -> is implemented by the Applets
     *
     * @param result The JSON string that came from the WebView with the result data.
     */
    @Override
    public void onComputeFinish(String result)
    {
        //nothing to implement here
    }

    /**
     * This method is called if the Applet gets deactivated.
     */
    @Override
    public void onDeactivate()
    {
        // to be overridden if needed
    }

    /**
     * @return the URLString to trigger this applet
     */
    @Override
    public String getTriggerUrl()
    {
        // Builds the path from the package name, unlike getIndexPath, which uses getFilesDir. The
        // query is command=trigger, e.g. for uid x it ends in
        // /files/www/applets/x/index.html?command=trigger.
        final StringBuffer url = new StringBuffer();

        url.append("file:///data/data/");
        url.append(this.context.getApplicationContext().getPackageName());
        url.append("/files/www/applets/");
        url.append(this.getUid());
        url.append("/");
        url.append("index.html");
        url.append("?command=trigger");

        return url.toString();
    }

    @Override
    public String getIndexPath()
    {
        // Same index.html as getTriggerUrl, but with command=survey and a root taken from
        // getFilesDir.
        StringBuffer path = new StringBuffer();

        path.append("file://");
        path.append(this.context.getFilesDir());
        path.append("/www/applets/");
        path.append(this.getUid());
        path.append("/");
        path.append("index.html");
        path.append("?command=survey");

        return path.toString();
    }

    @Override
    public boolean hasNotificationRequest()
    {
        // Kept only in memory and changed only through setHasNotificationRequest, so it resets to
        // false whenever a new instance is created.
        return this.hasNotificationRequest;
    }

    public void setHasNotificationRequest(boolean hasNotificationRequest)
    {
        this.hasNotificationRequest = hasNotificationRequest;
    }
}
