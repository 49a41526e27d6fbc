/*
 * Synchronizes the device's applets with a server-side applet configuration while holding a shared
 * lock. work fetches the configuration XML, stores it in the app's base directory when it differs
 * from the local copy, and hands off to checkLocalAppletContent, which decides per applet UID
 * whether a download is needed. Downloads run in a DownloadRunnable on a separate thread that the
 * caller joins, and only UIDs recorded in downloadedApplets are then deleted, unzipped and
 * reactivated. A single connectionResult, which after work sets it to OK can only be lowered to
 * FAILED, is pushed to every scheduled AppletUpdateTask when work ends.
 */
package com.soltenix.mobilemonitor.applet.queue;

import android.app.Notification;
import android.content.Context;

import com.soltenix.mobilemonitor.applet.core.AppletConfig;
import com.soltenix.mobilemonitor.applet.core.AppletConfigFile;
import com.soltenix.mobilemonitor.applet.core.AppletConfigValue;
import com.soltenix.mobilemonitor.applet.utils.AppletUtils;
import com.soltenix.mobilemonitor.applet.utils.DownloadProgressHandler;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.HttpUtils;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.events.ServiceEvent;
import com.soltenix.mobilemonitor.tasks.AppletUpdateTask;
import com.soltenix.mobilemonitor.tasks.ConnectionTask;
import com.soltenix.mobilemonitor.tasks.ConnectionTask.ConnectionResult;
import com.soltenix.mobilemonitor.tasks.ServiceTask;
import com.soltenix.mobilemonitor.tasks.TaskSchedulerImpl;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * A {@link AbstractQueueOperation} which updates the applets, if a new applet configuration is
 * available and there is network connectivity.
 */
public final class UpdateOperation extends AbstractQueueOperation implements SynchronizedOperation, BlockingOperation {

    /** Tag for logging. */
    private static final String LOG_TAG = UpdateOperation.class.getName();
    /** Timeout in seconds defines how long this operation will wait for the lock. */
    private static final int LOCK_TIMEOUT = 20;
    /** Defines how often the notification will be updated in milliseconds. */
    private static final int NOTIFICATION_UPDATE_THRESHOLD = 500;
    /** Stores the amount of applets to download. */
    private int numberOfAppletsToDownload;
    /** Current counter of how many have been downloaded. */
    private int currentAppletDownloadCounter = 0;
    /** Stores the result of this operation. */
    private ConnectionTask.ConnectionResult connectionResult = ConnectionResult.FAILED;
    private Notification currentDownloadNotification;
    /**
     * Supplied through setLock and must be set before work runs; with a null lock the tryLock call
     * throws a NullPointerException, which the generic catch in work turns into a FAILED result.
     */
    private Lock lock;
    /**
     * Only stored and returned by getExternalLatch; nothing in this class counts it down.
     */
    private final CountDownLatch externalLatch;
    /** Applets whose zip was downloaded and written; only these replace the installed ones. */
    private final Set<String> downloadedApplets = new HashSet<String>();

    /**
     * Creates a new update operation for the given context.
     * @param context
     *  context to create update operation for.
     * @param externalLatch
     *  external countdown latch of this operation.
     */
    protected UpdateOperation(final Context context, final CountDownLatch externalLatch) {
        // Set the context to create this operation for.
        super(context);
        // The lock is not set here; it stays null until setLock is called.
        this.externalLatch = externalLatch;
    }

