/*
 * Gathers the constants shared across the monitor: broadcast action names, keys for configuration
 * and preference values, file and asset names, log placeholders, notification IDs and default
 * counts and sizes. As interface fields they are all implicitly public, static and final. Those
 * set by constant expressions are copied into each using class at compile time, so changing a
 * value means recompiling every class that uses it. DEBUG_DIALOGS and WIFI_INTERFACES are not
 * constant expressions and are read at runtime instead.
 */
package com.soltenix.mobilemonitor.common;

/**
 * This Interface contains all common values and Strings for the mobile monitor 
 */

public interface CommonValues {
	
	/**
	 * ACTIONS
	 */
	public static final String ACTION_DOWNLOAD_COMPLETE = "com.soltenix.mobilemonitor.ACTION_DOWNLOAD_COMPLETE";
	/**
	 * Intent filters and receivers match action strings as whole exact text, so a sender and its
	 * receiver must use the same constant; each action here carries the app's package name as a
	 * prefix.
	 */
	public static final String ACTION_CONFIG_UPDATED = "com.soltenix.mobilemonitor.ACTION_CONFIG_UPDATED";
	public static final String ACTION_RUN_TASK_IMMEDIATELY = "com.soltenix.mobilemonitor.ACTION_RUN_TASK_IMMEDIATELY";
	public static final String APP_UPDATE_AVAILABLE = "com.soltenix.mobilemonitor.APP_UPDATE_AVAILABLE";
	public static final String UPDATE_SURVEYS_UI = "com.soltenix.mobilemonitor.UPDATE_SURVEYS_UI";
	public static final String UPDATE_SURVEY_UI_ITEM = "com.soltenix.mobilemonitor.UPDATE_SURVEY_UI_ITEM";
	public static final String REMOVE_USER_IDENTIFICATION_VIEW = "com.soltenix.mobilemonitor.REMOVE_USER_IDENTIFICATION_VIEW";
	public static final String UPDATE_USER_IDENTIFICATION_VIEW = "com.soltenix.mobilemonitor.UPDATE_USER_IDENTIFICATION_VIEW";
	public static final String START_SERVICE = "com.soltenix.mobilemonitor.START_SERVICE";
	public static final String DEBUG_UPLOAD_LOGCAT = "com.soltenix.mobilemonitor.DEBUG_UPLOAD_LOGCAT";
	public static final String DEBUG_FORCE_CONFIG_UPDATE = "com.soltenix.mobilemonitor.DEBUG_FORCE_CONFIG_UPDATE";
	public static final String DEBUG_FORCE_SW_UPDATE = "com.soltenix.mobilemonitor.DEBUG_FORCE_SW_UPDATE";
	public static final String DEBUG_FORCE_UPLOAD = "com.soltenix.mobilemonitor.DEBUG_FORCE_UPLOAD";

    /**
     * STRING CONSTANTS
     */
	public static final char HASH = '#';
	/**
	 * SLASH, HYPHEN and the line-break entries are Strings, while HASH above is a char, so HASH
	 * adds one character in concatenation but cannot be passed where a String is required.
	 */
	public static final String SLASH = "/";
	public static final String HYPHEN = "-";
    public static final String LF = "\n";
    public static final String CR = "\r";
    /**
     * Carriage return followed by line feed, two characters, equal to CR + LF.
     */
    public static final String CRLF = "\r\n";

