/*
 * Shared string and number constants for applet handling. The applet utilities build every applet
 * path as the app's files directory plus FOLDER, the applet folder name, SEPERATOR and a file name
 * such as MANIFEST_FILENAME. Applet containers are named APPLET_CONTAINER_PREFIX + uid +
 * APPLET_CONTAINER_SUFFIX. The SURVEY_* prefixes are joined with an applet uid to form per-applet
 * Configuration keys.
 */
package com.soltenix.mobilemonitor.applet.utils;

/**
 * Contains all required settings for handling applets.
 */
public interface AppletValues {
    /**
     * Separates an applet folder name from a file name. For example, the core manifest resolves to
     * "<filesDir>/www/applets/com.soltenix.applet.core/manifest.json".
     */
    public static final String SEPERATOR = "/";
    public static final String ROOT_FOLDER = "www";
    public static final String APPLET_NAMESPACE = "com.soltenix.applet";
    public static final String APPLETS_FOLDER = "applets";
    /**
     * getLanguage appends the locale file name directly after this, giving for example
     * ".../localization/locales.de.json".
     */
    public static final String LOCALIZATION_FOLDER = "/localization/";
    public static final String RES_FOLDER = "/res/";
    /**
     * Event and user data files sit at FOLDER + applet folder + this + file name. The slashes on
     * both sides mean the caller needs no extra separator.
     */
    public static final String DATA_FOLDER = "/data/";
    /**
     * Starts and ends with "/", so it can be concatenated straight after getFilesDir() and before
     * an applet folder name.
     */
    public static final String FOLDER = "/www/applets/";
    public static final String APPLET_FOLDER = "/files/www/applets/";
    public static final String ANDROID_DATA_FOLDER = "file:///data/data/";
    public static final String TESTFOLDERNAME = "test";
    public static final String FILEPATH_PREFIX = "file://";

    /**
     * Resolves to "com.soltenix.applet.core"; its container is "applet_com.soltenix.applet.core.zip".
     */
    public static final String APPLET_UID_CORE = APPLET_NAMESPACE + ".core";

    /**
     * unzipApplets wraps a bare uid with this prefix and the suffix. deleteAppletZipFiles removes
     * only files that carry both.
     */
    public static final String APPLET_CONTAINER_PREFIX = "applet_";
    public static final String APPLET_CONTAINER_SUFFIX = ".zip";
    public static final String APPLET_CONFIG_FILENAME = "appletConfig.xml";
    public static final String METADATA_FILENAME = "metadata.json";
    public static final String APPLET_ENTRYPOINT_FILENAME = "index.html";
    public static final String APPLET_ICON_FILENAME = "icon.png";
    public static final String MANIFEST_FILENAME = "manifest.json";
    public static final String DEFAULT_USER_FILENAME = "defaultUser.json";
    public static final String NEWDATA_FILENAME = "newdata.json";
    public static final String USERDATA_FILENAME = "userdata.json";
    /**
     * Combined as prefix + "." + locale + ".json", so locale "en" gives "locales.en.json".
     */
    public static final String LOCALES_FILENAME_PREFIX = "locales";

    /**
     * Has the same shape as the Events class, so Gson reads it as an event list with no entries.
     */
    public static final String EMPTY_JSON_EVENT_STRING = "{\"events\": []}";

    public static final String FALLBACK_LOCALE = "en";
    public static final String LOCALES_APPLET_NOTIFICATION_TEXT = "notifcationText";
    public static final String IS_USER_IDENTIFICATION_MODE = "isUserIdentificationMode";
    public static final String SELECTED_USER = "selectedUser";


    //Other settings
    public static final String SURVEY_SHOW_COMMAND_PARAM = "?command=survey";
    public static final String SURVEY_TRIGGER_COMMAND_PARAM = "?command=trigger";
    public static final String SURVEY_NEXT_NOTIFICATION_TIME_COMMAND_PARAM = "?command=nextnotify";
    /**
     * deleteApplets resets this per-uid key to "-1".
     */
    public static final String SURVEY_NEXT_NOTIFICATION_TIME_PREFIX = "SURVEY_NEXT_NOTIFICATION_TIME_";
    /**
     * deleteApplets resets this per-uid counter to "0" only when the applet's map value is true.
     */
    public static final String SURVEY_SUCCESSFULL_ANSWER_COUNTER_PREFIX = "COUNT_SURVEY_";

