/*
 * Runs as the long-lived core service that wires monitoring receivers, event recording and the
 * task scheduler together. onCreate starts AppletService, registers this service as a TaskObserver
 * and queues InitServiceTask when a configuration exists. The first onStart after configuration
 * registers the broadcast receivers and the event manager and initializes the scheduler, guarded
 * by schedulerInitialized; every later start intent is handed to the event manager. Task state
 * changes come back through update: a failed task is recorded as an event, and a ConfigUpdateTask
 * that loaded a new configuration triggers a LoggingTask and a full scheduler restart that clears
 * the guard.
 */
package com.soltenix.mobilemonitor.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.download.AppUpdateManager;
import com.soltenix.mobilemonitor.events.EventManager;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.filemanager.DataTrafficManager;
import com.soltenix.mobilemonitor.receivers.BatteryReceiver;
import com.soltenix.mobilemonitor.receivers.DataTrafficReceiver;
import com.soltenix.mobilemonitor.receivers.DebugReceiver;
import com.soltenix.mobilemonitor.receivers.PackageReceiver;
import com.soltenix.mobilemonitor.receivers.SDCardReceiver;
import com.soltenix.mobilemonitor.receivers.ScreenReceiver;
import com.soltenix.mobilemonitor.tasks.ConfigUpdateTask;
import com.soltenix.mobilemonitor.tasks.InitServiceTask;
import com.soltenix.mobilemonitor.tasks.InterfaceTrafficStats;
import com.soltenix.mobilemonitor.tasks.LoggingTask;
import com.soltenix.mobilemonitor.tasks.ServiceTask;
import com.soltenix.mobilemonitor.tasks.TaskObserver;
import com.soltenix.mobilemonitor.tasks.TaskScheduler;
import com.soltenix.mobilemonitor.tasks.TaskSchedulerImpl;
import com.soltenix.mobilemonitor.tasks.UnsupportedTaskException;
import com.soltenix.mobilemonitor.ui.NotificationManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the main service. most of the functional core of Gacela starts from here
 */
public final class GacelaService extends Service implements TaskObserver {
    public final static String LOG_TAG = GacelaService.class.getName();
    /**
     * Holds every receiver registerReceivers added, so unregisterReceivers can undo them; it stays
     * null until the first registration.
     */
    private List<BroadcastReceiver> receivers;
    /**
     * Set once onStart has done the one-time setup; restartService clears it so the next start
     * repeats the setup.
     */
    private boolean schedulerInitialized;
    private TaskScheduler taskScheduler;

    @Override
    public IBinder onBind(Intent intent) {
        return null; // required by super class. no usage
    }

