/*
 * Runs surveys ("applets") as a started, unbound service that turns incoming intents into applet
 * actions. On creation it initializes the shared AppletRegistry; each start intent is then routed
 * by its action. A trace event is rebuilt from string extras and delegated to the registry. A
 * schedule request runs an AppletScheduleTask for a uid through the shared task scheduler. A
 * notify request calls onAlarm on the matching registered applet.
 */
package com.soltenix.mobilemonitor.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.applet.utils.AppletUtils;
import com.soltenix.mobilemonitor.tasks.AppletScheduleTask;
import com.soltenix.mobilemonitor.tasks.ServiceTaskInitializationAware;
import com.soltenix.mobilemonitor.tasks.TaskSchedulerImpl;

public final class AppletService extends Service {
    public final static String LOG_TAG = AppletService.class.getName();

    @Override
    public void onCreate(){
        super.onCreate();
        // The registry is initialized once per service instance, before any intent reaches
        // onStart, so the delegate and getApplet calls below find it ready.
        AppletRegistry.getInstance(this).initAppletRegistry();
    }

    @Override
    public IBinder onBind(Intent intent){
        // Returning null makes the service start-only: clients reach it through startService
        // intents, never through a binding.
        return null;
    }

    /**
     * @see Service#onStart(Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent arrives when the system recreates a START_STICKY service after killing it,
        // so there is nothing to route then.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.soltenix.mobilemonitor.TRACE_EVENT")) {
                    // Each value travels as a string and is parsed here; the timestamp is turned
                    // back into a string for the event, so "0015" reaches the event as "15".
                    long timestamp = Long.valueOf(intent.getExtras().getString("com.soltenix.mobilemonitor.timestamp"));
                    int eventType = Integer.valueOf(intent.getExtras().getString("com.soltenix.mobilemonitor.eventtype"));
                    String extraData = intent.getExtras().getString("com.soltenix.mobilemonitor.extradata");
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so a
                    // missing or other value marks the event as a normal, non-test event.
                    boolean testEvent = Boolean.parseBoolean(intent.getExtras().getString("com.soltenix.mobilemonitor.testevent"));

                    AppletUtils.Event newEvent = new AppletUtils.Event(String.valueOf(timestamp), eventType, extraData, testEvent);

                    AppletRegistry.getInstance(this).delegate(newEvent);
                }
                // The action checks are independent ifs rather than else-ifs; this one and the
                // next ignore letter case, while the trace check above is case-sensitive.
                if (intent.getAction().equalsIgnoreCase("com.soltenix.mobilemonitor.INTENT_SCHEDULE_SURVEY")) {
                    String appletUid = intent.getStringExtra("com.soltenix.mobilemonitor.appletUid");
                    if (appletUid != null) {
                        scheduleApplet(appletUid);
                    }
                }
                if (intent.getAction().equalsIgnoreCase("com.soltenix.mobilemonitor.INTENT_NOTIFY_USER_ABOUT_SURVEY")) {
                    String appletUid = intent.getStringExtra("com.soltenix.mobilemonitor.appletUid");
                    Applet applet =  AppletRegistry.getInstance(this).getApplet(appletUid);
                    // An unknown uid yields no applet, and the notify request is silently dropped.
                    if (applet != null) {
                        applet.onAlarm();
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both start paths share one handler, and START_STICKY asks the system to recreate the
        // service after it is killed.
        this.onStart(intent, startId);
        return START_STICKY;
    }

    /**
     * Runs an AppletScheduleTask for the applet with the given uid.
     * @param appletUid uid of the applet to schedule
     */
    public void scheduleApplet(final String appletUid) {
        // The callback copies the uid into the AppletScheduleTask it is handed, so the task knows
        // which applet to schedule.
        ServiceTaskInitializationAware<AppletScheduleTask> callback = new ServiceTaskInitializationAware<AppletScheduleTask>() {
            @Override
            public void setAdditionalValues(AppletScheduleTask implementation) {
                implementation.setAppletUid(appletUid);
            }
        };
        TaskSchedulerImpl.getInstance(this, null, null).runImmediately(AppletScheduleTask.class, callback);
    }
}
