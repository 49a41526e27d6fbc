/*
 * Tests of the rules an applet's manifest and counters must meet, without the service: manifests
 * are written to disk as an update would leave them, then applets are built by the factory or
 * activated through the registry. They check which manifests are rejected or invalid, how period
 * and completion count stop scheduling, which version counts as newer, how surveys in presentation
 * are counted, and the survey list with no surveys.
 */
package com.soltenix.mobilemonitor.applet;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.applet.core.AppletFactory;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.applet.core.Manifest;
import com.soltenix.mobilemonitor.applet.utils.AppletUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.ui.SurveyListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppletRulesTest extends AppTestBase {

    /**
     * Puts an applet folder on the device, as an update would unpack it. Later fields in the JSON
     * replace the defaults before them.
     */
    private void install(String uid, String fields) throws Exception {
        File folder = new File(app.getFilesDir(), "www/applets/" + uid);
        // The locale file matches the default localization list ["en"], so a default manifest has
        // every file it names.
        new File(folder, "localization").mkdirs();
        Files.write(new File(folder, "localization/locales.en.json").toPath(), "{\"values\":{\"surveyTitle\":\"T\"}}".getBytes());
        Files.write(new File(folder, "manifest.json").toPath(), ("{\"appletType\":\"Survey\",\"surveyId\":\"" + uid
                + "\",\"majorVersion\":\"1\",\"minorVersion\":\"0\",\"localization\":[\"en\"],"
                + "\"startdate\":\"2015-01-01T00:00\",\"enddate\":\"2099-12-31T23:59\",\"maxcounter\":\"-1\",\"events\":[],"
                + fields + "}").getBytes());
    }

    private Applet create(String uid) {
        return new AppletFactory().createApplet(uid, app);
    }

    /** Activates the core applet and the listed ones, as a start with this appletConfig.xml does. */
    private AppletRegistry activate(String... uids) throws Exception {
        // The core applet is always installed, so every registry here holds it next to the listed
        // applets.
        install("com.soltenix.applet.core", "\"appletType\":\"Core\",\"activatedTrigger\":[]");
        StringBuilder config = new StringBuilder("<applets>");
        for (String uid : uids) {
            config.append("<applet surveyId=\"").append(uid).append("\" majorVersion=\"1\" minorVersion=\"0\"/>");
        }
        // The configuration names each applet at version 1.0, the version install writes.
        Files.write(new File(app.getFilesDir(), "appletConfig.xml").toPath(), config.append("</applets>").toString().getBytes());
        Configuration.persist(app, "APPLET_INIT_FROM_ASSETS_COMPLETED", true);
        AppletRegistry registry = (AppletRegistry) AppletRegistry.getInstance(app);
        registry.activateApplets();
        return registry;
    }

    @Test
    public void manifestAndTriggersMustBeComplete() throws Exception {
        // An empty localization list and a start date without a time each make the factory return
        // no applet.
        install("no.locale", "\"activatedTrigger\":[\"MANUAL\"],\"localization\":[]");
        install("bad.date", "\"activatedTrigger\":[\"MANUAL\"],\"startdate\":\"2015-01-01\"");
        // A cron expression with four fields still gives an applet, but an invalid one.
        install("bad.cron", "\"activatedTrigger\":[\"TIME\"],\"cronex\":\"0 9 * *\"");
        // An EVENT trigger without events to record is not active.
        install("no.events", "\"activatedTrigger\":[\"EVENT\"]");
        // The trigger name is accepted in lower case, and MANUAL is not active because it is not
        // listed.
        install("good", "\"activatedTrigger\":[\"time\",\"EVENT\"],\"cronex\":\"0 9 * * *\",\"events\":[31]");

        assertNull(create("no.locale"));
        assertNull(create("bad.date"));
        assertFalse(create("bad.cron").isValid());
        assertFalse(create("no.events").isTriggerActive(Manifest.TriggerType.EVENT));
        Applet good = create("good");
        assertTrue(good.isValid() && good.isTriggerActive(Manifest.TriggerType.TIME) && good.recordsEvent(31));
        assertFalse(good.isTriggerActive(Manifest.TriggerType.MANUAL));
    }

    @Test
    public void periodAndMaxCountLimitAnApplet() throws Exception {
        install("limited", "\"activatedTrigger\":[\"TIME\"],\"cronex\":\"0 9 * * *\",\"maxcounter\":\"2\"");
        install("over", "\"activatedTrigger\":[\"TIME\"],\"cronex\":\"0 9 * * *\",\"enddate\":\"2016-01-01T00:00\"");
        Applet limited = create("limited");
        // One completion of a maximum of two still allows scheduling.
        Configuration.persist(app, "COUNT_SURVEY_limited", "1");
        assertTrue(limited.isAppletAbleToBeScheduled());

        Configuration.persist(app, "COUNT_SURVEY_limited", "2");
        limited.setNextNotificationTime(123L);
        // At the maximum scheduling stops, and the next notification time set before is reset to
        // -1.
        assertFalse(limited.isAppletAbleToBeScheduled());
        assertEquals(-1L, limited.getNextNotificationTime());
        // An end date already passed puts the applet out of its period.
        assertFalse(create("over").isInValidPeriodAndMaxCount());
        // Only the core applet's manifest may carry a date that does not parse.
        install("com.soltenix.applet.core", "\"appletType\":\"Core\",\"startdate\":\"soon\"");
        assertFalse(create("com.soltenix.applet.core").isInValidPeriodAndMaxCount());
    }

    @Test
    public void onlyANewerVersionIsAnUpdate() {
        // Versions are compared as numbers: as text "10" would sort before "9", yet it is the
        // newer one.
        assertTrue(AppletUtils.compareAppletVersions("10", "9"));
        assertFalse(AppletUtils.compareAppletVersions("3", "3"));
        assertFalse(AppletUtils.compareAppletVersions("2", "3"));
        // A version with a point is not taken as newer than the one without.
        assertFalse(AppletUtils.compareAppletVersions("1.2", "1"));
    }

    @Test
    public void aManualSurveyAloneIsNoSurveyToAnnounce() throws Exception {
        install("manual", "\"activatedTrigger\":[\"MANUAL\"]");
        install("timed", "\"activatedTrigger\":[\"TIME\"],\"cronex\":\"0 9 * * *\"");
        AppletRegistry registry = activate("manual", "timed");

        // A manual survey alone is not counted as a survey in presentation.
        assertEquals(0, registry.getSurveysInPresentationCount());
        registry.getApplet("timed").setPresentation(true);
        // Once the timed survey is in presentation the manual one is counted with it, giving 2.
        assertEquals(2, registry.getSurveysInPresentationCount());
    }

    @Test
    public void surveyListWithoutSurveysSaysSo() throws Exception {
        install("users", "\"appletType\":\"UserIdentification\"");
        Files.write(new File(app.getFilesDir(), "www/applets/users/defaultUser.json").toPath(), "{\"id\":\"11\"}".getBytes());
        // The user identification applet and the core applet are the only active ones.
        assertEquals(2, activate("users").getActiveApplets().size());

        SurveyListActivity list = Robolectric.buildActivity(SurveyListActivity.class).setup().get();
        // Neither is a survey, so the list shows its empty notice.
        assertNotNull(list.findViewById(R.id.textSurveyOverviewNotSurveysAvailableTextView));
    }
}
