/*
 * Runs GacelaService under Robolectric and checks the logfiles it writes. Broadcasts become event
 * lines, which the logging task appends to encrypted files named with a leolog prefix. The upload
 * and logcat-upload paths send files to BackendStub and delete them locally, a recovery window
 * continues the sequence number, unsupported tasks are removed, and a restarted process rebuilds
 * its configuration. The tests go through the real service: configure, start, run the host loop,
 * then send broadcasts and run again long enough for the logging task to write.
 */
package com.soltenix.mobilemonitor.services;

import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.backendstub.BackendStub;
import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.tasks.CheckUpdateNonMarketTask;
import com.soltenix.mobilemonitor.tasks.LoggingTask;
import com.soltenix.mobilemonitor.ui.DefaultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GacelaServiceTest extends AppTestBase {

    /**
     * Configures first so that the service finds its configuration when it starts.
     */
    private void startService(String config) throws Exception {
        configureDevice(SERVED_CONFIG, config);
        app.startService(new Intent(app, GacelaService.class));
        host.run(300);
    }

    /**
     * Logfiles are recognised only by the leolog prefix among the app's private files.
     */
    private List<String> logfiles() {
        List<String> names = new ArrayList<String>();
        for (String name : app.fileList()) {
            if (name.startsWith("leolog")) {
                names.add(name);
            }
        }
        return names;
    }

    /** The decrypted content of all logfiles. */
    private String logged() throws Exception {
        // Contents are joined in fileList order, with no sorting.
        StringBuilder content = new StringBuilder();
        for (String name : logfiles()) {
            content.append(IOUtils.readFileFromBaseDir(app, name, true));
        }
        return content.toString();
    }

    private void battery(int level) {
        // A scale of 100 makes the logged level equal the given value. A plugged value of 0 gives
        // a charging status of 0.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    @Test
    public void batteryBroadcastEndsAsAnEncryptedLogfileLine() throws Exception {
        configureDevice(SERVED_CONFIG, servedConfig());
        // Starting the activity is what brings the service up in this test. The first run lets it
        // initialise before the broadcast, and the second run covers the logging task's write.
        Robolectric.buildActivity(DefaultActivity.class).setup();
        host.run(1000);
        battery(57);
        host.run(2500);

        List<String> names = logfiles();
        assertEquals(1, names.size());
        // The first file carries sequence 00001 after an eight-digit part and a fixed device part.
        assertTrue(names.get(0).matches("leolog\\d{8}_356938035643809_00001"));
        String encrypted = new String(Files.readAllBytes(app.getFileStreamPath(names.get(0)).toPath()));
        // The header text is absent from the raw bytes, so the file on disk is not plain text.
        assertFalse(encrypted.contains("LEOVersion"));
        String[] lines = logged().split("\r\n");
        assertTrue(lines[0].startsWith("#LEOVersion=1.0.0.0,OS=ANDROID/"));
        // Every header field after the leading '#' must be key=value with a non-empty value and no
        // stray commas or '='.
        for (String field : lines[0].substring(1).split(",")) {
            assertTrue(field, field.matches("[A-Za-z_]+=[^,=]+"));
        }
        assertTrue(lines[1].startsWith("#DISPLAYMETRICS / DENSITY:1.0,") && !lines[1].contains(":,"));
        assertTrue(lines[0].contains(",HOUSEHOLD=4711,USER=01,"));
        // Lines end in CRLF. The file must end with the battery level event (id 31, value 57)
        // followed by charging status (id 32, value 0), in that order.
        assertTrue(logged().matches("(?s).*\r\n\\d+,31,57\r\n\\d+,32,0\r\n"));
    }

    @Test
    public void disabledEventTypesAreDropped() throws Exception {
        // Switching E20 off drops package-added events, while package-removed events (id 21) are
        // still logged.
        startService(servedConfig().replace("E20_APP_INSTALLED=1", "E20_APP_INSTALLED=0"));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED).setData(android.net.Uri.parse("package:org.example.one")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED).setData(android.net.Uri.parse("package:org.example.two")));
        host.run(2500);

        String logged = logged();
        assertFalse(logged.contains("org.example.one"));
        assertTrue(logged.contains(",21,org.example.two"));
    }

    @Test
    public void screenCardAndConnectivityBroadcastsBecomeTheirEvents() throws Exception {
        // An interval of 1 lets the traffic event and dataTraffic.json appear within the 2500 ms
        // run.
        startService(servedConfig().replace("E23_DATA_TRAFFIC_NETWORK_INTERVAL=60", "E23_DATA_TRAFFIC_NETWORK_INTERVAL=1"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED).setData(android.net.Uri.parse("file:///sdcard")));
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(2500);

        String logged = logged();
        // The four broadcasts produce events 19 and 18 with no data, 25 with data 1, and 23
        // beginning with WIFI.
        assertTrue(logged.matches("(?s).*\r\n\\d+,19\r\n.*"));
        assertTrue(logged.matches("(?s).*\r\n\\d+,18\r\n.*"));
        assertTrue(logged.matches("(?s).*\r\n\\d+,25,1\r\n.*"));
        assertTrue(logged.matches("(?s).*\r\n\\d+,23,WIFI,.*"));
        assertTrue(app.getFileStreamPath("dataTraffic.json").exists());
    }

    @Test
    public void uploadSendsTheFilledLogfileAndDeletesIt() throws Exception {
        BackendStub.start();
        startService(servedConfig());
        battery(40);
        host.run(2500);
        String name = logfiles().get(0);
        Path stored = BackendStub.STATE.resolve("uploads").resolve(name.replace("leolog", "") + ".gz");
        // The stored upload is named after the logfile without its prefix. Deleting any earlier
        // copy keeps a file left by a previous run from passing the test.
        Files.deleteIfExists(stored);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.soltenix.mobilemonitor.DEBUG_FORCE_UPLOAD"));
        host.run(1500);

        assertTrue(logfiles().isEmpty());
        // The backend keeps the upload gzip-compressed, and the decompressed content is the plain
        // header and lines. The header carries LOGFILE and NETWORK, and no '$' may remain in it.
        String uploaded = new String(new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(stored))).readAllBytes());
        assertTrue(uploaded.contains(",LOGFILE=" + name.replace("leolog", "") + ",") && uploaded.contains(",NETWORK=WLAN,"));
        assertFalse(uploaded.contains("$"));
    }

    @Test
    public void failedUploadKeepsTheFileAndIsLogged() throws Exception {
        BackendStub.start();
        startService(servedConfig());
        // Set after the service has started, so the forced upload goes to an address the backend
        // does not serve, with one retry.
        host.putSettings("URLUPLOAD=https://localhost:8443/nowhere;RETRYCOUNTER=1");
        battery(40);
        host.run(2500);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.soltenix.mobilemonitor.DEBUG_FORCE_UPLOAD"));
        host.run(3000);

        // The file stays in place and the failure is written into the logfile itself.
        assertEquals(1, logfiles().size());
        assertTrue(logged().contains("Upload failed"));
    }

    @Test
    public void logcatUploadSendsTheAppsOwnLogAndDeletesIt() throws Exception {
        BackendStub.start();
        startService(servedConfig());
        // The logcat upload is named debuglog with the device part and sequence 00001.
        Path stored = BackendStub.STATE.resolve("uploads").resolve("debuglog_356938035643809_00001.gz");
        Files.deleteIfExists(stored);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.soltenix.mobilemonitor.DEBUG_UPLOAD_LOGCAT"));
        host.run(3000);

        for (String name : app.fileList()) {
            assertFalse(name, name.startsWith("debuglog_"));
        }
        String uploaded = new String(new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(stored))).readAllBytes());
        // The uploaded log holds the service's own debug line, with a CRLF ending.
        assertTrue(uploaded, uploaded.contains("D/com.soltenix.mobilemonitor.services.GacelaService: initialized\r\n"));
    }

    @Test
    public void recoveryContinuesTheSequenceOnce() throws Exception {
        startService(servedConfig());
        long day = 24L * 60 * 60 * 1000;
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // Sequence 500 with a window from yesterday to tomorrow, so today falls inside it.
        // initialize re-reads these settings.
        host.putSettings("RECOVERYSEQUENCENUMBER=500;RECOVERYTIMESPANSTARTDATE="
                + format.format(new java.util.Date(System.currentTimeMillis() - day))
                + ";RECOVERYTIMESPANENDDATE=" + format.format(new java.util.Date(System.currentTimeMillis() + day)));
        scheduler().initialize();
        host.run(1500);
        battery(40);
        host.run(2500);

        assertTrue(Configuration.isSwitchOn("RECOVERYTASKALREADYRUN"));
        // The next logfile continues at 501, and the flag records that recovery has run, so it is
        // not applied again.
        assertTrue(logfiles().get(0).endsWith("_00501"));
    }

    @Test
    public void unsupportedTaskRunOnDemandLeavesTheScheduler() throws Exception {
        startService(servedConfig());
        // In a market release the non-market update task is unsupported, but it is still
        // registered until it runs.
        host.putSettings("MARKETRELEASE=1");
        assertTrue(scheduler().exists(CheckUpdateNonMarketTask.class));

        app.startService(new Intent(app, GacelaService.class)
                .setAction("com.soltenix.mobilemonitor.ACTION_RUN_TASK_IMMEDIATELY")
                .putExtra("com.soltenix.mobilemonitor.INTENT_EXTRA_TASK_CLASS", CheckUpdateNonMarketTask.class.getName()));
        host.run(1000);

        // Running it on demand removes it from the scheduler.
        assertFalse(scheduler().exists(CheckUpdateNonMarketTask.class));
    }

    @Test
    public void restartedProcessFindsItsConfigurationAndRunsTheTasks() throws Exception {
        configureDevice(SERVED_CONFIG, servedConfig());
        // A new process: nothing in memory, the application starts, the system restarts the
        // sticky service with no intent.
        dropSingletons();
        app.onCreate();
        // The sticky restart is imitated by a null intent to onStartCommand after onCreate on a
        // fresh service.
        Robolectric.buildService(GacelaService.class).create().get().onStartCommand(null, 0, 1);
        host.run(500);

        assertTrue(Configuration.isConfigured());
        assertTrue(scheduler().exists(LoggingTask.class));
    }
}
