/*
 * Checks ConfigUpdateTask against BackendStub and the version rules in CommonUtils.isNewConfig. A
 * local configuration is stored under a chosen version name with a MARKER line appended, so a test
 * can tell whether the downloaded configuration replaced it. A newer served version replaces the
 * local one and restarts the tasks, the same version leaves the local file alone, and an answer
 * that fails validation ends the task in ERROR.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Intent;

import com.soltenix.backendstub.BackendStub;
import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.ConfigurationValidation;
import com.soltenix.mobilemonitor.filemanager.TaskPropertyManager;
import com.soltenix.mobilemonitor.services.GacelaService;

import org.junit.Test;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConfigUpdateTest extends AppTestBase {

    /**
     * The served configuration under an older or the same version, with a marker line.
     */
    private void configureDevice(String version) throws Exception {
        configureDevice(version, servedConfig().replace("CONFIGVERSION=" + SERVED_CONFIG, "CONFIGVERSION=" + version)
                + "MARKER=local\n");
    }

    @Test
    public void newerConfigurationReplacesTheLoadedOneAndRestartsTheTasks() throws Exception {
        BackendStub.start();
        // An older version than the served one, so the update must download.
        configureDevice("Android_Gacela_v_1_0_0_0_config");
        app.startService(new Intent(app, GacelaService.class));
        host.run(500);

        app.startService(new Intent(app, GacelaService.class)
                .setAction("com.soltenix.mobilemonitor.ACTION_RUN_TASK_IMMEDIATELY")
                .putExtra("com.soltenix.mobilemonitor.INTENT_EXTRA_TASK_CLASS", ConfigUpdateTask.class.getName()));
        host.run(1500);

        assertEquals(SERVED_CONFIG, Configuration.getConfigName(app));
        assertEquals(SERVED_CONFIG, Configuration.getSetting("CONFIGVERSION"));
        // The marker is gone, and getSetting answers an empty string for a key that is absent.
        assertEquals("", Configuration.getSetting("MARKER"));
        // A counter above zero shows the logging task ran again after the new configuration was
        // loaded.
        assertTrue(TaskPropertyManager.getInstance(app).getTaskPropertyMap().taskPropertyMap
                .get(LoggingTask.class.getName()).counter > 0);
        assertTrue(scheduler().exists(UploadTask.class));
    }

    @Test
    public void sameVersionChangesNothing() throws Exception {
        BackendStub.start();
        configureDevice(SERVED_CONFIG);

        ConfigUpdateTask task = scheduler().runImmediately(ConfigUpdateTask.class);
        host.run(1000);

        assertEquals(ServiceTask.State.FINISHED, task.getTaskState());
        assertFalse(task.hasNewConfig());
        // The file on disk still holds the marker, so nothing was rewritten.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(SERVED_CONFIG).toPath())).contains("MARKER=local"));
    }

    @Test
    public void invalidConfigurationIsRejected() throws Exception {
        BackendStub.start();
        // The version route answers one line without '=', which no configuration may hold.
        host.putSettings("URLCONFIGDOWNLOAD=https://localhost:8443/urlconfigversion");

        ConfigUpdateTask task = scheduler().runImmediately(ConfigUpdateTask.class);
        host.run(1000);

        assertEquals(ServiceTask.State.ERROR, task.getTaskState());
        // The rejected answer is never stored, and no configuration name is set.
        assertNull(Configuration.getConfigName(app));
    }

    @Test
    public void optionalKeysMayBeMissingRequiredOnesMayNot() throws Exception {
        // The pattern removes whole lines, newline included, for the optional keys and every
        // E-numbered event key. Removing the required GFKUID makes the configuration invalid.
        String withoutOptional = servedConfig().replaceAll("(?m)^(UPLOADINTERVAL|DEBUGKEYCODESEQUENCE|E\\d+_\\w+)=.*\n", "");
        assertTrue(ConfigurationValidation.isValid(withoutOptional.getBytes()).isValid());
        assertFalse(ConfigurationValidation.isValid(servedConfig().replaceAll("(?m)^GFKUID=.*\n", "").getBytes()).isValid());
    }

    @Test
    public void onlyAVersionedConfigurationCanBeOutdated() throws Exception {
        // The default configuration's name carries no version, so nothing counts as newer than it.
        assertEquals("Android_Gacela_default_config", Configuration.getSetting("CONFIGVERSION"));
        assertFalse(CommonUtils.isNewConfig(SERVED_CONFIG));

        host.putSettings("CONFIGVERSION=Android_Gacela_v_1_0_0_0_config");
        // Versions are compared part by part: 1_0_1 is newer than 1_0_0_0, while the equal version
        // and 0_9 are not.
        assertTrue(CommonUtils.isNewConfig(SERVED_CONFIG));
        assertTrue(CommonUtils.isNewConfig("Android_Gacela_v_1_0_1_config"));
        assertFalse(CommonUtils.isNewConfig("Android_Gacela_v_1_0_0_0_config"));
        assertFalse(CommonUtils.isNewConfig("Android_Gacela_v_0_9_config"));
    }
}