    /**
     * @see Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtils.showOngoingTrackingNotificationWhenRequired(getApplicationContext());
        Intent appletServiceIntent = new Intent(this, AppletService.class);
        // AppletService is started as its own service so its applet registry is initialized
        // alongside this one.
        this.startService(appletServiceIntent);
        taskScheduler = TaskSchedulerImpl.getInstance(this, null, null);
        // Observing the scheduler is what routes task state changes into update.
        taskScheduler.addTaskObserver(this);
        // The event manager obtained here is used by onStart, onDestroy and taskFailed, so it must
        // be set before any of them runs.
        eventManager = EventManagerImpl.getInstance(this);
        // Their receivers announce updates and finished downloads while the service runs.
        NotificationManagerImpl.getInstance(getApplicationContext());
        AppUpdateManager.getInstance(getApplicationContext());
        // Without a configuration InitServiceTask is not queued here; onStart likewise skips the
        // setup until Configuration.isConfigured() turns true.
        if (Configuration.isConfigured()) {
            taskScheduler.runImmediately(InitServiceTask.class);
        }
        schedulerInitialized = Boolean.FALSE;
        LeoLog.d(LOG_TAG, "initialized");
    }

    /**
     * @see Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are unregistered first so no broadcast reaches the event manager after it is
        // unregistered.
        unregisterReceivers();
        eventManager.unregister();
        // onCreate of the next instance adds that one.
        taskScheduler.deleteTaskObserver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed, passing a null
        // intent that onStart skips.
        this.onStart(intent, startId);
        return START_STICKY;
    }

    /**
     * @see Service#onStart(Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Both conditions must hold, so the setup is retried on every start until a configuration
        // exists, then runs exactly once until restartService clears the flag.
        if (schedulerInitialized == false && Configuration.isConfigured()) {
            registerReceivers();
            eventManager.register();
            taskScheduler.initialize();
            schedulerInitialized = Boolean.TRUE;
        }

        if (intent != null && intent.getAction() != null) {
            try {
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
                    // On device shutdown a one-byte marker file named "shut" plus the current
                    // milliseconds is written, and the return skips handing the intent to the
                    // event manager.
                    IOUtils.writeFileToBaseDir(this, "shut" + Long.toString(System.currentTimeMillis()), new byte[]{1}, Boolean.FALSE, Boolean.FALSE);
                    return;
                }
                if (intent.getAction().equalsIgnoreCase("com.soltenix.mobilemonitor.ACTION_RUN_TASK_IMMEDIATELY")) {
                    String className = intent.getStringExtra("com.soltenix.mobilemonitor.INTENT_EXTRA_TASK_CLASS");
                    @SuppressWarnings("unchecked")
                    Class<? extends ServiceTask> clazz = (Class<? extends ServiceTask>) Class.forName(className);
                    taskScheduler.runImmediately(clazz, this);
                }

            } catch (Exception exception) {
                LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(exception));
            }
            // register the intent for later processing
            eventManager.add(intent);
        }
    }

    /**
     * Registers all receiver.
     */
    private void registerReceivers() {
        // Undoing the earlier registration first keeps repeated calls from registering the same
        // kinds of receiver twice.
        unregisterReceivers();
        receivers = new ArrayList<BroadcastReceiver>();
        // register screen events
        {
            IntentFilter screenEventFilter = new IntentFilter();
            screenEventFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenEventFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Unlocking is the KEY_UNLOCK event.
            screenEventFilter.addAction(Intent.ACTION_USER_PRESENT);
            ScreenReceiver screenReceiver = new ScreenReceiver();
            registerReceiver(screenReceiver, screenEventFilter);
            receivers.add(screenReceiver);
        }
        // register package install events
        {
            IntentFilter packageEventFilter = new IntentFilter();
            packageEventFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageEventFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageEventFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packageEventFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
            packageEventFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packageEventFilter.addDataScheme("package"); // need to specify mData scheme, otherwise intent is not delivered
            PackageReceiver packageReceiver = new PackageReceiver();
            registerReceiver(packageReceiver, packageEventFilter);
            receivers.add(packageReceiver);
        }
        // register battery events
        {
            IntentFilter batteryEventFilter = new IntentFilter();
            // ACTION_BATTERY_CHANGED is delivered only to receivers registered at runtime, which
            // is why it is registered here.
            batteryEventFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            BatteryReceiver batteryReceiver = new BatteryReceiver();
            registerReceiver(batteryReceiver, batteryEventFilter);
            receivers.add(batteryReceiver);
        }
        // register SD card mounts
        {
            IntentFilter sdCardEventFilter = new IntentFilter();
            sdCardEventFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            sdCardEventFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            sdCardEventFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            sdCardEventFilter.addDataScheme("file"); // need to specify mData scheme, otherwise intent is not delivered
            SDCardReceiver sdCardReceiver = new SDCardReceiver();
            registerReceiver(sdCardReceiver, sdCardEventFilter);
            receivers.add(sdCardReceiver);
        }
        // connectivity changed
        {
            IntentFilter connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        // debug send out events
        {
            IntentFilter debugEventFilter = new IntentFilter();
            debugEventFilter.addAction("com.soltenix.mobilemonitor.DEBUG_FORCE_UPLOAD");
            debugEventFilter.addAction("com.soltenix.mobilemonitor.DEBUG_FORCE_CONFIG_UPDATE");
            debugEventFilter.addAction("com.soltenix.mobilemonitor.DEBUG_FORCE_SW_UPDATE");
            debugEventFilter.addAction("com.soltenix.mobilemonitor.DEBUG_UPLOAD_LOGCAT");
            // This receiver is registered with LocalBroadcastManager, so only in-app local
            // broadcasts of these debug actions reach it; unregisterReceivers tests for
            // DebugReceiver for the same reason.
            DebugReceiver debugToolsReceiver = DebugReceiver.getInstance();
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(debugToolsReceiver, debugEventFilter);
            receivers.add(debugToolsReceiver);
        }
        // register Data traffic receiver
        {
            IntentFilter connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            InterfaceTrafficStats trafficStatsGetter = InterfaceTrafficStats.getInstance(getApplicationContext());
            DataTrafficManager writer = DataTrafficManager.getInstance(getApplicationContext());
            // The receiver is given the traffic-stats reader and the writer, and it is registered
            // for connectivity changes.
            DataTrafficReceiver dataTrafficReceiver = DataTrafficReceiver.getInstance(getApplicationContext(), trafficStatsGetter, writer);
            registerReceiver(dataTrafficReceiver, connectivityFilter);
            receivers.add(dataTrafficReceiver);
        }
    }

    /**
     * Unregisters all registered receivers
     */
    private void unregisterReceivers() {
        // Receivers already unregistered throw IllegalArgumentException; they are collected first
        // and removed after the loop, since removing during the for-each would throw
        // ConcurrentModificationException.
        List<BroadcastReceiver> notInUseReceivers = null;
        if (receivers != null) {
            for (BroadcastReceiver receiver : receivers) {
                try {
                    if (receiver instanceof DebugReceiver) {
                        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
                    } else {
                        unregisterReceiver(receiver);
                    }
                } catch (IllegalArgumentException exception) {
                    if (notInUseReceivers == null) {
                        notInUseReceivers = new ArrayList<BroadcastReceiver>();
                    }
                    notInUseReceivers.add(receiver);
                    LeoLog.d(LOG_TAG, CommonUtils.getErrorMessage(exception));
                }
            }
        }
        if (notInUseReceivers != null) {
            for (BroadcastReceiver receiverToDelete : notInUseReceivers) {
                // Only failing receivers leave the list; those unregistered successfully stay
                // until registerReceivers replaces the list.
                receivers.remove(receiverToDelete);
                LeoLog.d(LOG_TAG, "Removing '" + receiverToDelete.getClass().getSimpleName() + "' from receiver list because its already unregistered");
            }
        }
    }

    /**
     * Do a restart of all tasks. The threads are shutdown and the tasks are completely reseted.
     */
    private void restartService() {
        LeoLog.d(LOG_TAG, "Prepare restart.");
        // shutdown is tried first; if it reports failure, shutdownNow is tried and its result is
        // logged as an error.
        boolean shutdownSuccess = taskScheduler.shutdown();
        if (shutdownSuccess == Boolean.FALSE) {
            shutdownSuccess = taskScheduler.shutdownNow();
            LeoLog.e(LOG_TAG, "Problem shutdown task manager. Result '" + shutdownSuccess + "'");
        }
        // Clearing the flag makes the next onStart register receivers again and reinitialize the
        // scheduler, while InitServiceTask is queued right away.
        schedulerInitialized = Boolean.FALSE;
        taskScheduler.runImmediately(InitServiceTask.class, this);
    }

    /**
     * Is executed when a task send out a finished message.
     * It checks whether the finished task was a ConfigUpdateTask that has loaded a new
     * configuration. If a new config is in store it will start a LoggingTask immediately
     * and do a restart of all tasks.
     *
     * @param task The finished task
     */
    private void taskFinished(ServiceTask task) {
        Class<? extends ServiceTask> taskClass = task.getClass();
        LeoLog.d(LOG_TAG, "'" + task.getClass().getName() + "' finished");
        // The class is compared by identity, so only an exact ConfigUpdateTask, not a subclass,
        // can trigger the restart.
        if (taskClass == ConfigUpdateTask.class && ((ConfigUpdateTask) task).hasNewConfig()) {
            LeoLog.d(LOG_TAG, "New config version available.");
            // LoggingTask is queued before restartService shuts the scheduler down.
            taskScheduler.runImmediately(LoggingTask.class, this);
            restartService();
        }
    }

    /**
     * Message with information when a task has failed.
     * In the case the error is an UnsupportedTaskException the task will be disabled
     * from scheduler immediately
     *
     * @param task The task with the reported failure
     */
    private void taskFailed(ServiceTask task) {
        // The error is logged and the LeoLog.e result is recorded as an event.
        eventManager.add(LeoLog.e(task));
        Exception exception = task.getTaskException();
        // Only an UnsupportedTaskException removes the task class from the scheduler; other
        // failures leave it scheduled.
        if (exception instanceof UnsupportedTaskException) {
            Class<? extends ServiceTask> taskClass = task.getClass();
            taskScheduler.remove(taskClass);
        }
    }

    @Override
    public void update(ServiceTask serviceTask) {
        // Only ERROR, FINISHED and STARTED have effects; any other state is ignored.
        switch (serviceTask.getTaskState()) {
            case ERROR:
                taskFailed(serviceTask);
                break;
            case FINISHED:
                taskFinished(serviceTask);
                break;
            case STARTED:
                LeoLog.d(LOG_TAG, "'" + serviceTask.getClass().getName() + "' started");
                break;
            default:
                break;
        }
    }

    private EventManager eventManager;
}
