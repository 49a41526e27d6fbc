package com.soltenix.mobilemonitor.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.events.EventType;
import com.soltenix.mobilemonitor.events.TraceEvent;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * Provides access to app configuration parameters. Updates contents of the config file if a
 * new one is available.
 */
public final class Configuration
{
    /**
     * Tag for logging.
     */
    private static final String LOG_TAG = Configuration.class.getName();

    /**
     * Map of the settings with enable/disable configuration for all events.
     */
    private static Hashtable<String, Integer> eventMap = new Hashtable<String, Integer>();

    /**
     * Map of the general settings.
     */
    private static Hashtable<String, String> settingMap = new Hashtable<String, String>();

    /**
     * Map of the configuaration that shall not be overwritten by a config update, e.g.
     * content from the registration dialog
     */
    private static Hashtable<String, String> permanentMap = new Hashtable<String, String>();

    /**
     * Notification data per booklet id, held only in memory. It is never written to a file, and
     * load neither clears nor fills it.
     */
    private static Hashtable<String, Map> notificationMap = new Hashtable<String, Map>();

    /**
     * True if the configuration was read from file. False if running on the default fallback
     * configuration.
     */
    private static boolean configured = false;

    /**
     * Name of the configuration file.
     */
    private static String configFilename = "";

    /**
     * Object for thread locking.
     */
    private static Object lockObject = new Object();

    /**
     * Hide constructor.
     */
    private Configuration() {}

