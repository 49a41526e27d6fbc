/*
 * Runs the app once under Robolectric as a manual start. BackendStub starts first, and the
 * settings go on the device before the launcher activity is built. The looper then runs for the
 * configured time. The resulting screen, any dialog still showing and a PNG are reported.
 */
package com.soltenix.mobilemonitor.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;

import com.soltenix.backendstub.BackendStub;
import com.soltenix.mobilemonitor.ui.DefaultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Starts the backend stand-in and the app in its host, Robolectric: the manifest's Application, the launcher activity and
 * the services they start, with the main looper run for -Dstart.seconds (default 20). Prints the
 * launcher screen's visible texts and writes target/start-screen.png. -Dstart.settings puts
 * settings on the device first (KEY=VALUE;KEY=VALUE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DialogRemovingActivity.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started first, so it is up before the app can connect.
        BackendStub.start();
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host(app);
        // A missing -Dstart.settings gives null, which putSettings ignores.
        host.putSettings(System.getProperty("start.settings"));
        // setup creates, starts and resumes the activity.
        Activity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        // -Dstart.seconds=5 gives 5000 ms; without the property it is 20000 ms.
        host.run(Long.getLong("start.seconds", 20) * 1000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Launcher screen (" + activity.getClass().getSimpleName() + "):");
        for (String text : Host.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        // getLatestAlertDialog may return a dialog that was already dismissed, hence the isShowing
        // check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            for (String text : Host.visibleTexts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
        File png = new File("target/start-screen.png");
        Host.writePng(screen, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