	/**
	 * Permanent config file.
	 */
	public static final String PERMANENT_CONFIG = "permanent_config";	// Shared preferences for configuration
	public static final String CONFIG_PREFIX = "Android_Gacela_";	// Android_Gacela_ + _ID_ + _config
	public static final String CONFIG_SUFFIX = "_config";
	public static final String TASK_CONIG_FILENAME = "taskConfig.xml";
	public static final String ASSET_ROOT = "file:///android_asset/";
	/**
	 * The upper-case strings from here on are lookup keys for configuration values, and lookups
	 * compare the exact text.
	 */
	public static final String CONFIG_VERSION = "CONFIGVERSION";
	public static final String CONFIGURATION = "CONFIGURATION"; //complete configuration
	public static final String SOFTWARE_VERSION_PREFIX = "Android_Gacela_v_";	// Android_Gacela_v_xxx.xx
	/**
	 * Evaluates at compile time to "Android_Gacela_default_config", the prefix and suffix with
	 * "default" in the ID slot.
	 */
	public static final String DEFAULT_CONFIG_FILENAME = CONFIG_PREFIX + "default" + CONFIG_SUFFIX;
	public static final String DOWNLOAD_CONFIG_INTERVAL = "DOWNLOADCONFIGINTERVAL";
	public static final String GFK_UID = "GFKUID";
	public static final String GFK_HHID = "GFKHHID";
	public static final String URL_PROGRAM_VERSION = "URLPROGRAMVERSION";
	public static final String URL_PROGRAM_DOWNLOAD = "URLPROGRAMDOWNLOAD";
	public static final String URL_CONFIG_DOWNLOAD = "URLCONFIGDOWNLOAD";
	public static final String INTERNAL_LOGGING = "INTERNALLOGGING";
	public static final String RECOVERY_SEQUENCE_NUMBER = "RECOVERYSEQUENCENUMBER";
	public static final String RECOVERY_TIME_SPAN_START_DATE = "RECOVERYTIMESPANSTARTDATE";
	public static final String RECOVERY_TIME_SPAN_END_DATE = "RECOVERYTIMESPANENDDATE";
	public static final String RECOVERY_TASK_ALREADY_RUN = "RECOVERYTASKALREADYRUN";
	public static final String ALREADY_REGISTERED_URL = "ALREADYREGISTEREDURL";
	public static final String APP_DOWNLOAD_ID = "downloadID";
	public static final String NOTIFICATIONSCHEDULER_SCHEDULE_ID = "com.soltenix.mobilemonitor.NotificationScheduler.scheduleID";
	public static final String SHARED_PREFERENCES = "SHARED_PREFERENCES";
	public static final String APP_IN_FOREGROUND_STRING = "APP_IN_FOREGROUND";
	public static final String DEVICE_IS_TABLET_CONFIGURATION_STRING = "DEVICE_IS_TABLET";
	public static final String LOGFILE_DEVICE_TYPE_TABLET = "TABLET";
	public static final String LOGFILE_DEVICE_TYPE_SMARTPHONE = "SMARTPHONE";
	/**
	 * Placeholders carry a dollar sign at both ends, so a replacement must match the whole token,
	 * e.g. "$SIZE$" rather than "SIZE".
	 */
	public static final String LOGFILE_PLACEHOLDER_LOGFILENAME = "$LOGFILENAME$";
	public static final String LOGFILE_PLACEHOLDER_GFK_UID = "$GFK_UID$";
	public static final String LOGFILE_PLACEHOLDER_GFK_HHID = "$GFK_HHID$";
	public static final String LOGFILE_PLACEHOLDER_SIZE = "$SIZE$";
	/**
	 * Unlike the surrounding placeholders, this value has no dollar delimiters, so a search for
	 * $-delimited tokens does not match it.
	 */
	public static final String LOGFILE_PLACEHOLDER_UNKNOWN = "Unknown";
	public static final String LOGFILE_PLACEHOLDER_NETWORK = "$NETWORK$";
	public static final String LATEST_INSTALLED_SOFTWARE_VERSION = "LATEST_INSTALLED_SOFTWARE_VERSION";
	public static final String URL_CONFIG_VERSION = "URLCONFIGVERSION";
	public static final String SOFTWARE_UPDATE_INTERVAL = "SOFTWAREUPDATEINTERVAL";
	public static final String UPDATEMARKET_INTERVAL = "UPDATEMARKETINTERVAL";
	/**
	 * SOFTWARE_VERSION and LATEST_INSTALLED_SOFTWARE_VERSION keep underscores, while neighbours
	 * such as SOFTWAREUPDATEINTERVAL do not; because keys match exactly, each spelling must stay
	 * as written.
	 */
	public static final String SOFTWARE_VERSION = "SOFTWARE_VERSION";
	public static final String MARKET_RELEASE = "MARKETRELEASE";
	public static final String URL_UPLOAD = "URLUPLOAD";
	public static final String DATATRAFFIC_FILENAME = "dataTraffic.json";
	public static final String UPLOAD_INTERVAL = "UPLOADINTERVAL";
	public static final String MAX_DATA_FILE_LENGTH = "MAXDATAFILELENGTH";
	public static final String RETRY_COUNTER = "RETRYCOUNTER";
	public static final String RETRY_INTERVAL = "RETRYINTERVAL";
	public static final String SCREEN_LOCK_METRICS = "SCREENLOCKMETRICS";
	public static final String SCREEN_LOCK_PATTERN_VISIBLE = "SCREEN_LOCK_PATTERN";
	public static final String DISPLAY_SYNCHRONIZE = "DISPLAY_SYNCHRONIZE";
	/**
	 * Font names are relative to TYPEFACE_PATH, which ends with a slash, so TYPEFACE_PATH +
	 * TYPEFACE_LIGHT gives "fonts/InsightDisplay_screen_Light-e.ttf".
	 */
	public static final String TYPEFACE_LIGHT = "InsightDisplay_screen_Light-e.ttf";
	public static final String TYPEFACE_REGULAR = "Insight_screen_Regular-e.ttf";
	public static final String TYPEFACE_PATH = "fonts/";
	public static final int DEFAULT_RETRY_COUNTER = 6;
	public static final int DEFAULT_RETRY_INTERVAL = 10;
	public static final int DEFAULT_INTERVAL_60000 = 60000;	// 1 Minute in Milliseconds
	public static final int DEFAULT_INTERVAL_1000 = 1000;	// one second in milliseconds 
	public static final int THREAD_FAILURE_COUNTER = 5;
	public static final String WAYPOINT_URL = "WAYPOINTURL";
	public static final String REGISTRATION_URL = "REGISTRATIONURL";
	public static final String REGISTRATION_VALID_TOKEN = "VALIDREGISTRATION";
	public static final String FIRST_STARTUP_URL = "URLFIRSTSTARTUP";
	public static final String FIRST_STARTUP_URL_SET = "FIRST_STARTUP_URL_SET";
	public static final String DENSITY = "DENSITY";
	public static final String SCREEN_TIMEOUT = "SCREEN_TIMEOUT";
	public static final String SCREEN_AUTOLOCK = "SCREEN_AUTOLOCK";
	public static final String DISPLAYMETRICS = "DISPLAYMETRICS";
	public static final String XDPI = "XDPI";
	public static final String YDPI = "YDPI";
	public static final String DENSITYDPI = "DENSITYDPI";
	public static final String SCALEDDENSITY = "SCALEDDENSITY";
	public static final String WIDTHPIXELS = "WIDTHPIXELS";
	public static final String HEIGHTPIXELS = "HEIGHTPIXELS";
	public static final String SCREENLAYOUT = "SCREENLAYOUT";
	/**
	 * The f suffix is required: 6.6 alone is a double literal and would not assign to a float
	 * without a cast.
	 */
	public static final float TABLET_DISPLAY_THRESHOLD_SIZE = 6.6f;
		