    /**
     * Load (if present) actual configuration plus the default and apply it into the internal
     * HashTable map.
     * @param context Context of the calling Android activity.
     * @throws IOException IOException
     */
    public static void load(final Context context) throws IOException
    {
        // All map replacement happens under lockObject, so readers that also take it never see a
        // half-loaded state.
        synchronized (lockObject)
        {
            // Reset first: if any read below throws, configured stays false and settingMap may
            // hold only the branding values.
            configured = Boolean.FALSE;
            // Branding is loaded first into a new table, so the config file or the core defaults
            // merged in below override branding keys of the same name. Anything from a previous
            // load is dropped.
            settingMap = ConfigurationUtils.loadSettings(context.getResources().openRawResource(R.raw.branding));
            if (isConfigAvailable(context))
            {
                configFilename = getConfigName(context);
                LeoLog.d(LOG_TAG, "Read config '" + configFilename + "'");
                // The file is opened twice because each parse pass keeps only one kind of entry:
                // event keys here, all other keys on the next line. The parser closes each stream.
                eventMap = ConfigurationUtils.loadEvents(context.openFileInput(configFilename));
                settingMap.putAll(ConfigurationUtils.loadSettings(context.openFileInput(configFilename)));
                configured = Boolean.TRUE;
            }
            else
            {
                // Without a config file the core defaults are merged and eventMap is not touched.
                // isEnabled(EventType) still treats every event outside the always-on types as
                // disabled, because configured is false.
                settingMap.putAll(ConfigurationUtils.loadSettings(context.getResources().openRawResource(R.raw.core)));
                LeoLog.d(LOG_TAG, "Read default config '/Leotrace/res/raw/core.properties'");
                configured = Boolean.FALSE;
            }

            //load the permanent config file (if exists)
            if (context.getFileStreamPath("permanent_config").exists())
            {
                // Replaced only when the file exists. Otherwise the in-memory permanent values,
                // including ones added by persist, are kept.
                permanentMap = ConfigurationUtils.loadSettings(context.openFileInput("permanent_config"));
                LeoLog.d(LOG_TAG, "Read permanent config 'permanent_config'");
            }

            String appVersion = CommonUtils.getAppVersion(context);
            // Example: app version "2.1.3" becomes "Android_Gacela_v_2_1_3". It is written after
            // the merge so no loaded file overrides it, though a permanent entry with the same key
            // still wins in getSetting.
            final String softwareVersion = "Android_Gacela_v_" + appVersion.replace(".", "_");
            settingMap.put("SOFTWARE_VERSION", softwareVersion);

            // Listeners are told only when a real config file was read, not when running on core
            // defaults.
            if (isConfigured())
            {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent("com.soltenix.mobilemonitor.ACTION_CONFIG_UPDATED");
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Debug the status and content of the configuration.
     * @param context Context of the calling Android activity.
     */
    public static void debug(final Context context)
    {
        LeoLog.d(LOG_TAG, ">> Configured '" + isConfigured() + "'");
        LeoLog.d(LOG_TAG, ">> Registered '" + isRegistered() + "'");

        // list all internal files
        String[] fileList = context.fileList();
        // Nothing is logged when the app has no internal files.
        if (fileList.length > 0)
        {
            StringBuilder filelistString = new StringBuilder("File list:");
            filelistString.append("\r\n");

            for (String filename : fileList)
            {
                filelistString.append(">> " + filename);
                filelistString.append("\r\n");
            }

            LeoLog.d(LOG_TAG, filelistString.toString());
        }
    }

    /**
     * Check if a config file is available. Search internal file system.
     * @param context Context of the calling Android activity.
     * @return True if configuration file was found, False otherwise.
     * @throws IOException Exception is thrown if file cant be found or read.
     */
    private static boolean isConfigAvailable(final Context context) throws IOException
    {
        return getConfigName(context) != null;
    }

    /**
     * Deletes the currently used config file.
     */
    public static boolean deleteCurrentConfigurationFile(final Context ctx)
    {
        // Returns the result of the first delete only; the retry below affects the file but not
        // the result. configFilename is set only when load finds a file, so before that nothing is
        // deleted and false is returned. The name is not cleared afterwards.
        boolean success = Boolean.FALSE;
        if (configFilename != null && configFilename.length() > 0)
        {
            LeoLog.e(LOG_TAG, "Delete obsolete configuration '" + configFilename + "'");
            File oldConfigFile = ctx.getFileStreamPath(getConfigurationFilename());
            success = oldConfigFile.delete();
            if (oldConfigFile.exists())
            {
                if (!oldConfigFile.delete())
                {
                    LeoLog.e(LOG_TAG, "Cant delete old config '" + oldConfigFile.getAbsolutePath() + "'");
                }
            }
        }
        return success;
    }

    /**
     * Get the name of any config file that exists in the context.
     * @param context Context of the calling Android activity.
     * @return Name of configuration file or null if it was not available.
     * @throws IOException Exception is thrown if file cant be found or read.
     */
    public static String getConfigName(final Context context) throws IOException
    {
        // The first matching name in fileList order wins, so if several config files exist, that
        // order decides which one is used. "permanent_config" never matches the prefix.
        for (String filename : context.fileList())
        {
            if (filename.startsWith("Android_Gacela_")
                    && filename.endsWith("_config"))
            {
                return filename;
            }
        }
        return null;
    }

    /**
     * Check if an event is enabled.
     * @param eventType Type key of the checked event.
     * @return True if the event is enabled, False otherwise.
     */
    private static boolean isEventEnabled(final EventType eventType)
    {
        boolean enabled = Boolean.FALSE;

        String category = "E";
        String key;

        synchronized (lockObject)
        {
            // Negative type ids share the key of their positive counterpart: -3 and 3 both read
            // "E03". Ids from 100 up give three digits, e.g. "E100".
            if (eventType.getTypeId() < 0)
            {
                int originEventId = Math.abs(eventType.getTypeId());
                key = category + String.format("%02d", originEventId);
            }
            else
            {
                key = category + String.format("%02d", eventType.getTypeId());
            }

            // A missing key means disabled, and only the value 1 enables. Keys come from
            // parseEvent, so a config line must pad the digits: "E3_X=1" is stored as "E3" and
            // never matches "E03".
            if (eventMap.containsKey(key))
            {
                if (eventMap.get(key).intValue() == 1)
                {
                    enabled = true;
                }
                else
                {
                    enabled = false;
                }
            }
        }

        return enabled;
    }

    /**
     * Check if an event type is enabled.
     * @param eventType Event type to be checked.
     * @return True if the event is enabled, False otherwise.
     */
    public static boolean isEnabled(final EventType eventType)
    {
        // SERVICE_EVENT and SURVEY_RESULT are enabled any time
        // INVALID is enabled any time, too (we do not want to loose invalid event data, especially if the config cannot be read)
        return eventType == EventType.SERVICE_EVENT ||
                eventType == EventType.SURVEY_RESULT ||
                eventType == EventType.INVALID ||
                (eventType != EventType.INVALID && isConfigured() && isEventEnabled(eventType));
    }

    /**
     * Check if an event is enabled. This is just a short cut passing through to the event type.
     * @param event Event to be checked.
     * @return True if the event is enabled, False otherwise.
     */
    public static boolean isEnabled(TraceEvent event)
    {
        return isEnabled(event.getEventType());
    }

    /**
     * Return for the given type of event the interval, in which we trigger service event.
     * @param type EventType of the event (e.g. EventType.BATTERY_EVENT).
     * @param iDefaultValue Default value, if no entry in Configuration is availabele
     * @return Interval in that we trigger the event, at least 1.
     */
    public static int getInterval(final EventType type, final int iDefaultValue)
    {
        synchronized (lockObject)
        {
            int returnValue = iDefaultValue;
            // Key has the form "E05_INTERVAL" for type id 5.
            String key = ConfigurationUtils.getEventIntervalKeyName(type);
            if (eventMap.containsKey(key))
            {
                returnValue = eventMap.get(key).intValue();
            }
            // Clamped to at least 1, including the default: a configured 0 or -5, or a default of
            // 0, yields 1.
            return Math.max(returnValue, 1);
        }
    }

    /**
     * Return value associated to the submitted key. The key may be of an other datatype than
     * string. If the key is not available then the passed default value is returned.
     *
     * @param key The configuration parameter for which the associated value is asked.
     * @param defaultValue Default value to be returned if something went wrong.
     * @return Value associated to the key. If the key is not available then the default value is returned.
     */
    public static String getSetting(final String key, final String defaultValue)
    {
        synchronized (lockObject)
        {
            // Permanent values take precedence over the loaded settings, so a config update cannot
            // override what persist stored.
            String returnValue = permanentMap.get(key);
            if (returnValue == null)
            {
                returnValue = settingMap.get(key);
            }

            if (returnValue == null)
            {
                // defaultValue is returned as given, so it may be null.
                return defaultValue;
            }

            return returnValue;
        }
    }

    /**
     * Return value associated to the submitted key. The key may be of an other datatype than
     * string. If the key is not available then an empty string is returned
     * @param key The configuration parameter for which the associated value is asked.
     * @return Value associated to the key. If the key is not available then empty string is returned.
     */
    public static String getSetting(final String key)
    {
        return getSetting(key, "");
    }

    /**
     * Return boolean value associated to the submitted key. The key may be of an other datatype than
     * string. If the key is not available then a false is returned.
     * @param key The configuration parameter for which the associated value is asked.
     * @return Value associated to the key. If the key is not available then false is returned.
     */
    public static boolean getBooleanSetting(final String key)
    {
        return getBooleanSetting(key, Boolean.FALSE.booleanValue());
    }

    /**
     * Return boolean value associated to the submitted key. The key may be of an other datatype than
     * string. If the key is not available then the default value is returned.
     *
     * @param key The configuration parameter for which the associated value is asked.
     * @param defaultValue Return the defaultValue instead of null
     * @return Value associated to the key. If the key is not available then default value is returned.
     */
    public static boolean getBooleanSetting(final String key, final boolean defaultValue)
    {
        synchronized (lockObject)
        {
            String returnValueStr = permanentMap.get(key);
            if (returnValueStr == null)
            {
                returnValueStr = settingMap.get(key);
            }

            boolean returnValue = defaultValue;
            if (returnValueStr != null)
            {
                try
                {
                    // Only "1" and "true", in any case, count as true. Any other present value,
                    // such as "yes" or "0", gives false rather than defaultValue.
                    returnValue = returnValueStr.equalsIgnoreCase("1") || Boolean.parseBoolean(returnValueStr);
                }
                catch (Exception e)
                {
                    LeoLog.e(LOG_TAG, "Problem evaluating boolean value of " + key
                            + " Using default value '" + defaultValue + "'.");
                }
            }
            return returnValue;
        }
    }

    /**
     * Return array of strings associated to the submitted key. Values are separated by the
     * submitted delimiter.
     * @param arraySettingName Name of the setting that can contain an array value.
     * @param arrayDelimiter Requested delimiter that shall be used for splitting.
     * @return Array of submitted key or null if it was not available.
     */
    public static String[] getArraySetting(final String arraySettingName, final String arrayDelimiter)
    {
        final String arrayString = getSetting(arraySettingName);
        // getSetting(key) returns "" for a missing key, so both missing and empty values end here.
        if (arrayString == null || arrayString.length() == 0)
        {
            // key was not available or value was empty. Return null.
            return null;
        }
        // The delimiter is a regular expression, so characters such as "|" or "." must be escaped.
        // Trailing empty elements are dropped.
        return arrayString.split(arrayDelimiter);
    }

    /**
     * Return array of integers associated to the submitted key. Values are separated by the
     * comma delimiter.
     * @param arraySettingName Name of the setting that can contain an array of integer values.
     * @return Array of submitted key or null if it was not available.
     */
    public static int[] getIntArraySetting(final String arraySettingName)
    {
        final String arrayString = getSetting(arraySettingName);
        if (arrayString == null || arrayString.length() == 0)
        {
            // key was not available or value was empty. Return null.
            return null;
        }

        // Elements are not trimmed: "1, 2" makes parseInt fail on " 2", and "1,,2" fails on the
        // empty element. The NumberFormatException is not caught and reaches the caller.
        final String[] tmpArray = arrayString.split(ConfigurationUtils.ARRAY_SEPERATOR);
        // A value made only of separators, such as ",,", splits to an empty array.
        if (tmpArray == null || tmpArray.length <= 0)
        {
            // nothing to convert. Return null.
            return null;
        }

        final int[] returnArray = new int[tmpArray.length];
        for (int i = 0; i < tmpArray.length; i++)
        {
            returnArray[i] = Integer.parseInt(tmpArray[i]);
        }

        return returnArray;
    }

    /**
     * Return int value associated to the submitted key. The key may be of an other datatype than
     * integer. If the key is not available then the defaultValue is returned.
     * @param key The configuration parameter for which the associated value is asked.
     * @return Value associated to the key. If the key is not available then the defaultValue is returned.
     */
    public static int getIntSetting(final String key, final int defaultValue)
    {
        synchronized (lockObject)
        {
            String returnValueStr = permanentMap.get(key);
            if (returnValueStr == null)
            {
                returnValueStr = settingMap.get(key);
            }

            int returnValue = defaultValue;
            if (returnValueStr != null)
            {
                try
                {
                    // Unlike the Integer.decode used for event values, parseInt rejects "0x10", so
                    // the default is returned. Values read from files were already trimmed.
                    returnValue = Integer.parseInt(returnValueStr);
                }
                catch (Exception e)
                {
                    LeoLog.e(LOG_TAG, "Problem evaluating int value of " + key
                            + " Using default value '" + defaultValue + "'.");
                    returnValue = defaultValue;
                }
            }
            return returnValue;
        }
    }

    /**
     * This is just for the debug view. Do not use it otherwise!
     * Returns eventMap.clone()
     * @return eventMap.clone()
     */
    protected static synchronized Hashtable<String, Integer> getEventMap()
    {
        // static synchronized locks Configuration.class, not lockObject. The shallow clone lets
        // the debug view iterate without the live table changing under it.
        return (Hashtable<String, Integer>) eventMap.clone();
    }

    /**
     * This is just for the debug view. Do not use it otherwise!
     * Returns settingsMap.clone()
     * @return settingsMap.clone()
     */
    protected static synchronized Hashtable<String, String> getSettingMap()
    {
        return (Hashtable<String, String>) settingMap.clone();
    }

    /**
     * This is just for the debug view. Do not use it otherwise!
     * Returns permanentMap.clone()
     * @return permanentMap.clone()
     */
    protected static synchronized Hashtable<String, String> getPermanentMap()
    {
        return (Hashtable<String, String>) permanentMap.clone();
    }

    /**
     * Returns the float value associated to the key
     * @param key key
     * @param defaultValue Default value to be returned if something went wrong.
     * @return float value of the key, defaultValue if something failed
     */
    public static float getFloatSetting(final String key, final float defaultValue)
    {
        synchronized (lockObject)
        {
            String returnValueStr = permanentMap.get(key);
            if (returnValueStr == null)
            {
                returnValueStr = settingMap.get(key);
            }

            float returnValue = defaultValue;
            if (returnValueStr != null)
            {
                try
                {
                    // Accepts forms such as "1.5", "1e3" or "NaN". Anything unparsable is logged
                    // and defaultValue is returned.
                    returnValue = Float.parseFloat(returnValueStr);
                }
                catch (Exception e)
                {
                    LeoLog.e(LOG_TAG, "Problem evaluating float value of " + key
                            + " Using default value '" + defaultValue + "'.");
                    returnValue = defaultValue;
                }
            }
            return returnValue;
        }
    }

    /**
     * Check if an on/off switch is turned on.
     * @param name Name of the switch to be checked.
     * @return True if the switch is set, False otherwise.
     */
    public static boolean isSwitchOn(final String name)
    {
        final String value = getSetting(name);
        // getSetting never returns null here, because a missing key yields "". The same "1"/"true"
        // forms as getBooleanSetting count as on.
        if (value == null || !(value.compareToIgnoreCase("1") == 0 || value.equalsIgnoreCase("true")))
        {
            return Boolean.FALSE.booleanValue();
        }
        return Boolean.TRUE.booleanValue();
    }

    /**
     * Convenience method for checking if it is a market release
     * @return boolean value, true if it is market release
     */
    public static boolean isMarketRelease()
    {
        return getBooleanSetting("MARKETRELEASE");
    }

    /**
     * Check if the application was registered to a account.
     * The identification provided evidence that the application was associated with an
     * organization.
     * @return True if the application is registered. False otherwise.
     */
    public static boolean isRegistered()
    {
        // persist(context, name, boolean) stores "1" or "0", which this switch reads back.
        return isSwitchOn("VALIDREGISTRATION");
    }

    public static Map getMapSetting(String bookletId)
    {
        synchronized (lockObject)
        {
            // Returns null when nothing was stored for bookletId.
            return notificationMap.get(bookletId);
        }
    }

    public static void persist(Context ctx, String bookletId, Map data)
    {
        synchronized (lockObject)
        {
            // Hashtable rejects a null bookletId or data with a NullPointerException.
            notificationMap.put(bookletId, data);
        }
    }

    /**
     * Persist the name/value pair into a local file.
     * Changes to the configuration are only stored persistent.
     * New config file can not undo the stored value.
     * @param name Name of the property key to be changed. New entry or update by overwrite the old one.
     * @param valueStr New value for the name.
     */
    public static void persist(final Context context, final String name, final String valueStr)
    {
        synchronized (lockObject)
        {
            // The in-memory value is updated first, so it takes effect even if writing the file
            // fails below.
            permanentMap.put(name, valueStr);

            StringBuilder sBuilder = new StringBuilder();
            // The whole permanent map is rewritten each time, one key=value per line in Hashtable
            // enumeration order. On reload, load drops lines with a second '=' or an empty value,
            // so such values last only until the next load. Keys shaped like event keys ('E',
            // digits, '_') are not read back as settings.
            Enumeration<String> permanentKeys = permanentMap.keys();

            while (permanentKeys.hasMoreElements())
            {
                String key = permanentKeys.nextElement();
                sBuilder.append(key);
                sBuilder.append("=");
                sBuilder.append(permanentMap.get(key));
                sBuilder.append("\r\n");
            }

            try
            {
                IOUtils.writeFileToBaseDir(context, "permanent_config", sBuilder.toString().getBytes(), Boolean.FALSE, Boolean.FALSE);
            }
            catch (Exception oException)
            {
                // A failed write is only logged. The new value is then held only in memory.
                LeoLog.e(LOG_TAG, "Failed to save permanent config file. "
                        + CommonUtils.getErrorMessage(oException));
            }
        }
    }

    /**
     * Persist the name/value pair into a local file.
     * Changes to the configuration are only stored persistent.
     * New config file can not undo the stored value.
     * @param name Name of the property key to be changed. New entry or update by overwrite the old one.
     * @param newValue New value for the name.
     */
    public static void persist(final Context context, String name, boolean newValue)
    {
        if (newValue)
        {
            persist(context, name, "1");
        }
        else
        {
            persist(context, name, "0");
        }
    }

    /**
     * Check if config file is loaded.
     * Distinguish between default and real config loaded.
     * @return True if config was loaded, False otherwise.
     */
    public static boolean isConfigured()
    {
        // Read without the lock. True only after load read a config file from internal storage;
        // false while running on the core defaults.
        return configured;
    }

    /**
     * Name of the latest loaded configuration.
     * @return Name of the configuration file.
     */
    public static String getConfigurationFilename()
    {
        return configFilename;
    }

    /**
     * Check if the configurationValue was set on a given key
     * @param key entry key to check
     * @return true if the given configuration key is present in the permanent or general settings
     */
    public static boolean valueForKeyWasSet(String key)
    {
        return permanentMap.containsKey(key) || settingMap.containsKey(key);
    }

    /**
     * Indicates if the ongoing tracking notification (status bar) should be shown or not
     * @return boolean value, true if this is to be shown
     */
    public static boolean isShowOngoingTrackingNotification()
    {
        // Shown unless the setting is present and is neither "1" nor "true".
        return getBooleanSetting("SHOWONGOINGTRACKINGNOTIFICATION", true);
    }
}
