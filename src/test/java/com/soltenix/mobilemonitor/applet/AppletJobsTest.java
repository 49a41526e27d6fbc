/*
 * Robolectric tests that drive the whole applet flow: the service starts against the backend stub,
 * the applet update installs the served applets, and web pages that Robolectric cannot run are
 * played through their recorded bridges. Helpers answer the schedule parser page, fire the alarm
 * it arms, open surveys from the list screen and close applets by the same local broadcast the
 * pages use. Each test starts with an empty bridge list, because PageBridges keeps its views in a
 * static list.
 */
package com.soltenix.mobilemonitor.applet;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltenix.backendstub.BackendStub;
import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.PageBridges;
import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.applet.queue.ComputationOperation;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.common.ScheduleParser;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;
import com.soltenix.mobilemonitor.host.Host;
import com.soltenix.mobilemonitor.services.GacelaService;
import com.soltenix.mobilemonitor.tasks.AppletUpdateTask;
import com.soltenix.mobilemonitor.ui.DefaultActivity;
import com.soltenix.mobilemonitor.ui.SurveyActivity;
import com.soltenix.mobilemonitor.ui.SurveyListActivity;
import com.soltenix.mobilemonitor.ui.UserIdentificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the PageBridges shadow, so every WebView the app creates records its bridges for the
 * helpers below.
 */
@Config(shadows = PageBridges.class)
public class AppletJobsTest extends AppTestBase {

    private static final String MANUAL = "com.soltenix.applet.manual";
    private static final String TIME = "com.soltenix.applet.time";
    private static final String EVENT = "com.soltenix.applet.event";

    /**
     * Views recorded by an earlier test would otherwise match the URL lookups here.
     */
    @Before
    public void clearBridges() {
        PageBridges.clear();
    }

    private Applet applet(String uid) {
        return AppletRegistry.getInstance(app).getApplet(uid);
    }

    private List<String> active() {
        List<String> uids = new ArrayList<String>();
        for (Applet applet : AppletRegistry.getInstance(app).getActiveApplets()) {
            uids.add(applet.getUid());
        }
        // Sorted, so the result can be compared with a fixed list; the uids differ only after the
        // common prefix, giving core, event, manual, time, useridentification.
        java.util.Collections.sort(uids);
        return uids;
    }

    private File appletFolder(String uid) {
        return new File(app.getFilesDir(), "www/applets/" + uid);
    }

    /** A configured device whose service starts and soon runs the applet update. */
    private void startService(int updateSeconds) throws Exception {
        BackendStub.start();
        configureDevice(SERVED_CONFIG, servedConfig().replace("DOWNLOADAPPLETCONFIGINTERVAL=60",
                "DOWNLOADAPPLETCONFIGINTERVAL=" + updateSeconds));
        app.startService(new Intent(app, GacelaService.class));
        // A one-second interval makes the update run while the service is starting, so the longer
        // wait lets it install every served applet; with 60 only the core applet is active
        // afterwards.
        host.run(updateSeconds < 60 ? 3000 : 1000);
    }

    /** Plays the schedule parser page's answer for the TIME survey, then fires its alarm. */
    private long announceTimeSurvey() {
        // The URL is the exact one the parser page is loaded with for the TIME survey's
        // expression, so the bridge of a different parser page cannot be picked.
        ScheduleParser.JavascriptInterface page = PageBridges.bridge("Android",
                "scheduleparser/index.html?command=\"cron\"&expression=\"0%209%20*%20*%20*\"", ScheduleParser.JavascriptInterface.class);
        // One hour ahead, so the alarm lies in the future and its trigger time can be checked
        // exactly.
        long nine = System.currentTimeMillis() + 3600000L;
        page.onExpressionParsed(nine);
        host.run(300);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The armed alarm must carry the very time the page reported; firing its PendingIntent
        // then does what the alarm would do when it went off.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(nine, alarm.getTriggerAtMs());
        try {
            alarm.operation.send();
        } catch (PendingIntent.CanceledException e) {
            // Rethrown unchecked, so the helper and its callers need not declare the exception.
            throw new AssertionError(e);
        }
        host.run(500);
        return nine;
    }

