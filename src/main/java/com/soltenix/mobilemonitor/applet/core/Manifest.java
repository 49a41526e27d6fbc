/*
 * Holds an applet's configuration as strings and arrays filled through setters, together with
 * checks on them. isValid requires a non-empty survey id. For any id other than the core applet's,
 * it also requires at least one localization entry, start and end dates parseable as
 * yyyy-MM-dd'T'HH:mm, and integer max counter, major and minor version, so the core manifest
 * passes with its id alone. cronexIsValid and eventsArrayIsValid check the schedule and the event
 * list separately and are not part of isValid.
 */
package com.soltenix.mobilemonitor.applet.core;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Defines manifest of an applet that holds configuration of an applet (i.e. cronex timer schedule
 * or for which events the applet should be triggered).
 */
public final class Manifest {
    private static final String LOG_TAG = Manifest.class.getName();

    private String appletType;
    private String surveyId;
    private String cronex;
    private String startdate;
    private String enddate;
    private String minorVersion;
    private String majorVersion;
    private String maxcounter;
    private String[] activatedTrigger;
    private String[] localization;
    private int[] events;

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(final String surveyId) {
        this.surveyId = surveyId;
    }

    public String[] getLocalization() {
        return localization;
    }

    public void setLocalization(final String[] localization) {
        this.localization = localization;
    }

    public int[] getEvents() {
        return events;
    }

    public void setEvents(final int[] events) {
        this.events = events;
    }

    /**
     * Trigger kinds that applets query through isTriggerActive when deciding whether to schedule
     * or count themselves.
     */
    public enum TriggerType {
        MANUAL, EVENT, TIME
    }

    public boolean isValid() {
        boolean result = false;

        if (surveyId != null && surveyId.length() > 0) {
            result = true;
        }

        // The comparison ignores case, so the core id in any casing skips the detailed checks.
        if (result && !"com.soltenix.applet.core".equalsIgnoreCase(surveyId)) {
            boolean localizationValid = localization != null && localization.length > 0;

            if (!localizationValid) {
                LeoLog.e(LOG_TAG, "Localization not valid of applet manifest '" + surveyId + "'");

                result = false;
            } else {

                try {
                    // The parsed values are discarded; only whether parsing succeeds matters.
                    // parseInt accepts "12" but rejects "12.0", and either failure sets the result
                    // to false.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                    sdf.parse(startdate);
                    sdf.parse(enddate);

                    Integer.parseInt(maxcounter);
                    Integer.parseInt(majorVersion);
                    Integer.parseInt(minorVersion);
                } catch (final ParseException e) {
                    LeoLog.e(LOG_TAG, "Error while checking format of start and enddate of applet manifest '" + surveyId + "'. Error: "
                            + CommonUtils.getErrorMessage(e));

                    result = false;
                } catch (final NumberFormatException e) {
                    LeoLog.e(LOG_TAG, "Error while checking max counter or version of applet manifest '" + surveyId + "'. Error: "
                            + CommonUtils.getErrorMessage(e));

                    result = false;
                }
            }
        }

        return result;
    }

    public boolean cronexIsValid() {
        // The schedule must split on single spaces into exactly five fields. "0 9 * * 1" gives 5
        // and is valid, while "0  9 * * 1" with a doubled space gives 6 fields, one of them empty,
        // and fails.
        boolean cronexIsValid = cronex != null && cronex.length() > 0 && cronex.split(" ").length == 5;

        if (!cronexIsValid) {
            LeoLog.e(LOG_TAG, "Cronex not valid of applet manifest '" + getSurveyId() + "'");

            cronexIsValid = false;
        }

        return cronexIsValid;
    }

    public boolean eventsArrayIsValid() {
        // True when at least one event id is set; an empty array fails.
        return events.length > 0;
    }

    public String getCronex() {
        return cronex;
    }

    public void setCronex(final String cronex) {
        this.cronex = cronex;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(final String startdate) {
        this.startdate = startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(final String enddate) {
        this.enddate = enddate;
    }

    public String getMaxcounter() {
        return maxcounter;
    }

    public void setMaxcounter(final String maxcounter) {
        this.maxcounter = maxcounter;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(final String minorVersion) {
        this.minorVersion = minorVersion;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(final String majorVersion) {
        this.majorVersion = majorVersion;
    }

    public String[] getActivatedTrigger() {
        return activatedTrigger;
    }

    public void setActivatedTrigger(final String[] activatedTrigger) {
        this.activatedTrigger = activatedTrigger;
    }

    public String getAppletType() { return appletType; }

    public void setAppletType(final String appletType) {
        this.appletType = appletType;
    }
}
