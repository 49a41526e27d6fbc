/*
 * Shows an applet's notification on the notification thread. At enqueue time, the constructor
 * marks the applet as presenting and sets its next notification time to -1. Later, work asks the
 * notification manager to process a request unless the applet has an active manual trigger, and
 * then triggers the applet's view update.
 */
package com.soltenix.mobilemonitor.applet.queue;

import android.content.Context;

import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.applet.core.Manifest;
import com.soltenix.mobilemonitor.ui.NotificationManagerImpl;

public class NotificationOperation extends AbstractQueueOperation {

    public static final String LOG_TAG = NotificationOperation.class.getName();
    private final Context context;
    private final String appletUid;

    protected NotificationOperation(Context context, String appletUid) {
        super(context);
        this.context = context;
        this.appletUid = appletUid;
        appletRegistry.getApplet(appletUid).setPresentation(Boolean.TRUE);
        appletRegistry.getApplet(appletUid).setNextNotificationTime(-1);
    }

    @Override
    protected void work() {

        Boolean isManual = appletRegistry.getApplet(appletUid).isTriggerActive(Manifest.TriggerType.MANUAL);
        if (!isManual) {
            NotificationManagerImpl.getInstance(context).processNotificationRequest();
        }

        // Fetched again after the manual check; the view update only runs when the registry still
        // returns an applet.
        final Applet triggeredApplet = appletRegistry.getApplet(appletUid);
        if (triggeredApplet != null) {
            triggeredApplet.onViewUpdate();
        }
    }

}
