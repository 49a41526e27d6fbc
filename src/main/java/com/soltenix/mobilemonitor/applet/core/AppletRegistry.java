/*
 * Keeps the process-wide map of running applets, keyed by uid, and routes incoming events to them.
 * initAppletRegistry starts a background thread that unpacks the bundled applet assets once (a
 * local appletConfig.xml or the core zip) and records a persisted switch. It then calls
 * activateApplets, which rebuilds the map: the core applet first, then, only if the core came up,
 * each configured applet, calling init on each one. Until that rebuild sets the configured flag,
 * delegate holds events in a bounded buffer that is replayed once activation finishes. Most
 * accessors are synchronized on the registry, so the background activation and callers on other
 * threads see one consistent map.
 */
package com.soltenix.mobilemonitor.applet.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.soltenix.mobilemonitor.applet.queue.AppletProcessQueue;
import com.soltenix.mobilemonitor.applet.utils.AppletUtils;
import com.soltenix.mobilemonitor.applet.utils.AppletValues;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Central place to hold applets in memory.
 */
public final class AppletRegistry implements IAppletRegistry {

    private static final String LOG_TAG = AppletRegistry.class.getName();
    /**
     * Shared instance. getInstance creates it on the first call with the context passed then;
     * later calls ignore their context argument.
     */
    private static IAppletRegistry instance;

    /**
     * Is set if all applets in appletConfig are initialized and event queue is processed?
     */
    private boolean configured = false;

    private final Context context;
    /**
     * Applets keyed by uid. activateApplets clears and refills it, and every delegated event is
     * handed to each value.
     */
    private final Map<String, AbstractApplet> activeApplets;

    /**
     * Events delegated while configured is false, capped at TEMP_EVENT_BUFFERSIZE. A successful
     * activateApplets drains and clears it.
     */
    private final LinkedList<AppletUtils.Event> tempEventBuffer;
    private final AppletFactory appletFactory;


    private AppletRegistry(final Context context) {
        this.context = context;
        this.activeApplets = new HashMap<>();
        this.tempEventBuffer = new LinkedList<>();
        this.appletFactory = new AppletFactory();
    }

    public static IAppletRegistry getInstance(final Context context) {
        if (instance == null) {
            instance = new AppletRegistry(context);
        }

        return instance;
    }

    /**
     * Replaces the shared instance unconditionally, so later getInstance calls return this fresh,
     * unconfigured registry.
     */
    public static IAppletRegistry getInstanceForTest(final Context context) {
        instance = new AppletRegistry(context);
        return instance;
    }

    @Override
    public synchronized void initAppletRegistry() {
        // configured only becomes true after a successful activation, so later calls do nothing.
        // Calls made before that each start another background run.
        if (!configured) {
            init();
        }
    }

