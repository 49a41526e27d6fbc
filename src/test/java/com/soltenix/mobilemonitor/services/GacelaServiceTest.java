package com.soltenix.mobilemonitor.services;

import android.content.Context;

import com.soltenix.backendstub.BackendStub;
import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.tasks.LoggingTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

public class GacelaServiceTest extends AppTestBase {

    @Test
    public void restartedProcessFindsItsConfigurationAndRunsTheTasks() throws Exception {
        try (FileOutputStream out = app.openFileOutput("Android_Gacela_v_1_0_0_1_config", Context.MODE_PRIVATE)) {
            out.write(Files.readAllBytes(BackendStub.DATA.resolve("Android_Gacela_v_1_0_0_1_config")));
        }
        Configuration.persist(app, "VALIDREGISTRATION", true);
        // A new process: nothing in memory, the application starts, the system restarts the
        // sticky service with no intent.
        dropSingletons();
        app.onCreate();
        Robolectric.buildService(GacelaService.class).create().get().onStartCommand(null, 0, 1);
        host.run(500);

        assertTrue(Configuration.isConfigured());
        assertTrue(scheduler().exists(LoggingTask.class));
    }
}
