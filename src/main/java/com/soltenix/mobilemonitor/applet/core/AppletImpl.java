package com.soltenix.mobilemonitor.applet.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.applet.queue.AppletProcessQueue;
import com.soltenix.mobilemonitor.applet.utils.AppletUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.services.AppletService;

import java.util.Date;
import java.util.List;

/**
 * Concrete applet implementation.
 */
public final class AppletImpl extends AbstractApplet {

    private static final String LOG_TAG                                 = AppletImpl.class.getName();

    private final Manifest manifest;
    private final Context context;

    protected AppletImpl(final Context context, final Manifest manifest) {

        super(context, manifest);
        this.context = context;
        this.manifest = manifest;
    }

    @Override
    public void init() {
        // The core applet is never notified or scheduled from here; only other applets go through
        // the notification and timer logic.
        if (!getUid().equals("com.soltenix.applet.core")) {

            boolean notifyMissedWhileAppWasOffline = false;
            // A stored next notification time of zero or less means no alarm was ever set, so
            // nothing can have been missed.
            if (getNextNotificationTime() > 0) {
                final Date nextNotifyDate = new Date(getNextNotificationTime());
                final Date currentDate = new Date();

                // A stored time already in the past means the alarm came due while the app was not
                // running. The applet is then queued just as if it were in presentation.
                notifyMissedWhileAppWasOffline = nextNotifyDate.before(currentDate);
            }

            // Queueing a notification takes precedence. The time trigger is only scheduled when
            // nothing is queued now.
            if (isInValidPeriodAndMaxCount() && (isInPresentation() || notifyMissedWhileAppWasOffline)) {
                AppletProcessQueue.getInstance().addNotificationItem(context, getUid());
            } else if (isTriggerActive(Manifest.TriggerType.TIME)) {
                schedule();

                updateSurveyListUiItem();
            }
        }
    }

    /**
     * setAlarm and cancel previous set pending intent.
     * @param notificationTime time at which the user gets notified
     */
    @Override
    public void scheduleAlarm(final long notificationTime) {

        final Intent notifyIntent = new Intent("com.soltenix.mobilemonitor.INTENT_NOTIFY_USER_ABOUT_SURVEY");
        notifyIntent.putExtra("com.soltenix.mobilemonitor.appletUid", getUid());
        notifyIntent.setClass(context, AppletService.class);
        // The counter gives each alarm its own request code. Without it, intents differing only in
        // extras would resolve to the same PendingIntent. FLAG_ONE_SHOT lets it be sent only once.
        final PendingIntent appletServiceRequest = PendingIntent.getService(context, PENDING_APPLET_NOTIFICATION_ID++, notifyIntent, PendingIntent.FLAG_ONE_SHOT);

        // set last notification time. if app starts up next time next notification dont get skipped
        setNextNotificationTime(notificationTime);

        cancelPendingIntent();
        addPendingIntent(appletServiceRequest);

        // also update survey list
        updateSurveyListUiItem();

        LeoLog.d(AbstractApplet.LOG_TAG, "Scheduled applet '" + getUid() + "' to notify user on " +
                new Date(getNextNotificationTime()));
    }

    @Override
    public void onAlarm() {
        // Both checks are repeated when the alarm fires. The applet may have been deactivated, or
        // its period or count may have run out, since the alarm was set.
        if (AppletRegistry.getInstance(context).isActive(getUid()) && isInValidPeriodAndMaxCount()) {
            AppletProcessQueue.getInstance().addNotificationItem(context, getUid());
        }
    }

    /**
     * Applet view was updated.
     */
    @Override
    public void onViewUpdate() {
        updateSurveyListUiItem();
    }

    /**
     *  Update UI item in survey list.
     */
    private void updateSurveyListUiItem() {
        final Intent intent_ui = new Intent("com.soltenix.mobilemonitor.UPDATE_SURVEY_UI_ITEM");
        intent_ui.putExtra("com.soltenix.mobilemonitor.appletUid", getUid());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent_ui);
    }

    /**
     * Evaluate result handed back from applet computation.
     * @param result json string stating if ui should be presented and data to submit to server.
     */
    @Override
    public void onComputeFinish(final String result) {

        final List<AppletUtils.Event> newEventsToPersist = AppletUtils.readEventsFromJsonString(result);
        final boolean hasEvents = newEventsToPersist.size() > 0;
        if (hasEvents) {
            AppletUtils.persistEventsToJson(context, newEventsToPersist, getUid(), "metadata.json", Boolean.TRUE);
        }

        // Once hasMetaData is true it stays true. A result without events never clears it.
        if (!hasMetaData()) {
            setHasMetaData(hasEvents);
        }

        // reset not persisted events because key event types got calculated.
        resetNewData();

        final boolean showUi = AppletUtils.showAppletUI(result);

        // if ui should be shown put on processing queue and eventually user gets notified
        if (showUi && isInValidPeriodAndMaxCount()) {
            AppletProcessQueue.getInstance().addNotificationItem(context, getUid());
        }
    }
}
