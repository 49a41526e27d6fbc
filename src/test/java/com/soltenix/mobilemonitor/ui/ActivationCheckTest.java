/*
 * A device that BackendStub already lists as registered must come up registered on first start,
 * with the served configuration loaded and the registered layout showing.
 */
package com.soltenix.mobilemonitor.ui;

import com.soltenix.backendstub.BackendStub;
import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.common.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ActivationCheckTest extends AppTestBase {

    @Test
    public void deviceKnownToBackendIsConfiguredAtStart() throws Exception {
        BackendStub.start();
        // The state directory may not exist yet, so it is created before the registration list is
        // written.
        Files.createDirectories(BackendStub.STATE);
        Files.write(BackendStub.STATE.resolve("registered-devices.txt"), "imei:356938035643809\n".getBytes());

        DefaultActivity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        // 4000 ms covers the activation check and the configuration download.
        host.run(4000);

        assertTrue(Configuration.isRegistered());
        assertEquals("Android_Gacela_v_1_0_0_1_config", Configuration.getConfigName(app));
        assertNotNull(activity.findViewById(R.id.registeredLayout));
    }
}