    public static final String ACTION_TRACE_EVENT = "com.soltenix.mobilemonitor.TRACE_EVENT";
    public static final String ACTION_FINISH_APPLET = "com.soltenix.mobilemonitor.FINISH_APPLET";
    public static final String ACTION_ALARM_APPLET = "com.soltenix.mobilemonitor.INTENT_NOTIFY_USER_ABOUT_SURVEY";
    public static final String ACTION_SCHEDULE_APPLET = "com.soltenix.mobilemonitor.INTENT_SCHEDULE_SURVEY";
    public static final String ACTION_CLOSE_APPLET = "com.soltenix.mobilemonitor.CLOSE_APPLET";
    public static final String ACTION_CLOSE_APPLET_PREMATURELY = "com.soltenix.mobilemonitor.CLOSE_APPLET_PREMATURELY";

    /**
     * deleteApplets resets this per-uid flag to "false".
     */
    public static final String SURVEY_IN_PRESENTATIONMODE_PREFIX = "SURVEY_IN_PRESENTATION_";
    public static final String INTENT_APPLET_INDEX = "com.soltenix.mobilemonitor.appletIndex";
    public static final String INTENT_EXTRA_EVENT_TYPE = "com.soltenix.mobilemonitor.eventtype";
    public static final String INTENT_EXTRA_TIMESTAMP = "com.soltenix.mobilemonitor.timestamp";
    public static final String INTENT_EXTRA_DATA = "com.soltenix.mobilemonitor.extradata";
    public static final String INTENT_EXTRA_TESTEVENT = "com.soltenix.mobilemonitor.testevent";
    public static final String INTENT_EXTRA_APPLET_UID = "com.soltenix.mobilemonitor.appletUid";

    public static final String APPLET_TYPE_SURVEY = "Survey";
    public static final String APPLET_TYPE_CORE = "Core";
    public static final String APPLET_TYPE_USER_IDENTIFICATION = "UserIdentification";

    public static final String APPLET_RESET_REMINDER_NOTIFICATION_CURRENT_COUNT_KEY = "APPLET_RESET_REMINDER_NOTIFICATION_CURRENT_COUNT_KEY";
    public static final String APPLET_REMINDER_NOTIFICATION_INTERVAL = "APPLET_REMINDER_NOTIFICATION_INTERVAL";
    public static final String APPLET_REMINDER_NOTIFICATION_MAX_COUNT = "APPLET_REMINDER_NOTIFICATION_MAX_COUNT";
    public static final String APPLET_CONFIG_URL = "APPLETCONFIGURL";
    public static final String APPLET_GET_FILE = "GETAPPLETURL";
    public static final String DOWNLOAD_APPLET_CONFIG_INTERVAL = "DOWNLOADAPPLETCONFIGINTERVAL";

    public static final int EVENT_BUFFERSIZE = 100;
    public static final int TEMP_EVENT_BUFFERSIZE = 1000;

    public static final int APPLET_REMINDER_NOTIFICATION_MAX_COUNT_DEFAULT = 5;

    /**
     * Minute precision only, with no seconds and no time zone; for example "2020-01-31T14:05".
     */
    public static final String MANIFEST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm";

    /*
     * Cached flag. Indicating whether or not the core applet has been initialized from local assets.
     */
    public static final String APPLET_INIT_FROM_ASSETS_COMPLETED = "APPLET_INIT_FROM_ASSETS_COMPLETED";

    //Constants for reading and accessing applet's UI events and timestamps from testfiles
    public static final String TEST_APPLET_TEST_CONFIG_EVENT = "event";
    public static final String TEST_APPLET_TEST_CONFIG_EVENT_DELAY = "delay";
    public static final String TEST_APPLET_TEST_CONFIG_EVENT_TIMESTAMP = "timestamp";
    /**
     * The timestamp, eventtype and data keys use the same names as the fields of
     * AppletUtils.Event.
     */
    public static final String TEST_APPLET_TEST_CONFIG_EVENT_EVENTTYPE = "eventtype";
    public static final String TEST_APPLET_TEST_CONFIG_EVENT_DATA = "data";
}