    /**
     * Runs the whole update under the lock, waiting at most LOCK_TIMEOUT seconds for it. If the
     * lock cannot be obtained in time, work returns without touching any file and without
     * reporting a result to the scheduled tasks.
     */
    @Override
    protected void work() {
        try {
            if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.SECONDS)) {
                try {
                    // if networking is available then get the appletConfig.xml
                    if (CommonUtils.isNetworkingAvailable(context)) {
                        // This direct assignment is the only place the result leaves its initial
                        // FAILED value; every later step goes through updateConnectionResult,
                        // which can only lower it back to FAILED.
                        connectionResult = ConnectionResult.OK;
                        final StringBuffer sb = new StringBuffer();
                        // The query is the configured APPLETCONFIGURL followed by "?imei=" and the
                        // getFmsId value.
                        sb.append(Configuration.getSetting("APPLETCONFIGURL"));
                        sb.append("?imei=");
                        sb.append(CommonUtils.getFmsId(context));
                        String appletConfigUrl = sb.toString();
                        LeoLog.d(LOG_TAG, "Get applet config with URL '" + appletConfigUrl + "'");
                        // Get the response
                        final HttpUtils.HttpResponse appletConfigHttpResponse = HttpUtils.get(appletConfigUrl, context);
                        // Both a 200 code and a non-null body are needed; any other code, and a
                        // 200 with no body, count as a failed download.
                        if (appletConfigHttpResponse.getCode() == HttpURLConnection.HTTP_OK && appletConfigHttpResponse.getContent() != null) {
                            // The same String is later written back with getBytes and compared
                            // with the local copy, so storing and comparing use one conversion.
                            String content = new String(appletConfigHttpResponse.getContent());
                            // Get the applet configuration from the XML
                            AppletConfigFile serverAppletConfig = AppletUtils.getCurrentAppletConfigurationFromXml(content);
                            // A null result from the parser means the XML could not be read; the
                            // local file is then left untouched and the run is FAILED.
                            if (serverAppletConfig != null) {
                                // TODO: do not hard code here.
                                try {
                                    File appletConfigFile = context.getFileStreamPath("appletConfig.xml");
                                    if (!appletConfigFile.exists()) {
                                        LeoLog.d(LOG_TAG , "There is no local 'appletConfig.xml'. Writing down new 'appletConfig.xml'.");
                                        IOUtils.writeFileToBaseDir(context,
                                            "appletConfig.xml",
                                            content.getBytes(),
                                            Boolean.FALSE,
                                            Boolean.FALSE);
                                        // With no previous copy the configuration counts as
                                        // changed, so checkLocalAppletContent reactivates applets
                                        // even if nothing needs downloading.
                                        checkLocalAppletContent(Boolean.TRUE);
                                    } else {
                                        String localAppletConfig = IOUtils.readFileFromBaseDir(context, "appletConfig.xml", false);
                                        // The comparison ignores letter case, so a server file
                                        // that differs only in case is treated as unchanged and
                                        // not rewritten.
                                        if (content.equalsIgnoreCase(localAppletConfig)) {
                                            LeoLog.d(LOG_TAG, "Server appletConfig.xml equals local appletConfig. Checking for missing content.");
                                            // Passing FALSE still checks every applet, so applets
                                            // missing or outdated on the device are downloaded
                                            // even when the configuration file is unchanged.
                                            checkLocalAppletContent(Boolean.FALSE);
                                        } else {
                                            LeoLog.d(LOG_TAG, "Server appletConfig.xml does not equal local appletConfig. Writing down new appletConfig.xml.");
                                            IOUtils.writeFileToBaseDir(context,
                                                    "appletConfig.xml",
                                                    content.getBytes(),
                                                    Boolean.FALSE,
                                                    Boolean.FALSE);
                                            // Written before checkLocalAppletContent runs, because
                                            // that method re-reads and parses the file from disk
                                            // rather than using the parsed server object.
                                            checkLocalAppletContent(Boolean.TRUE);
                                        }
                                    }
                                } catch (IOException exception) {
                                    // A read or write failure on the local file marks the run
                                    // FAILED and skips the applet check entirely.
                                    updateConnectionResult(ConnectionResult.FAILED);
                                    LeoLog.e(LOG_TAG, "Cannot load current appletConfig to compare server and current applet config.");
                                }
                            } else {
                                updateConnectionResult(ConnectionResult.FAILED);
                                LeoLog.d(LOG_TAG, "Cannot update applets because content of appletConfig.xml is malformed.");
                            }
                        } else {
                            updateConnectionResult(ConnectionResult.FAILED);
                            LeoLog.e(LOG_TAG, "Error while downloading appletConfig.xml. HTTP code :" + appletConfigHttpResponse.getCode());
                        }
                    } else {
                        // Without networking no file is read or written, and the result ends as
                        // FAILED either way.
                        updateConnectionResult(ConnectionResult.FAILED);
                    }
                } finally {
                    // Runs whether the steps above succeeded or threw, so once the lock was taken
                    // the scheduled tasks always receive a result and the lock is always released.
                    setAppletUpdateTaskResult();
                    lock.unlock();
                }
            }
        // Nothing to do here besides logging the exception as we cannot get comprehension of what happened.
        } catch (InterruptedException exception) {
            // An interrupt while waiting for the lock is only logged; no result is pushed, so the
            // scheduled tasks keep whatever result they held before.
            LeoLog.e(LOG_TAG, "Error on UpdateOperation while trying to get lock. " + CommonUtils.getErrorMessage(exception));
        } catch (Exception exception) {
            // An exception from inside the locked block has already passed through the finally
            // above, so the tasks receive a result twice: first the value at the time of the
            // exception, then FAILED.
            updateConnectionResult(ConnectionResult.FAILED);
            LeoLog.e(LOG_TAG, "Error on UpdateOperation. " + CommonUtils.getErrorMessage(exception));
            setAppletUpdateTaskResult();
        }
    }

    /**
     * Deletes all applets which are not used in the current application configuration.
     */
    private void deleteUnusedApplets() {
        // Cache the list of applets configuration values
        final List<AppletConfigValue> appletConfigValueList = AppletConfig.getInstance(context).getCurrentAppletConfiguration().getAppletConfigValues();
        // Create a HashSet of the UID's stored in the appletConfig.xml
        final Set<String> appletUidList = new HashSet<String>();
        // Fill the HashSet with AppletUid's
        for (final AppletConfigValue appletConfigValue : appletConfigValueList) {
            // The UIDs come from AppletConfig's current configuration, which
            // checkLocalAppletContent reloads from the local file before calling this method.
            appletUidList.add(appletConfigValue.getUid());
        }
        // Get all applets located on the device
        final File appletDir = new File(context.getFilesDir()
                + "/www/applets/");
        // Store the the uid in the file system
        final String[] appletUidsInDirectory = appletDir.list();
        // list returns null when the applet directory is missing or not a directory, and then
        // nothing is deleted. Each directory name not in the configuration is marked for deletion
        // except the core applet, which matches in any letter case while configuration UIDs must
        // match exactly; with configuration {a} and directories {a, b, com.soltenix.applet.core},
        // only b is deleted.
        if (appletUidsInDirectory != null) {
            // HashTable to store uid's to delete
            final Map<String, Boolean> appletUidsToDelete = new HashMap<String, Boolean>();
            // Iterate over all uid's in the file system
            for (int i = 0; i < appletUidsInDirectory.length; i++) {
                // Check of the uid is in the list we got from the HashSet, if not we found an outdated applet, which is not
                // used anymore.
                if (!appletUidList.contains(appletUidsInDirectory[i])
                        && !appletUidsInDirectory[i].equalsIgnoreCase("com.soltenix.applet.core")) {
                    // Store the UID for later deletion
                    appletUidsToDelete.put(appletUidsInDirectory[i], true);
                }
            }
            // We now have the list of applet uid's to delete
            // Delete the outdated applets.
            AppletUtils.deleteApplets(context, appletUidsToDelete);
        }
    }

    /**
     * Compares the stored configuration with the applets on the device, downloads and installs
     * what is missing or outdated, and reactivates applets when anything was planned for download
     * or serverAppletConfigChanged is true. It must be called after the server file has been
     * written, since it parses the file from disk.
     */
    private void checkLocalAppletContent(Boolean serverAppletConfigChanged) {
        AppletConfigFile localAppletConfigFile;
        try {
            localAppletConfigFile = AppletUtils.getCurrentAppletConfigurationFromXml(IOUtils.readFileFromBaseDir(context, "appletConfig.xml", false));
            // An unparseable local file ends the check silently, without changing the connection
            // result.
            if (localAppletConfigFile == null) {
                return;
            }
        } catch (IOException exception) {
            updateConnectionResult(ConnectionResult.FAILED);
            LeoLog.e(LOG_TAG, "Error while reading local appletConfig.xml. Cannot check local applet content!");
            return;
        }
        
        // TODO: check these results if current local configuration is corrupted or empty or not exist.
        AppletConfig.getInstance(context).loadLocalAppletConfiguration();
       
        // Store the applets which must be updated
        final Map<String, Boolean> appletsToUpdate = new HashMap<String, Boolean>();
        // Cache the list of new applet configuration values, because we maybe must retrieve new applets
        final List<AppletConfigValue> newAppletManifests = localAppletConfigFile.getAppletConfigValues();
        // Every manifest lands in appletsToUpdate unless its UID fails the path check or both
        // version comparisons return false; the map value is majorUpdateAvailable for installed
        // applets and true for new ones, and the map is what AppletUtils.deleteApplets receives
        // later.
        for (final AppletConfigValue newAppletManifest : newAppletManifests) {
            // The UID later serves as a directory name under www/applets and as part of the zip
            // file name, so a UID that does not resolve to a direct child of that directory is
            // skipped and marks the whole run FAILED.
            if (!isAppletUidInAppletDir(newAppletManifest.getUid())) {
                updateConnectionResult(ConnectionResult.FAILED);
                LeoLog.e(LOG_TAG, "Applet '" + newAppletManifest.getUid() + "' has an invalid UID. Skipping this applet.");
                continue;
            }
            // If the applet is already installed, we may need to update the applet
            if (appletRegistry.isActive(newAppletManifest.getUid())) {
                // Compare the major version of the local and the server applet version.
                boolean majorUpdateAvailable = AppletUtils.compareAppletVersions(
                        newAppletManifest.getMajorVersion(),
                        appletRegistry.getApplet(newAppletManifest.getUid()).getMajorVersion());
                // Compare the minor version of the local and the server applet version.
                boolean minorUpdateAvailable = AppletUtils.compareAppletVersions(
                        newAppletManifest.getMinorVersion(),
                        appletRegistry.getApplet(newAppletManifest.getUid()).getMinorVersion());
                // If there is a newer version
                if (majorUpdateAvailable || minorUpdateAvailable) {
                    // Store the uid in the list of applets to update
                    appletsToUpdate.put(newAppletManifest.getUid(),  majorUpdateAvailable);
                    LeoLog.d(LOG_TAG, "Applet '"
                            + newAppletManifest.getUid()
                            + "' must be updated from version '"
                            + appletRegistry.getApplet(newAppletManifest.getUid()).getMajorVersion()
                            + "."
                            + appletRegistry.getApplet(newAppletManifest.getUid()).getMinorVersion()
                            + "' to '"
                            + newAppletManifest.getMajorVersion() + "'");
                }
            // Applet is not installed, so download it and use it
            } else {
                // An applet not active in appletRegistry is downloaded without any version
                // comparison, even if its files already exist on disk.
                LeoLog.d(LOG_TAG, "Applet '" + newAppletManifest.getUid() + "' not registered. Downloading this applet");
                // Important: Must contain all applets to download
                appletsToUpdate.put(newAppletManifest.getUid(), true);
            }
        }
        
        // Counted before any download, so it stays the planned number even if downloads fail; the
        // check further down uses this value, not the number actually written.
        numberOfAppletsToDownload = appletsToUpdate.size();

        // If there are applets to update, update them
        if (numberOfAppletsToDownload > 0) {
            //  Download the applets
            Thread downloadThread = new Thread(new DownloadRunnable(appletsToUpdate, newAppletManifests, progressHandler));
            // The download runs on its own thread, but join makes this method wait for it, so the
            // steps below still run in order; join also makes the thread's additions to
            // downloadedApplets and connectionResult visible here.
            downloadThread.start();
            try {
                // Wait for theses applets
                downloadThread.join();
            } catch (InterruptedException exception) {
                // If interrupted, the method goes on with whatever the download thread has
                // recorded in downloadedApplets so far.
                updateConnectionResult(ConnectionResult.FAILED);
                LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(exception));
            }
            // The retainAll below removes entries through the key-set view, so the map itself
            // shrinks: planned {a, b} with only a written leaves {a}, and b keeps its installed
            // files because deleteApplets and unzipApplets never see it.
            progressHandler.downloadFinished();
            // An applet whose download failed stays as it is installed.
            appletsToUpdate.keySet().retainAll(downloadedApplets);
            
            // Delete the old applets
            AppletUtils.deleteApplets(context, appletsToUpdate);
            // Unzip applets
            AppletUtils.unzipApplets(appletsToUpdate.keySet(), context);
            // Delete the zip-files
            AppletUtils.deleteAppletZipFiles(context);
        }
        
        // Runs when downloads were planned, even if all of them failed, or when the configuration
        // file was rewritten. For example, two planned downloads that both fail leave an empty
        // map, so nothing is deleted or unzipped above, but unused applets are still removed and
        // applets are reactivated here. The order is fixed: stale directories are deleted, pending
        // intents and presentation items cleared, and only then are applets activated.
        if (numberOfAppletsToDownload > 0 || serverAppletConfigChanged) {
            // Delete unused applets
            deleteUnusedApplets();
            
            appletRegistry.cancelAllPendingIntents();
            AppletProcessQueue.getInstance().removeAllPresentationItems();
             
            // Call the activate applets method; all resources are in appropriate folders now
            appletRegistry.activateApplets();
        }
    }

    /**
     * Checks that the given applet UID names a single entry directly inside the applet directory.
     * @param appletUid
     *  UID of the applet.
     * @return true if the UID resolves to a direct child of the applet directory.
     */
    private boolean isAppletUidInAppletDir(final String appletUid) {
        // A null or empty UID is rejected before any path is built.
        if (appletUid == null || appletUid.length() == 0) {
            return false;
        }
        try {
            // Both paths are canonicalized so that ".", "..", separators and symbolic links are
            // resolved before comparing. For example "foo" gives www/applets/foo, whose parent is
            // the applet directory (accepted), "../foo" resolves to www/foo (rejected), and "a/b"
            // has the parent www/applets/a (rejected).
            final File appletDir = new File(context.getFilesDir(), "www/applets").getCanonicalFile();
            final File appletFile = new File(appletDir, appletUid).getCanonicalFile();
            return appletDir.equals(appletFile.getParentFile());
        } catch (IOException exception) {
            // A failure to resolve either path counts as an invalid UID.
            return false;
        }
    }

    /**
     * Keeps FAILED sticky: once the result is FAILED no call here can change it, so one failed
     * applet marks the whole run FAILED even if others succeed. Since the field starts as FAILED,
     * calls made before work assigns OK have no effect.
     */
    private void updateConnectionResult(final ConnectionResult connectionResult) {
        if (this.connectionResult != ConnectionResult.FAILED) {
            this.connectionResult = connectionResult;
        }
    }

    /**
     * Download progress handler for this update operation. Handles the update
     * of the applet download progress.
     */
    private final DownloadProgressHandler progressHandler = new DownloadProgressHandler() {

        /** Stores the last time notification was updated */
        private long lastNotifyUpdate = -1;

        // Throttles by time: the first call only records the start time, and lastNotifyUpdate
        // moves forward only for percentages that are multiples of 15 reached at least
        // NOTIFICATION_UPDATE_THRESHOLD ms after the previous move. For example, calls at 15%
        // (t=0), 30% (t=300) and 45% (t=600) move it only at 45%, to 600.
        @Override
        public void setProgress(final int percentage) {
            // -1 marks that no call has happened yet; the handler is a single field of the
            // operation, so the timestamp carries over from one applet download to the next.
            if (lastNotifyUpdate == -1) {
                lastNotifyUpdate = System.currentTimeMillis();
            }
            long currentNotifyUpdate = System.currentTimeMillis();
            if (percentage % 15 == 0 && currentNotifyUpdate - lastNotifyUpdate >= NOTIFICATION_UPDATE_THRESHOLD) {
                // Update the 'lastNotifyUpdate'
                lastNotifyUpdate = currentNotifyUpdate;
            }
        }

        // Called by checkLocalAppletContent once, after the download thread is joined, not once
        // per applet.
        @Override
        public void downloadFinished() {
            // Nothing to do here.
        }
    };

    /**
     * Downloads each applet in the given map into a zip file in the base directory and records
     * every successfully written UID in the outer downloadedApplets set. It reads and writes the
     * outer fields from its own thread while checkLocalAppletContent waits in join.
     */
    private final class DownloadRunnable implements Runnable {

        private final DownloadProgressHandler progressHandler;
        private final Map<String, Boolean> appletsToDownload;
        private final List<AppletConfigValue> newAppletManifests;

        /**
         * Creates a new download runnable which can be used to start downloads.
         * @param appletsToDownload
         *            applets UIDs of applets that have to be downloaded
         * @param newAppletManifests
         *            new applet configuration values
         * @param progressHandler
         *            handler that monitors the progress.
         */
        public DownloadRunnable(final Map<String, Boolean> appletsToDownload,
                final List<AppletConfigValue> newAppletManifests,
                final DownloadProgressHandler progressHandler) {
            this.progressHandler = progressHandler;
            this.appletsToDownload = appletsToDownload;
            this.newAppletManifests = newAppletManifests;
        }

        @Override
        public void run() {
            try {
                // Network availability is checked per applet, so losing the connection midway
                // marks the run FAILED for the remaining applets without stopping the loop.
                for (final String appletUid : appletsToDownload.keySet()) {
                    if (CommonUtils.isNetworkingAvailable(context)) {
                        // Counts attempts started, not successful downloads, and is reset to 0
                        // only when the loop finishes without a MalformedURLException.
                        currentAppletDownloadCounter++;
                                                
                        final StringBuffer sb = new StringBuffer();
                        // The URL is GETAPPLETURL, then "?imei=" with the getFmsId value,
                        // "&surveyId=" with the UID, and the versions of the first manifest whose
                        // UID matches ignoring case. The map keys come from those same manifests,
                        // so a match is expected; without one the version parameters are left out.
                        sb.append(Configuration.getSetting("GETAPPLETURL"));
                        sb.append("?imei=");
                        sb.append(CommonUtils.getFmsId(context));
                        sb.append("&surveyId=");
                        sb.append(appletUid);
                        for (final AppletConfigValue applet : newAppletManifests) {
                            if (applet.getUid().equalsIgnoreCase(appletUid)) {
                                sb.append("&majorVersion=");
                                sb.append(applet.getMajorVersion());
                                sb.append("&minorVersion=");
                                sb.append(applet.getMinorVersion());
                                break;
                            }
                        }
                        String appletUrl = sb.toString();
                        LeoLog.d(LOG_TAG, "Downloading applet with URL '" + appletUrl + "'.");
                        final HttpUtils.HttpResponse response = HttpUtils.get(appletUrl, progressHandler, context);
                        if (response.getCode() == HttpURLConnection.HTTP_OK && response.getContent() != null) {
                             // Create the file name for the new zip-file
                            final String appletFileName = "applet_" + appletUid + ".zip";
                            // Write the byte array to the file
                            try {
                                // The zip is named "applet_" plus the UID and ".zip". The UID is
                                // added to downloadedApplets only after the write succeeds, which
                                // is what lets retainAll drop applets whose zip is missing.
                                IOUtils.writeFileToBaseDir(context, appletFileName, response.getContent(), Boolean.FALSE, Boolean.FALSE);
                                downloadedApplets.add(appletUid);
                                LeoLog.d(LOG_TAG, "Successfully downloaded applet from URL '" + appletUrl + "'");
                            } catch (IOException exception) {
                                updateConnectionResult(ConnectionResult.FAILED);
                                LeoLog.e(LOG_TAG, String.format("Error while writing file '%s'", appletFileName));
                            }
                        } else if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST){
                            // A 400 response is logged together with its body, if any, while every
                            // other non-200 code is logged with the code alone; both mark the run
                            // FAILED.
                            updateConnectionResult(ConnectionResult.FAILED);
                            final String responseMessage = response.getContent() == null ? "" : new String(response.getContent());
                            LeoLog.d(LOG_TAG, "Error while downloading applet from URL '"
                                    + appletUrl
                                    + ".  HTTP code :"
                                    + response.getCode()
                                    + " Message: "
                                    + responseMessage);
                        } else {
                            updateConnectionResult(ConnectionResult.FAILED);
                            LeoLog.d(LOG_TAG, "Error while downloading applet from URL '" + appletUrl + ".  HTTP code :" + response.getCode());
                        }
                    } else {
                        // No network, just log that we cannot download the applets.
                        updateConnectionResult(ConnectionResult.FAILED);
                        LeoLog.d(LOG_TAG, "No network. Cannot download applet.");
                    }
                }
                currentAppletDownloadCounter = 0;
            } catch (MalformedURLException e) {
                // A malformed URL ends the loop at once, so later applets are neither attempted
                // nor added to downloadedApplets; the error is also recorded as an ERROR
                // ServiceEvent for the current user.
                LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
                EventManagerImpl.getInstance(context).add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, CommonUtils.getErrorMessage(e), CommonUtils.getCurrentUser().getId()));
            }
        }
    }

    /**
     * Sets the result for scheduled {@link AppletUpdateTask}.
     */
    private void setAppletUpdateTaskResult() {
        // Every scheduled AppletUpdateTask, not just the first, receives the same result; tasks of
        // other types are ignored.
        List<ServiceTask> scheduledTasks = TaskSchedulerImpl.getInstance(context, null, null).getTasks();
        for (ServiceTask task : scheduledTasks) {
            if (task instanceof AppletUpdateTask) {
                AppletUpdateTask updateTask = (AppletUpdateTask) task;
                updateTask.setConnectionResult(connectionResult);
            }
        }
    }

    @Override
    public String toString() {
        return "Update operation.";
    }

    @Override
    public Lock getLock() {
        // Returns the lock given to setLock, or null before it has been called.
        return lock;
    }

    @Override
    public void setLock(final Lock lock) {
        this.lock = lock;
    }

    @Override
    public CountDownLatch getExternalLatch() {
        return externalLatch;
    }
}