	public static final String WAYPOINT_FILENAME = "waypoints.json";
	public static final String SIGNATURE_PROPERTIES_FILENAME = "signature.properties";
	
	// Debug codes
	public static final String DEBUG_KEYCODE_SEQUENCE = "DEBUGKEYCODESEQUENCE";
	/**
	 * DEBUG_COUNTER is lower case with underscores, unlike the upper-case keys around it; exact
	 * matching means the case must be kept.
	 */
	public static final String DEBUG_LOGLINES = "DEBUGLOGLINES";
	public static final String DEBUG_COUNTER = "debug_log_counter";
	public static final String DEBUG_VIEW_TIME_DELAY = "DEBUGVIEWTIMEDELAY";
	/**
	 * "debuglog" and "leolog" differ and neither is a prefix of the other, so a startsWith test on
	 * one never matches names built from the other.
	 */
	public static final String DEBUG_LOG_PREFIX = "debuglog";
	public static final String LOG_PREFIX = "leolog";
	public static final String LOG_SEQUENCE_FILE = "log_sequence";
	/**
	 * Evaluates at compile time to 102400; the product of the two int literals stays far below the
	 * int limit, so there is no overflow.
	 */
	public static final int DEFAULT_LOG_SIZE = 100 * 1024;
	public static final String	SHUTDOWN_PREFIX					= "shut";
	/**
	 * These dialog entries are display text literals, not lookup keys like the entries above.
	 */
	public static final String DEBUG_ACTIVATION_DIALOG = "Aktiviere...";
	public static final String DEBUG_ACTIVATION_VALIDATION_DIALOG = "Prüfe Aktivierung";
	public static final String DEBUG_LOADING_CONFIGURATION_DIALOG = "Lade die Konfigurationsdatei...";
	public static final String DEBUG_LOADING_CHECK_CONFIGURATION_DIALOG = "Prüfe auf neue Konfigurationsdatei...";
	public static final String DEBUG_LOADING_APPLICATION_DIALOG = "Lade neue Version des Mobile Monitors...";
	public static final String DEBUG_LOADING_CHECK_APPLICATION_DIALOG = "Prüfe auf neue Version des Mobile Monitors...";

