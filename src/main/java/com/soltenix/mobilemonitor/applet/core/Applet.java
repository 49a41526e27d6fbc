/*
 * Contract for every applet that the monitor manages. It covers identity and versions from the
 * manifest, validity and scheduling checks, the presentation and computation flags, event
 * recording and flushing, localized strings and the icon, persisted dates and notification times,
 * and the URLs for loading the applet's web page. AbstractApplet implements most of it on top of
 * Manifest and Configuration.
 */
package com.soltenix.mobilemonitor.applet.core;

import android.graphics.Bitmap;

import com.soltenix.mobilemonitor.applet.utils.AppletUtils;
import com.soltenix.mobilemonitor.ui.SurveyActivity;

import java.util.Date;
import java.util.Locale;

public interface Applet
{
    boolean isAppletAbleToBeScheduled();
    String getType();
    boolean isValid();
    boolean isInValidPeriodAndMaxCount();
    String getMajorVersion();
    String getMinorVersion();
    String getUid();

    Manifest getManifest();

    boolean isInPresentation();
    void setPresentation(boolean inPresentation);
    boolean isTriggerActive(Manifest.TriggerType type);

    /**
     * AbstractApplet implements neither scheduleAlarm, onAlarm, onViewUpdate nor init, so each
     * concrete applet must supply them.
     */
    void scheduleAlarm(long nextTriggerTime);
    void onAlarm();
    void onViewUpdate();

    Boolean recordsEvent(int type);
    void addEvent(AppletUtils.Event event);
    void flushEvents();
    void setUserData(SurveyActivity.UserDataProperties data);
    void resetMetaData();
    void resetNewData();

    Bitmap getIcon();
    String getString(Locale location, String key);

    String[] getTestFiles();
    boolean hasNewEvents();

    boolean setComputation(boolean inComputation);
    boolean isInComputation();
    void onComputeFinish(String data);

    void setHasMetaData(boolean hasMetaData);
    boolean hasMetaData();

    boolean inTestMode();

    Date getStartDate();
    Date getEndDate();
    long getNextNotificationTime();
    void setNextNotificationTime(long time);

    int getCurrentCompletions();

    void schedule();
    void init();

    void onDeactivate();

    String getTriggerUrl();
    String getIndexPath();

    boolean hasNotificationRequest();
}
