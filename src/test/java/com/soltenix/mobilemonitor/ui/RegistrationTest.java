/*
 * Exercises the registration form of DefaultActivity under Robolectric against the local HTTPS
 * backend of BackendStub, whose registered-devices file decides whether a device counts as new.
 * Each test first starts the backend, deletes that file and builds the activity. It then sends a
 * PIN and a policy choice through register() and checks the stored configuration, the layout shown
 * and the backend's file.
 */
package com.soltenix.mobilemonitor.ui;

import android.widget.CheckBox;
import android.widget.EditText;

import com.soltenix.backendstub.BackendStub;
import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.common.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RegistrationTest extends AppTestBase {

    private DefaultActivity activity;

    @Before
    public void startUnregisteredApp() throws Exception {
        BackendStub.start();
        // Without this delete, a device stored by an earlier test would make the backend answer
        // DEVICE_ALREADY_REGISTERED instead of registering it again.
        Files.deleteIfExists(BackendStub.STATE.resolve("registered-devices.txt"));
        activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        host.run(2000);
    }

    /**
     * Types the PIN, sets the policy box and clicks register, then lets the host run. It returns
     * the PIN field so a caller can read the error shown on it.
     */
    private EditText register(String pin, boolean policy) {
        EditText field = (EditText) activity.findViewById(R.id.txtRegistrationPin);
        field.setText(pin);
        ((CheckBox) activity.findViewById(R.id.privacyPolicyCheckbox)).setChecked(policy);
        activity.findViewById(R.id.btnRegistration).performClick();
        host.run(2500);
        return field;
    }

    @Test
    public void issuedPinRegistersAndLoadsConfiguration() throws Exception {
        register("abc12", true);

        assertTrue(Configuration.isRegistered());
        assertTrue(Configuration.isConfigured());
        assertEquals("Android_Gacela_v_1_0_0_1_config", Configuration.getConfigName(app));
        // A first registration records a positive installation time. parseLong would throw on the
        // empty value the next test expects.
        assertTrue(Long.parseLong(Configuration.getSetting("APP_INSTALLATION_TIMESTAMP")) > 0);
        assertNotNull(activity.findViewById(R.id.registeredLayout));
        assertNotNull(notification(7));
        // On success the backend appends "imei:" plus the IMEI to this file, so finding the IMEI
        // shows the request reached it.
        assertTrue(Files.readString(BackendStub.STATE.resolve("registered-devices.txt")).contains("356938035643809"));
    }

    @Test
    public void deviceRegisteredMeanwhileKeepsNoNewInstallationDate() throws Exception {
        // Writing the device into the backend's file beforehand makes the registration answer
        // DEVICE_ALREADY_REGISTERED. The app still counts as registered and configured, but leaves
        // the installation timestamp empty.
        Files.write(BackendStub.STATE.resolve("registered-devices.txt"), "imei:356938035643809\n".getBytes());
        register("abc12", true);

        assertTrue(Configuration.isRegistered());
        assertEquals("", Configuration.getSetting("APP_INSTALLATION_TIMESTAMP"));
        assertEquals("Android_Gacela_v_1_0_0_1_config", Configuration.getConfigName(app));
    }

    @Test
    public void unknownAndMalformedPinsShowTheirErrors() throws Exception {
        // The first PIN has a valid form but is expected to be unknown. A two-character PIN and a
        // valid PIN with the policy unticked must both show the invalid-PIN message.
        assertEquals(app.getString(R.string.activationUnknownPinCode), register("zzz99", true).getError().toString());
        assertEquals(app.getString(R.string.activationInvalidPinCode), register("ab", true).getError().toString());
        assertEquals(app.getString(R.string.activationInvalidPinCode), register("abc12", false).getError().toString());
        // None of the three failed attempts may leave a configuration name behind.
        assertNull(Configuration.getConfigName(app));
    }
}