	public static final int MAX_RETRY_HEADER_FILESIZE_CORRECTION = 5;
	/**
	 * Both market prefixes end in "id=", so a package name is appended directly, e.g. MARKET_URL +
	 * "com.example.app" ends in "details?id=com.example.app".
	 */
	public static final String	MARKET_ACTION_VIEW_URI		= "market://details?id=";
	public static final String	MARKET_URL = "https://play.google.com/store/apps/details?id=";
	public static final String MARKET_URL_SOFTWARE_VERSION_TAG = "softwareVersion";
	/**
	 * Intent actions match by exact string, so these four power-cycle action names must stay
	 * character for character; the android and com.htc pairs differ only in their prefix.
	 */
	public static final String	QUICKBOOT_POWEROFF_ACTION		= "android.intent.action.QUICKBOOT_POWEROFF";
	public static final String	HTC_QUICKBOOT_POWEROFF_ACTION	= "com.htc.intent.action.QUICKBOOT_POWEROFF";
	public static final String	QUICKBOOT_POWERON_ACTION		= "android.intent.action.QUICKBOOT_POWERON";
	public static final String	HTC_QUICKBOOT_POWERON_ACTION	= "com.htc.intent.action.QUICKBOOT_POWERON";
	/**
	 * Boolean.FALSE is unboxed to false when the interface is initialised. That is not a constant
	 * expression, so the value is not inlined into callers, and code guarded by it is not removed
	 * at compile time.
	 */
	public static final boolean DEBUG_DIALOGS = Boolean.FALSE;
	/**
	 * String.getBytes(String) and new String(byte[], String) still declare
	 * UnsupportedEncodingException for this name, but UTF-8 is one of the charsets every Java
	 * platform must support.
	 */
	public static final String	DEFAULT_ENCODING			= "UTF-8";					// Encoding for all Texts
	/**
	 * Patterns for String.format: %03d pads with zeros to three digits, so 7 gives "007" and 42
	 * gives "042"; %02d gives "07" and "42"; wider numbers are not cut, so 1234 stays "1234".
	 */
	public static final String NUMBER_FORMAT_MIDDLE = "%03d";
	public static final String NUMBER_FORMAT_SHORT = "%02d";
	public static final String APP_INSTALLATION_TIMESTAMP = "APP_INSTALLATION_TIMESTAMP";
	/**
	 * Appended to a base name, e.g. "task" + PROPERTIES_JSON_SUFFIX gives "task_properties.json".
	 */
	public static final String PROPERTIES_JSON_SUFFIX = "_properties.json";
	public static final String TASK_PROPERTY_FILENAME = "taskProperties.json";
	/**
	 * The platform's broadcast action for an incoming SMS; receivers match it by exact string.
	 */
	public static final String SMS_RECEIVED_INTENT_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Three of the default-folder constants share the value "default", so they compare equal even
	 * though their names differ.
	 */
	public static final String ASSET_DIR_HELP = "help";
	public static final String ASSET_DIR_HELP_DEFAULT = "default";
	public static final String ASSET_DIR_INSTALLATION_DEFAULT = "default";
	public static final String ASSET_DIR_PRIVACYPOLICY = "policy";
	public static final String ASSET_DIR_PRIVACYPOLICY_DEFAULT = "default";
	public static final String ASSET_HELP_START_HTML = "HelpInstructions.html";
	public static final String ASSET_INSTALLATION_START_HTML = "InstallationInstructions.html";
	public static final String ASSET_PRIVACYPOLICY_START_HTML = "PrivacyPolicy.html";
	public static final String PERMANENT_SWITCH_APP_STARTED_BEFORE = "APP_STARTED_BEFORE";
	/**
	 * Begins with a slash, so it is joined to a root path without adding a separator.
	 */
	public static final String EXTERNAL_PHYSICAL_SD_CARD_FOLDER = "/external_sd";
	public static final String NEW_VERSION_NAME = "newleotrace.apk";
	/**
	 * The standard MIME type for Android package files, matching the .apk extension of
	 * NEW_VERSION_NAME.
	 */
	public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
	public static final String SURVEY_BTN_REMINDER_VIEW = "surveyBtnReminderView";

