/*
 * Checks the first screens of DefaultActivity while no backend can confirm the device, so the app
 * stays unregistered. The checks cover the register button's dependence on the policy box, the
 * retry dialog after the activation check fails, and the policy and help links. Each link's
 * activity is rebuilt from the intent it started and must load a bundled asset page into its
 * WebView. The last test clears HelpActivity's static page fields between two builds and expects
 * the sub-page last finished to be reopened.
 */
package com.soltenix.mobilemonitor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartScreensTest extends AppTestBase {

    /**
     * Host settings are put before the activity is built so that its start already uses the
     * unreachable check address and the short retry.
     */
    private DefaultActivity startApp() throws Exception {
        // No backend answers on port 1, and a single attempt keeps the check short.
        host.putSettings("ALREADYREGISTEREDURL=https://localhost:1/alreadyregisteredurl;RETRYCOUNTER=1;RETRYINTERVAL=1");
        return Robolectric.buildActivity(DefaultActivity.class).setup().get();
    }

    @Test
    public void registrationScreenEnablesRegisterButtonOnlyWithPolicyTicked() throws Exception {
        DefaultActivity activity = startApp();
        EditText pin = (EditText) activity.findViewById(R.id.txtRegistrationPin);
        CheckBox policy = (CheckBox) activity.findViewById(R.id.privacyPolicyCheckbox);
        Button register = (Button) activity.findViewById(R.id.btnRegistration);

        assertNotNull(pin);
        assertFalse(policy.isChecked());
        // The button follows the checkbox both ways: disabled at first, enabled when ticked,
        // disabled again when unticked.
        assertFalse(register.isEnabled());
        policy.setChecked(true);
        assertTrue(register.isEnabled());
        policy.setChecked(false);
        assertFalse(register.isEnabled());
    }

    @Test
    public void failedActivationCheckShowsRetryDialog() throws Exception {
        startApp();
        // Waits for the single failing attempt allowed by startApp's settings to end, so the
        // dialog has been shown.
        host.run(4000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The retry choice sits on the dialog's negative button.
        assertEquals(app.getString(R.string.activationButtonRevalidate),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void privacyLinkOpensPolicyPage() throws Exception {
        DefaultActivity activity = startApp();
        activity.findViewById(R.id.privacyPolicyDescriptionShowLinkTextView).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());
        // Starting the policy activity from the captured intent reproduces what the system would
        // launch.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        assertEquals("file:///android_asset/policy/default/PrivacyPolicy.html",
                shadowOf((WebView) policy.findViewById(R.id.privacyPolicyContentWebView)).getLastLoadedUrl());
    }

    @Test
    public void helpMenuOpensHelpPage() throws Exception {
        DefaultActivity activity = startApp();
        // clickMenuItem gives true only when the activity handled the help item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_help));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        assertEquals("file:///android_asset/help/default/HelpInstructions.html",
                shadowOf((WebView) help.findViewById(R.id.helpContentWebView)).getLastLoadedUrl());
    }

    @Test
    public void helpSubPageIsReopenedAfterARestart() throws Exception {
        ActivityController<HelpActivity> first = Robolectric.buildActivity(HelpActivity.class).setup();
        WebView web = (WebView) first.get().findViewById(R.id.helpContentWebView);
        String sub = "file:///android_asset/help/default/InstallationInstructions.html";
        // Reports a sub-page as finished through the view's own client, the same way a real
        // navigation inside the help would.
        shadowOf(web).getWebViewClient().onPageFinished(web, sub);
        // The first activity is paused and stopped before the reset. The assertion below holds
        // only if the sub-page survives outside the two static fields.
        first.pause().stop();
        // A new process knows no page yet.
        for (String name : new String[] {"WEBVIEW_START_URI", "WEBVIEW_ACTIVE_URI"}) {
            // The fields are static, so set(null, null) clears them without an instance, and
            // setAccessible lets the test write them whatever their access.
            Field field = HelpActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        web = (WebView) help.findViewById(R.id.helpContentWebView);
        assertEquals(sub, shadowOf(web).getLastLoadedUrl());
    }
}
