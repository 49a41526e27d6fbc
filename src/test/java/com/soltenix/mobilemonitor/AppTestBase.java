/*
 * Base for Robolectric tests; each test gets a new Host in startHost. Helpers put a configuration
 * on the device, read the served one, or inspect notifications, waypoints and the scheduler.
 * Afterwards dropSingletons stops the scheduler and resets the static state of the listed classes
 * by reflection. The next test thus starts as a fresh process.
 */
package com.soltenix.mobilemonitor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.backendstub.BackendStub;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;
import com.soltenix.mobilemonitor.host.Host;
import com.soltenix.mobilemonitor.tasks.TaskScheduler;
import com.soltenix.mobilemonitor.tasks.TaskSchedulerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a freshly started app: Robolectric keeps static fields between tests, so the
 * app's singletons are dropped after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Class names relative to com.soltenix.mobilemonitor; each listed class has its static fields
     * reset after every test.
     */
    private static final String[] SINGLETONS = {
            "filemanager.TaskPropertyManager", "filemanager.PropertyFileManager", "filemanager.WaypointManager",
            "filemanager.DataTrafficManager", "applet.queue.AppletProcessQueue", "applet.core.AppletRegistry",
            "applet.core.AppletConfig", "ui.NotificationManagerImpl", "receivers.DataTrafficReceiver",
            "receivers.DebugReceiver", "tasks.TaskSchedulerImpl", "tasks.InterfaceTrafficStats",
            "common.signalstrength.SignalStrengthWrapperFactory", "common.VersionUtils", "events.EventManagerImpl",
            "listeners.SignalStrengthListener", "download.AppUpdateManager", "common.Configuration"};

    protected Application app;
    protected Host host;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
    }

    /** The configuration the backend stand-in serves. */
    protected static final String SERVED_CONFIG = "Android_Gacela_v_1_0_0_1_config";

    protected static String servedConfig() throws IOException {
        // Read from BackendStub.DATA, the file the stub serves, so tests can compare against it.
        return new String(Files.readAllBytes(BackendStub.DATA.resolve(SERVED_CONFIG)));
    }

    /**
     * Stores a configuration on the device, as a registered device that downloaded it earlier
     * would have, and loads it.
     */
    protected void configureDevice(String name, String content) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes());
        }
        // Marked as registered before loading, so the loaded state matches that of a device that
        // downloaded this configuration.
        Configuration.persist(app, "VALIDREGISTRATION", true);
        Configuration.load(app);
    }

    /** The notification the app posted under the id, or null. */
    protected Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The newest waypoint, or null. */
    protected WaypointManager.Waypoint lastWaypoint() {
        List<WaypointManager.Waypoint> waypoints = WaypointManager.getInstance(app).getAll();
        // The last element of getAll counts as the newest.
        return waypoints.isEmpty() ? null : waypoints.get(waypoints.size() - 1);
    }

    protected TaskScheduler scheduler() {
        return TaskSchedulerImpl.getInstance(app, null, null);
    }

    @After
    public void dropSingletons() throws Exception {
        // Stops the scheduler's threads first. This must come before the loop, which nulls the
        // TaskSchedulerImpl instance that scheduler() would otherwise recreate.
        scheduler().shutdownNow();
        // A new process has no local broadcast receivers of an earlier one.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The static mInstance is cleared, so the next getInstance builds a manager without
        // receivers.
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        for (String name : SINGLETONS) {
            // Each class is loaded by name; a name missing from the classpath throws
            // ClassNotFoundException and fails the teardown.
            for (Field field : Class.forName("com.soltenix.mobilemonitor." + name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Constants (upper case names) stay, even where they are not final.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getType() == Object.class
                        || field.getName().equals(field.getName().toUpperCase())) {
                    continue;
                }
                field.setAccessible(true);
                // boolean becomes false, other primitives keep their value and String becomes
                // empty. Maps are emptied in place, and Boolean becomes FALSE. Every other
                // reference becomes null, so getInstance builds anew.
                if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (field.getType().isPrimitive()) {
                    // An int counter, for instance, keeps its value from the previous test.
                    continue;
                } else if (field.getType() == String.class) {
                    field.set(null, "");
                } else if (Map.class.isAssignableFrom(field.getType())) {
                    ((Map<?, ?>) field.get(null)).clear();
                } else if (field.getType() == Boolean.class) {
                    field.set(null, Boolean.FALSE);
                } else {
                    field.set(null, null);
                }
            }
        }
    }
}