	/**
	 * Constants for notification ids
     */
	public static final int APPLET_PRESENTATION_MULTIPLE_SURVEYS_NOTIFICATION_ID = 1;
	/**
	 * NotificationManager identifies a posted notification by its ID together with its tag, so
	 * posting again with the same ID replaces it. IDs 1 to 9 here are distinct, and a new ID must
	 * not reuse one of them, or it will replace another kind of notification.
	 */
	public static final int APPLET_PRESENTATION_SINGLE_SURVEY_NOTIFICATION_ID = 2;
	public static final int APPLET_UPDATE_OPERATTION_NOTIFICATION_ID = 3;
	public static final int UPDATE_MARKET_NOTIFICATION_ID = 4;
	public static final int SOFTWARE_UPDATE_NOTIFICATION_ID = 5;
	public static final int USER_IDENTIFICATION_APPLET_NOTIFICATION_ID = 6;
	public static final int ONGOING_TRACKING_NOTIFICATION_ID = 7;
	public static final int SOFTWARE_INSTALLATION_NOTIFICATION_ID = 8;
	public static final int COOKIE_TOUCHPOINT_NOTIFICATION_ID = 9;
	
	
	public static final String SHOW_ONGOING_TRACKING_NOTIFICATION = "SHOWONGOINGTRACKINGNOTIFICATION";

	public static final int DEFAULT_LOGCAT_LOGLINES = 10000;

	/**
	 * Device connection type
	 */
	public static final String DATACONNECTION_WLAN = "WLAN";
	/**
	 * Three distinct labels; compare them with equals, because strings built at runtime are not
	 * the same objects as these literals.
	 */
	public static final String DATACONNECTION_CELL = "CELL";
	public static final String DATACONNECTION_UNKNOWN = "UNKNOWN";
	/**
	 * Six interface names in a fixed order; an array has no contains method, so a membership test
	 * must loop over it or wrap it with Arrays.asList.
	 */
	public static final String[] WIFI_INTERFACES = new String[] {"eth0", "tiwlan0", "wlan0", "athwlan0", "eth1", "lan0"};

	/**
	 * OS client name
     */
	public static final String OS_CLIENT_NAME = "ANDROID";

	public static final int INPUT_BUFFER_SIZE = 500;
	/**
	 * Carries the package name as a prefix like the actions above, so this extra key does not
	 * clash with keys put into the same Intent by other apps.
	 */
	public static final String INTENT_EXTRA_TASK_CLASS = "com.soltenix.mobilemonitor.INTENT_EXTRA_TASK_CLASS";

	public static final String ADVERTISERID_UNAVAILABLE = "UNAVAILABLE";
	/**
	 * These are the digits as Strings, not ints, so they must be compared with equals against text
	 * such as "1".
	 */
	public static final String EXTRADATA_ZERO = "0";
	public static final String EXTRADATA_ONE = "1";

    public static final int LOGGING_TASK_INTERVAL = 2000;
}