    private static List<String> titles(ViewGroup list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Titles come in row order, so indexOf a title gives the index of its row.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.surveyItemTitle)).getText().toString());
        }
        return titles;
    }

    private ActivityController<SurveyActivity> startSurvey(SurveyListActivity list, String title) {
        ViewGroup top = (ViewGroup) list.findViewById(R.id.surveyTopListContentLayout);
        // A title not in the top list gives index -1; getChildAt then returns null and the click
        // throws.
        top.getChildAt(titles(top).indexOf(title)).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        // The survey screen is built from the intent the click started, so it receives the same
        // extras as on a device.
        return Robolectric.buildActivity(SurveyActivity.class, started).setup();
    }

    private void closeApplet(String uid) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.soltenix.mobilemonitor.CLOSE_APPLET").putExtra("com.soltenix.mobilemonitor.appletUid", uid));
        host.run(500);
    }

    @Test
    public void coreIsActivatedAtStartAndEveryAppletAgainAfterARestart() throws Exception {
        // With the 60-second interval no update has run yet, so only the core applet is active.
        startService(60);
        assertEquals(java.util.Arrays.asList("com.soltenix.applet.core"), active());
        assertTrue(new File(appletFolder("com.soltenix.applet.core"), "manifest.json").exists());

        scheduler().runImmediately(AppletUpdateTask.class);
        host.run(2500);
        assertEquals(5, active().size());
        // A new process: the registry is empty until the service starts again.
        dropSingletons();
        host = new Host(app);
        app.onCreate();
        // The service is started directly with a null intent; all five applets must come back
        // without a further update.
        Robolectric.buildService(GacelaService.class).create().get().onStartCommand(null, 0, 1);
        host.run(1000);
        assertEquals(5, active().size());
    }

    @Test
    public void updateInstallsTheServedAppletsAndDropsUnlistedOnes() throws Exception {
        // A folder for an applet the server does not list, so the update has to remove it.
        File stale = new File(app.getFilesDir(), "www/applets/com.soltenix.applet.retired/manifest.json");
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        startService(1);

        assertEquals(java.util.Arrays.asList("com.soltenix.applet.core", EVENT, MANUAL, TIME,
                "com.soltenix.applet.useridentification"), active());
        assertTrue(new File(appletFolder(MANUAL), "res/icon.png").exists());
        assertFalse(stale.getParentFile().exists());
        // The downloaded archives must be gone once they are unpacked.
        for (String name : app.getFilesDir().list()) {
            assertFalse(name, name.endsWith(".zip"));
        }
        // The same versions again: nothing is downloaded.
        File marker = new File(appletFolder(MANUAL), "marker");
        assertTrue(marker.createNewFile());
        host.run(2500);
        assertTrue(marker.exists());

        // A newer version whose download fails leaves the installed one.
        Configuration.persist(app, "GETAPPLETURL", "https://localhost:8443/missing");
        Configuration.persist(app, "RETRYCOUNTER", "1");
        File manifest = new File(appletFolder(MANUAL), "manifest.json");
        // Lowering the installed major version to 0 makes the served version 1 the newer one, so
        // an update is attempted.
        Files.write(manifest.toPath(), new String(Files.readAllBytes(manifest.toPath()))
                .replace("\"majorVersion\": \"1\"", "\"majorVersion\": \"0\"").getBytes());
        // Activated again, so the registry reads the edited manifest, as the next assertion
        // confirms.
        AppletRegistry.getInstance(app).activateApplets();
        assertEquals("0", applet(MANUAL).getMajorVersion());
        host.run(2500);
        // The folder kept its marker and the applet stays active, so a failed download left the
        // installed copy in place.
        assertTrue(marker.exists());
        assertTrue(active().contains(MANUAL));
    }

    @Test
    public void surveyListShowsWhatStartsNowAndWhatComes() throws Exception {
        startService(60);
        SurveyListActivity empty = Robolectric.buildActivity(SurveyListActivity.class).setup().get();
        // Before any update no survey applet exists, and the screen shows its empty notice.
        assertNotNull(empty.findViewById(R.id.textSurveyOverviewNotSurveysAvailableTextView));

        scheduler().runImmediately(AppletUpdateTask.class);
        host.run(2500);
        long nine = System.currentTimeMillis() + 3600000L;
        // This matches any schedule parser page and takes the one registered last; its answer puts
        // the next TIME notification one hour ahead.
        PageBridges.bridge("Android", "scheduleparser", ScheduleParser.JavascriptInterface.class).onExpressionParsed(nine);
        host.run(300);
        SurveyListActivity list = Robolectric.buildActivity(SurveyListActivity.class).setup().get();

        // Only the manual survey can be started now; the timed and the event survey are listed
        // below as upcoming.
        assertEquals(java.util.Arrays.asList("Daily habits"), titles((ViewGroup) list.findViewById(R.id.surveyTopListContentLayout)));
        ViewGroup upcoming = (ViewGroup) list.findViewById(R.id.surveyBottomListContentLayout);
        assertTrue(titles(upcoming).contains("Morning check") && titles(upcoming).contains("Battery use"));
        View morning = upcoming.getChildAt(titles(upcoming).indexOf("Morning check"));
        // The timed survey has a next notification time, so its row shows that time after the
        // prefix.
        assertEquals(View.VISIBLE, morning.findViewById(R.id.surveyItemNextNotificationTime).getVisibility());
        assertEquals("Next: ", ((TextView) morning.findViewById(R.id.surveyItemNextPrefix)).getText().toString());
    }

    @Test
    public void timeSurveyIsArmedAndItsAlarmAnnouncesIt() throws Exception {
        startService(1);
        announceTimeSurvey();

        // The alarm put the TIME survey into presentation, and the notification leads to the
        // survey list.
        assertTrue(applet(TIME).isInPresentation());
        Notification several = notification(1);
        assertEquals(SurveyListActivity.class.getName(),
                shadowOf(several.contentIntent).getSavedIntent().getComponent().getClassName());
        DefaultActivity screen = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        // The main screen's survey reminder becomes visible while a survey is in presentation.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.navSurveysReminderView).getVisibility());
    }

    @Test
    public void finishedSurveyCountsAndIsScheduledAgain() throws Exception {
        startService(1);
        announceTimeSurvey();
        // Dropped here, so the check at the end sees only parser pages loaded after the survey
        // closed, that is, the new schedule.
        PageBridges.clear();
        SurveyListActivity list = Robolectric.buildActivity(SurveyListActivity.class).setup().get();
        SurveyActivity survey = startSurvey(list, "Morning check").get();
        host.run(500);

        // Opening the survey writes its user data with the current user's id and records a
        // survey-started waypoint.
        assertTrue(new File(appletFolder(TIME), "data/userdata.json").exists());
        assertTrue(IOUtils.readFileFromPath(app, new File(appletFolder(TIME), "data/userdata.json").getPath(), true)
                .contains("\"userid\":\"11\""));
        assertEquals(WaypointManager.WaypointType.SURVEY_STARTED, lastWaypoint().type);
        closeApplet(TIME);

        // The close broadcast finishes the survey screen, counts one completion and ends the
        // presentation.
        assertTrue(survey.isFinishing());
        assertEquals(1, applet(TIME).getCurrentCompletions());
        assertFalse(applet(TIME).isInPresentation());
        // A parser page was loaded again after the close, so the survey gets its next time.
        assertNotNull(PageBridges.bridge("Android", "scheduleparser", ScheduleParser.JavascriptInterface.class));
    }

    @Test
    public void surveyClosedEarlyStaysPending() throws Exception {
        startService(1);
        SurveyListActivity list = Robolectric.buildActivity(SurveyListActivity.class).setup().get();
        ActivityController<SurveyActivity> survey = startSurvey(list, "Daily habits");
        host.run(300);
        // The screen goes through its lifecycle to the end without the close broadcast the page
        // sends.
        survey.pause().stop().destroy();
        host.run(300);

        // Leaving without that broadcast neither counts a completion nor ends the presentation.
        assertTrue(applet(MANUAL).isInPresentation());
        assertEquals(0, applet(MANUAL).getCurrentCompletions());
    }

    @Test
    public void batteryEventsAreComputedByTheEventSurveyWhichAsksToBeShown() throws Exception {
        startService(1);
        // Battery level 12 of 100 and no charger, as the system would report it.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        host.run(500);

        // The event applet's own page, loaded with the trigger command after the battery event was
        // stored.
        ComputationOperation.ComputationWebViewInterface page = PageBridges.bridge("AndroidInterface",
                "/files/www/applets/" + EVENT + "/index.html?command=trigger", ComputationOperation.ComputationWebViewInterface.class);
        // The page's script reaches its data through the bridge alone.
        assertFalse(PageBridges.settings("AndroidInterface", "?command=trigger",
                ComputationOperation.ComputationWebViewInterface.class).getAllowUniversalAccessFromFileURLs());
        // The stored event must be type 31 with the level 12 as its data.
        String recorded = page.getEventsFromFile("newdata.json");
        assertTrue(recorded, recorded.contains("\"eventtype\":31") && recorded.contains("\"data\":\"12\""));
        // Takes the text from the first '[' and strips a closing brace at the end: {"events":[E]}
        // becomes [E], which is sent back as {"show":true,"events":[E]}, the page's verdict that
        // the survey should show.
        page.result("{\"show\":true,\"events\":" + recorded.substring(recorded.indexOf('[')).replaceAll("}\\s*$", "") + "}");
        host.run(500);

        // Asking to be shown puts the applet into presentation, moves the events to metadata.json
        // and posts a notification.
        assertTrue(applet(EVENT).isInPresentation());
        assertTrue(page.getEventsFromFile("metadata.json").contains("\"eventtype\":31"));
        assertNotNull(notification(1));
    }

    @Test
    public void userIdentificationAppletNamesTheCurrentUser() throws Exception {
        startService(1);
        // The served configuration turns user identification mode on, and the served default user
        // becomes the current one.
        assertTrue(Configuration.isSwitchOn("isUserIdentificationMode"));
        assertEquals("11", CommonUtils.getCurrentUser().getId());

        DefaultActivity screen = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.navUserIdentificationBtnLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.navUserIdentificationReminderView).getVisibility());
        // The button on the main screen opens the user identification screen.
        screen.findViewById(R.id.navUserIdentificationBtnLayout).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserIdentificationActivity.class.getName(), started.getComponent().getClassName());
        UserIdentificationActivity page = Robolectric.buildActivity(UserIdentificationActivity.class, started).setup().get();
        // The same close broadcast that ends surveys also finishes this screen.
        closeApplet("com.soltenix.applet.useridentification");
        assertTrue(page.isFinishing());
    }
}