    private void init() {
        // A new single-thread executor is created per call and the work runs off the caller's
        // thread, so initAppletRegistry returns before any applet is active.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final boolean localAppletConfigProvided = CommonUtils.fileExistsInAssetsRootFolder(context, "appletConfig.xml");
                final boolean appletCoreZipProvidedOrlocalAppletConfigProvided = localAppletConfigProvided || AppletUtils.isAppletCoreProvided(context);
                final boolean appletsInitFromAssetsCompleted = Configuration.isSwitchOn("APPLET_INIT_FROM_ASSETS_COMPLETED");

                // Assets are unpacked only once: after the switch is persisted, later starts skip
                // straight to activation. If neither asset exists, the switch is never set and
                // activateApplets returns at its guard, so events stay buffered.
                if (!appletsInitFromAssetsCompleted && appletCoreZipProvidedOrlocalAppletConfigProvided) {
                    // unpacks local applet configuration
                    if (localAppletConfigProvided) {
                        // A local appletConfig.xml takes priority over the core zip when both are
                        // present.
                        initLocalAppletsWithProvidedAppletConfig();
                    } else {
                        initApplets();
                    }

                    Configuration.persist(context, "APPLET_INIT_FROM_ASSETS_COMPLETED", true);
                }

                // On every start, so a new process has its applets again.
                activateApplets();
            }
        });
    }

    private void initLocalAppletsWithProvidedAppletConfig() {
        AppletUtils.copyFileFromAssetsToLocalStorage("appletConfig.xml", "", context);
        AppletUtils.copyAppletsFilesForDebugging(context);
        AppletConfig.getInstance(context).loadLocalAppletConfiguration();
    }

    private void initApplets() {
        // Only the core applet is unzipped here; the copied zip files are deleted afterwards.
        AppletUtils.copyFileFromAssetsToLocalStorage("applet_com.soltenix.applet.core.zip", "", context);
        final Set<String> appletsToUnzip = new HashSet<>();
        appletsToUnzip.add("com.soltenix.applet.core");
        AppletUtils.unzipApplets(appletsToUnzip, context);
        AppletUtils.deleteAppletZipFiles(context);
    }

    /**
     * Activates the core applet and all configured applets, then delegates buffered events.
     */
    @Override
    public synchronized void activateApplets() {
        // Until the asset setup is recorded, the map and the flag are left untouched, so delegate
        // keeps buffering.
        if (!Configuration.getBooleanSetting("APPLET_INIT_FROM_ASSETS_COMPLETED")) {
            return;
        }

        // The flag is cleared before the map is emptied, so delegate buffers events instead of
        // dispatching them while the set of applets is rebuilt.
        configured = false;
        deactivateAllApplets();

        if (AppletConfig.getInstance(context).isConfigValid()) {
            final AppletConfigFile appletConfig = AppletConfig.getInstance(context).getCurrentAppletConfiguration();
            final List<AppletConfigValue> appletsToActivate = appletConfig.getAppletConfigValues();

            // The core applet is created first. If the factory returns null for it, no other
            // applet is activated, but configured still becomes true and the buffered events are
            // replayed to an empty map and then cleared.
            activateApplet("com.soltenix.applet.core");

            if (isActive("com.soltenix.applet.core")) {
                for (final AppletConfigValue appletConfigValue : appletsToActivate) {
                    activateApplet(appletConfigValue.getUid());
                }
            }

            configured = true;

            // Delegate events buffered in temporary queue before app was completely configured.
            if (tempEventBuffer.size() > 0) {
                // Replay keeps arrival order. Each event now passes through delegate with
                // configured true, so it reaches every active applet.
                for (AppletUtils.Event tempEvent : tempEventBuffer) {
                    LeoLog.d(LOG_TAG, "Delegated event from temp event list.");
                    delegate(tempEvent);
                }

                tempEventBuffer.clear();
            }
        } else {
            // With an invalid config, configured stays false and the map stays empty after
            // deactivation, so new events keep going into the buffer.
            LeoLog.d(LOG_TAG, "Cannot initialize local applets because applet config is not valid.");
        }
    }

    private void activateApplet(final String appletUid) {
        // The factory may return null; that uid is logged and skipped. put happens before init, so
        // isActive already reports true while the applet initialises.
        final AbstractApplet applet = appletFactory.createApplet(appletUid, context);
        if (applet != null) {
            activeApplets.put(appletUid, applet);

            LeoLog.d(LOG_TAG, "Activated applet '" + appletUid + "'");

            applet.init();
        } else {
            LeoLog.d(LOG_TAG, "Cannot activate applet '" + appletUid + "' because it could not be instantiated.");
        }
    }

    @Override
    public synchronized boolean isActive(final String appletUid) {

        return activeApplets.containsKey(appletUid);
    }

    @Override
    public synchronized AbstractApplet getApplet(final String appletUid) {

        return activeApplets.get(appletUid);
    }

    /**
     * Workaround that saves events, that were sent to AppletRegistry when not all applets were completely configured
     */
    @Override
    public synchronized void delegate(final AppletUtils.Event event) {
        // Each active applet receives the event. Only those that then report new events get a
        // computation item queued, each with a main-looper Handler and a fresh latch of count 1.
        if (configured) {
            for (final Applet applet : activeApplets.values()) {
                applet.addEvent(event);
                if (applet.hasNewEvents()) {
                    AppletProcessQueue.getInstance().addComputationItem(context, applet.getUid(),
                            new Handler(Looper.getMainLooper()), new CountDownLatch(1));
                }
            }
        } else {
            // When the buffer is full, the oldest entry at the front is dropped and the new event
            // goes to the end, so replay order stays arrival order.
            if (tempEventBuffer.size() < AppletValues.TEMP_EVENT_BUFFERSIZE) {
                tempEventBuffer.add(event);
            } else {
                tempEventBuffer.removeFirst();
                tempEventBuffer.addLast(event);
            }

            String logString = "Adding event '" + event.timestamp + "," + event.eventtype + "' to temp event AppletRegistry buffer.";
            if (event.data.length() > 0) {
                logString = "Adding event '" + event.timestamp + "," + event.eventtype + "," + event.data + "' to temp event AppletRegistry buffer.";
            }

            LeoLog.d(LOG_TAG, logString);
        }
    }

    @Override
    public synchronized List<Applet> getActiveApplets() {
        // Returns a copy, so callers can iterate without holding the registry lock. The order
        // follows HashMap iteration and is unspecified.
        final List<Applet> appletList = new ArrayList<>();

        for (final Applet applet : activeApplets.values()) {
            appletList.add(applet);
        }

        return appletList;
    }

    /**
     * Returns the active, non-core, non-test applet with the given uid if it is in its valid period
     * and below its max count.
     *
     * @param appletUid uid of the applet
     * @return Applet or null
     */
    @Override
    public Applet getActiveAndInValidPeriodAndMaxCountAppletByUid(final String appletUid) {
        // Works on a snapshot from getActiveApplets. Core and test-mode applets are skipped, and
        // the uid match ignores case. Returns null when no applet matches or the match is outside
        // its period or max count.
        for (final Applet applet : getActiveApplets()) {
            if (applet.getUid().equalsIgnoreCase("com.soltenix.applet.core") || applet.inTestMode()) {
                continue;
            }

            if (applet.isInValidPeriodAndMaxCount()) {
                if (applet.getUid().equalsIgnoreCase(appletUid)) {
                    return applet;
                }
            }
        }

        return null;
    }

    @Override
    public int getSurveysInPresentationCount() {
        // Counts Survey-type applets that are neither core nor in test mode, are within their
        // period and max count, and are either in presentation or have a manual trigger. If any
        // manual-trigger survey was seen and the count is exactly 1, the result becomes 0.
        // Example: a single manual survey counts 1 and returns 0; a manual survey plus one in
        // presentation counts 2 and returns 2.
        int surveyInPresentationCounter = 0;
        boolean appletWithTriggerTypeManualFound = false;

        if (getActiveApplets().size() > 0) {
            for (final Applet applet : getActiveApplets()) {
                if (applet.getUid().equalsIgnoreCase("com.soltenix.applet.core") || applet.inTestMode()
                        || !applet.isInValidPeriodAndMaxCount()
                        || !applet.getType().equals("Survey")) {

                    continue;
                }

                if (applet.isInPresentation() || applet.isTriggerActive(Manifest.TriggerType.MANUAL)) {
                    surveyInPresentationCounter++;
                }

                if (applet.isTriggerActive(Manifest.TriggerType.MANUAL)) {
                    appletWithTriggerTypeManualFound = true;
                }
            }
        }
        if (appletWithTriggerTypeManualFound) {
            if(surveyInPresentationCounter == 1) {
                surveyInPresentationCounter = 0;
            }
        }

        return surveyInPresentationCounter;
    }

    /**
     * Each applet gets onDeactivate before the map is cleared.
     */
    private void deactivateAllApplets() {
        final Set<String> keySet = activeApplets.keySet();
        for (final String key : keySet) {
            final AbstractApplet applet = activeApplets.get(key);

            applet.onDeactivate();
        }

        activeApplets.clear();
    }

    @Override
    public synchronized void debug() {
        // Nothing is logged unless the registry is configured or the buffer holds events.
        final StringBuilder builder = new StringBuilder();

        if (configured) {
            builder   .append(">> appletConfig.xml: ' ")
                      .append("\r\n");

            if (activeApplets.size() > 0) {
                builder.append("Active applets:")
                       .append("\r\n");

                for (final Applet applet : activeApplets.values()) {
                    builder.append(">> ")
                           .append(applet.toString())
                           .append("\r\n");
                }
            }

        }

        if (tempEventBuffer.size() > 0) {
            builder .append("Applet temp buffer size: ")
                    .append(tempEventBuffer.size())
                    .append("\r\n");
        }

        if (builder.length() != 0) {
            LeoLog.d(LOG_TAG, builder.toString());
        }
    }

    /**
     * Cancel all pending intents of active applets.
     */
    @Override
    public synchronized void cancelAllPendingIntents() {
        // Looks each uid up again through getApplet; the lock is re-entrant, so the nested
        // synchronized call does not block.
        for (final String appletUid : activeApplets.keySet()) {
            final AbstractApplet applet = getApplet(appletUid);
            if (applet != null) {
                applet.cancelPendingIntent();
            }
        }
    }

    /**
     * Returns the first active Applet with type "UserIdentification", or null.
     * @return Applet
     */
    @Override
    public synchronized AbstractApplet getUserIdentificationApplet() {
        // Returns the first match in HashMap iteration order, so with several such applets it is
        // unspecified which one is returned.
        final Set<String> keySet = activeApplets.keySet();
        for (final String key : keySet) {
            final AbstractApplet applet = activeApplets.get(key);

            if (applet.getManifest().getAppletType().equals("UserIdentification")) {
                return applet;
            }
        }
        return null;
    }

}
