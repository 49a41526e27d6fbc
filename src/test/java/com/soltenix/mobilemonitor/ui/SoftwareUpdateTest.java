/*
 * Follows the update path outside an app store. The update check task announces a newer build in a
 * notification, and that notification's intent enqueues the build with DownloadManager. A
 * download-complete broadcast carrying the same id raises an install notice that opens
 * InstallationInstructionsActivity, and its confirm button hands the file to the package
 * installer. Robolectric shadows play the system's part (the download request, its status and the
 * started activities), and the backend comes from BackendStub. The last test pins down the version
 * comparison that decides what counts as newer.
 */
package com.soltenix.mobilemonitor.ui;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.soltenix.backendstub.BackendStub;
import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.VersionUtils;
import com.soltenix.mobilemonitor.download.AppUpdateManager;
import com.soltenix.mobilemonitor.services.GacelaService;
import com.soltenix.mobilemonitor.tasks.CheckUpdateNonMarketTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SoftwareUpdateTest extends AppTestBase {

    /**
     * Builds the instructions activity from the intent the notification would fire and checks that
     * it shows the bundled installation help page. It then presses the confirm button, which must
     * finish the activity, and returns it so the caller can see which activity, if any, it
     * started.
     */
    private InstallationInstructionsActivity openAndConfirm(Notification notification) {
        InstallationInstructionsActivity activity = Robolectric.buildActivity(InstallationInstructionsActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals("file:///android_asset/help/default/InstallationInstructions.html",
                shadowOf((WebView) activity.findViewById(R.id.updateInfomationContentWebView)).getLastLoadedUrl());
        activity.findViewById(R.id.btnUpdateInformation).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void newerBuildIsAnnouncedDownloadedAndInstalled() throws Exception {
        BackendStub.start();
        configureDevice(SERVED_CONFIG, servedConfig());
        app.startService(new Intent(app, GacelaService.class));
        host.run(300);

        // Runs the update check through the scheduler at once, then fires the announcement's
        // intent, which is expected to enqueue the download.
        scheduler().runImmediately(CheckUpdateNonMarketTask.class);
        host.run(1500);
        notification(5).contentIntent.send();
        host.run(1500);

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The app keeps the id DownloadManager gave its request under this setting, and the shadow
        // finds the request by that id.
        long id = Long.parseLong(Configuration.getSetting("com.soltenix.mobilemonitor.LAST_DOWNLOAD_ID"));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // The host, port and path match BackendStub's PORT and its /urlprogramdownload route.
        assertTrue(shadowOf(request).getUri().toString().startsWith("https://localhost:8443/urlprogramdownload?"));

        // The system's part: the download completes.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the id the app stored, so the app treats the completion as its own
        // download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        host.run(300);
        InstallationInstructionsActivity activity = openAndConfirm(notification(8));

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets the APK MIME type and the very file the download request was told to
        // write.
        assertEquals(shadowOf(request).getDestination(), installer.getData());
    }

    @Test
    public void downloadFallsBackToHttpsAndIgnoresACompletionItDidNotEnqueue() throws Exception {
        BackendStub.start();
        // Only the scheme of the served download URL is changed, so the request must be rebuilt
        // from an ftp address.
        configureDevice(SERVED_CONFIG, servedConfig().replace("URLPROGRAMDOWNLOAD=https", "URLPROGRAMDOWNLOAD=ftp"));
        AppUpdateManager updates = (AppUpdateManager) AppUpdateManager.getInstance(app);
        // The app never enqueued id 7, so this completion must not raise the install notice
        // checked below.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        host.run(300);
        assertNull(notification(8));

        // The download manager takes no ftp URL; the request is rebuilt with https.
        updates.downloadUpdate();
        long id = Long.parseLong(Configuration.getSetting("com.soltenix.mobilemonitor.LAST_DOWNLOAD_ID"));
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The rebuilt request keeps the path and query but uses https.
        assertTrue(shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString()
                .startsWith("https://localhost/urlprogramdownload?"));
    }

    @Test
    public void newApplicationNoticeAtStartOpensTheInstructions() throws Exception {
        BackendStub.start();
        // Marking the registration as valid lets DefaultActivity skip the registration form on
        // start.
        Configuration.persist(app, "VALIDREGISTRATION", true);
        Robolectric.buildActivity(DefaultActivity.class).setup();
        host.run(3000);

        InstallationInstructionsActivity activity = openAndConfirm(notification(5));
        // This notice did not come from a finished download, so confirming it must start no
        // installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyANewerBuildIsAnUpdate() {
        VersionUtils versions = VersionUtils.getInstance();
        // The installed version is the baseline for the comparisons below, which go part by part
        // as numbers. Here 1_0_10_0 is newer than 1_0_0_0 because 10 is greater than 0. The same
        // version or 0_9_9_9 is not an update.
        assertEquals("Android_Gacela_v_1_0_0_0", Configuration.getSetting("SOFTWARE_VERSION"));
        assertTrue(versions.isNewApplication("Android_Gacela_v_1_0_0_1"));
        assertTrue(versions.isNewApplication("Android_Gacela_v_1_0_10_0"));
        assertFalse(versions.isNewApplication("Android_Gacela_v_1_0_0_0"));
        assertFalse(versions.isNewApplication("Android_Gacela_v_0_9_9_9"));
    }
}
