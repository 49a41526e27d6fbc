/*
 * Presents an applet and blocks the work thread until the user closes it. At enqueue, the
 * constructor marks the applet as presenting. work registers a local broadcast receiver, triggers
 * the view update and then waits on a latch that only a close broadcast for this applet releases.
 * On a normal close, the receiver broadcasts the finish action, resets the applet's metadata and
 * presentation flag, raises the persisted completion counter and reschedules time-triggered
 * applets. A premature close only logs. The receiver is unregistered on every path.
 */
package com.soltenix.mobilemonitor.applet.queue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.applet.core.Manifest;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.util.concurrent.CountDownLatch;

public final class PresentationOperation extends AbstractQueueOperation {

    private static final String LOG_TAG = PresentationOperation.class.getName();

    private final String appletUid;
    private final Context context;

    /**
     * Latch to wait until the presentation has finished. It exists before the receiver is
     * registered, so a close that arrives at once is not lost.
     */
    private final CountDownLatch presentationLatch = new CountDownLatch(1);

    protected PresentationOperation(Context context, String appletUid) {
        super(context);
        this.context = context;
        this.appletUid = appletUid;
        // Set when the operation is built, not when it runs, so the computation check sees the
        // applet as presenting while this item still waits in the queue.
        appletRegistry.getApplet(appletUid).setPresentation(Boolean.TRUE);
        appletRegistry.getApplet(appletUid).setNextNotificationTime(-1);
    }

    /**
     * Waits for receiving an event either a finished or aborted applet-presentation.
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other applets return early without counting down the latch, so only
            // this applet's close can end the wait.
            String intentAppletUID = intent.getExtras().getString("com.soltenix.mobilemonitor.appletUid");
            if (!intentAppletUID.equals(appletUid)) {
                return;
            }

            // The finally counts the latch down for either close action, even if handling threw,
            // so work always resumes.
            try {
                String action = intent.getAction();
                if (action.equalsIgnoreCase("com.soltenix.mobilemonitor.CLOSE_APPLET")) {
                    LeoLog.d(LOG_TAG, "User finished survey '" + appletUid + "' successfully.");
                    Intent appletUIIntent = new Intent("com.soltenix.mobilemonitor.FINISH_APPLET");
                    appletUIIntent.putExtra("com.soltenix.mobilemonitor.appletUid", appletUid);
                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(appletUIIntent);

                    Applet completeApplet = appletRegistry.getApplet(appletUid);
                    completeApplet.resetMetaData();
                    completeApplet.setPresentation(Boolean.FALSE);

                    //Increment application counter. Skip if maxcounter is -1
                    if (!"-1".equals(completeApplet.getManifest().getMaxcounter())) {
                        int survCounter = completeApplet.getCurrentCompletions();
                        Configuration.persist(PresentationOperation.this.context, "COUNT_SURVEY_" + appletUid, String.valueOf(survCounter + 1));
                    }

                    //If applet is time-triggered schedule next launch
                    if (completeApplet.isTriggerActive(Manifest.TriggerType.TIME)) {
                        Applet applet = appletRegistry.getApplet(appletUid);
                        if (applet != null) {
                            applet.schedule();
                        }
                    }

                }

                // A premature close leaves the applet's flags and counter unchanged and just ends
                // the wait through the finally.
                if (action.equalsIgnoreCase("com.soltenix.mobilemonitor.CLOSE_APPLET_PREMATURELY")) {
                    LeoLog.d(LOG_TAG, "User closed survey '" + appletUid + "' prematurely. Added this survey again to queue.");
                }
            } catch (Exception e) {
                LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
            } finally {
                presentationLatch.countDown();
            }
        }
    };

    private void initLocalBroadcastReceiver() {
        IntentFilter bFilter = new IntentFilter();
        bFilter.addAction("com.soltenix.mobilemonitor.CLOSE_APPLET");
        bFilter.addAction("com.soltenix.mobilemonitor.CLOSE_APPLET_PREMATURELY");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(localBroadcastReceiver, bFilter);
    }

    @Override
    protected void work() {
        try {
            // The receiver is registered before onViewUpdate, so a close sent right after the view
            // appears is still caught.
            initLocalBroadcastReceiver();

            Applet triggeredApplet = AppletRegistry.getInstance(context).getApplet(appletUid);
            if (triggeredApplet != null) {
                triggeredApplet.onViewUpdate();
            }

            // The wait has no timeout: the work thread, shared with updates, stays held until a
            // close broadcast arrives or the thread is interrupted.
            presentationLatch.await();

        } catch (InterruptedException e) {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
        } finally {
            // Unregistering happens in the finally so that the receiver is removed after both a
            // close and an interrupt.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(localBroadcastReceiver);
        }
    }

    @Override
    public String toString() {
        return "Presentation for applet '" + this.appletUid + "'.";
    }
}
