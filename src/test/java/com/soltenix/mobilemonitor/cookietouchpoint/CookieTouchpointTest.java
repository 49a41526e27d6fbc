/*
 * Drives the touchpoint notification feature through its whole life under Robolectric. A served
 * configuration is loaded, the schedule parser's page is answered through a PageBridges bridge,
 * and the resulting alarm, notification and the notification's content and delete intents are
 * fired by hand. After every step the test calls host.run so that queued work finishes before the
 * assertions read the alarm manager, the started activities or the waypoints. Bridges are cleared
 * before each test so that none is left from another test.
 */
package com.soltenix.mobilemonitor.cookietouchpoint;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.PageBridges;
import com.soltenix.mobilemonitor.common.ScheduleParser;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;
import com.soltenix.mobilemonitor.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = PageBridges.class)
public class CookieTouchpointTest extends AppTestBase {

    /**
     * The exact page address the app loads for the parser. PageBridges.bridge looks the app's
     * bridge up by this string, and it returns null when no page with it was opened.
     */
    private static final String CRON = "scheduleparser/index.html?command=\"cron\"&expression=\"0%2018%20*%20*%20*\"";

    @Before
    public void clearBridges() {
        PageBridges.clear();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Loads the configuration and answers the schedule parser's page as it would. */
    private void arm(String config, long time) throws Exception {
        configureDevice(SERVED_CONFIG, config);
        host.run(300);
        PageBridges.bridge("Android", CRON, ScheduleParser.JavascriptInterface.class).onExpressionParsed(time);
        host.run(300);
    }

    private static void send(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }

    @Test
    public void loadedConfigurationSchedulesTheNotificationAndANewOneCancelsIt() throws Exception {
        // One hour ahead. The assertion needs the alarm at exactly this time, so the parsed time
        // is scheduled without change.
        long six = System.currentTimeMillis() + 3600000L;
        arm(servedConfig(), six);
        assertEquals(six, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // A new configuration with the feature switched off must remove the alarm that is already
        // pending.
        configureDevice(SERVED_CONFIG, servedConfig().replace("COOKIE_TOUCHPOINT_ACTIVE=1", "COOKIE_TOUCHPOINT_ACTIVE=0"));
        host.run(300);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void tappedNotificationOpensTheProviderPage() throws Exception {
        // One second ahead, but the test does not wait for it: it sends the alarm's PendingIntent
        // directly to post the notification.
        arm(servedConfig(), System.currentTimeMillis() + 1000);
        send(alarms().getNextScheduledAlarm().operation);
        host.run(300);
        send(notification(9).contentIntent);
        host.run(300);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The query string is built from values in the served configuration and from the tid.
        // Opening the notification also removes it, as the last assertion shows.
        assertEquals("https://localhost:8443/touchpoint?pnl=42&country=DE&accepted=1&tid=471101",
                browser.getData().toString());
        assertEquals(WaypointManager.WaypointType.NOTIFICATION_OPENED, lastWaypoint().type);
        assertNull(notification(9));
    }

    @Test
    public void dismissedNotificationComesBackUpToTheMaximum() throws Exception {
        arm(servedConfig(), System.currentTimeMillis() + 1000);
        send(alarms().getNextScheduledAlarm().operation);
        host.run(300);
        // Each of two dismissals logs a waypoint and schedules a reminder. The reminder must lie
        // more than 3,500,000 ms after now, which puts it on the reminder interval and not on the
        // original trigger. Firing the reminder shows the notification again for the next
        // dismissal.
        for (int reminder = 1; reminder <= 2; reminder++) {
            send(notification(9).deleteIntent);
            host.run(300);
            assertEquals(WaypointManager.WaypointType.NOTIFICATION_DISMISSED, lastWaypoint().type);
            ShadowAlarmManager.ScheduledAlarm again = alarms().getNextScheduledAlarm();
            assertTrue(again.getTriggerAtMs() > System.currentTimeMillis() + 3500000L);
            send(again.operation);
            host.run(300);
        }
        // The third dismissal schedules nothing, so the served maximum of reminders has been
        // reached after two.
        send(notification(9).deleteIntent);
        host.run(300);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void notificationOfAnEarlierProcessIsLeftAlone() throws Exception {
        arm(servedConfig(), System.currentTimeMillis() + 1000);
        send(alarms().getNextScheduledAlarm().operation);
        host.run(300);
        // The Notification object is kept so that its intents can still be sent after all
        // in-memory state is dropped.
        Notification shown = notification(9);
        // A new process, whose scheduler does not know the notification.
        dropSingletons();
        host = new Host(app);
        app.onCreate();

        send(shown.contentIntent);
        send(shown.deleteIntent);
        host.run(300);
        // Neither the content intent nor the delete intent of the old notification acts in the new
        // process: no browser is started and no reminder is scheduled.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void everyMissingKeyIsAConfigurationError() throws Exception {
        String[] keys = {"COOKIE_TOUCHPOINT_ACTIVE", "COOKIE_TOUCHPOINT_URL", "COOKIE_TOUCHPOINT_PRIVACY_POLICY_ACCEPTED",
                "COOKIE_TOUCHPOINT_CRON_EXPRESSION_NOTIFICATION", "COOKIE_TOUCHPOINT_REMINDER_NOTIFICATION_INTERVAL",
                "COOKIE_TOUCHPOINT_REMINDER_NOTIFICATION_MAX_COUNTER", "SENSIC_TOUCHPOINT_PANELID",
                "SENSIC_TOUCHPOINT_COUNTRY_CODE"};
        // Each pass starts again from the full served configuration, so exactly one key is missing
        // at a time. The multiline pattern blanks only that key's line.
        for (String key : keys) {
            configureDevice(SERVED_CONFIG, servedConfig().replaceAll("(?m)^" + key + "=.*$", ""));
            host.run(300);
            WaypointManager.Waypoint waypoint = lastWaypoint();
            assertNotNull(key, waypoint);
            assertEquals(WaypointManager.WaypointType.CONFIGURATION_FAILED, waypoint.type);
            // The message must name the missing key, and it is also the assertion text shown on
            // failure.
            assertTrue(waypoint.message, waypoint.message.contains(key));
        }
        // With any key missing, the parser page was never opened, so no schedule was started.
        assertNull(PageBridges.bridge("Android", CRON, ScheduleParser.JavascriptInterface.class));
    }
}
