package com.soltenix.mobilemonitor.common;

import com.soltenix.mobilemonitor.events.EventType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

/**
 * Set of utilities used in conjunction with the core property file.
 */
public final class ConfigurationUtils
{
    /**
     * Tag for logging.
     */
    public static final String LOG_TAG = ConfigurationUtils.class.getName();

    /**
     * General prefix identifying a comment line in the configuration file.
     */
    public static final String PREFIX_COMMENT   = "#";

    /**
     * General equality sign to be used in configuration file.
     */
    public static final String EQUALITY_SIGN    = "=";

    /**
     * General prefix identifying an event entry in the configuration file.
     */
    public static final char   EVENT_PREFIX     = 'E';

    /**
     * General separator identifying events in the configuration file.
     */
    public static final char   EVENT_SEPARATOR  = '_';

    /**
     * General suffix identifying that the entry is an interval time between event messages.
     */
    public static final String EVENT_SUFFIX     = "INTERVAL";

    /**
     * General seperator identifying that the entry is an array.
     */
    public static final String ARRAY_SEPERATOR  = ",";

    /**
     * String value representing boolean true.
     */
    public static final String TRUE             = "true";

    /**
     * Hide constructor.
     */
    private ConfigurationUtils()
    {}

    /**
     * Load and parse event entries from presented stream.
     * @param stream Input stream containing the configuration.
     * @return Hashtable containing all event entries with enabled/disabled and interval.
     * @throws IOException Exception in case of stream cannot be initialized.
     */
    public static Hashtable<String, Integer> loadEvents(final InputStream stream) throws IOException
    {
        final Hashtable<String, Integer> returnTable = new Hashtable<String, Integer>();
        final Hashtable<String, Object> tmpTable = new Hashtable<String, Object>();
        load(stream, tmpTable, true);

        for (Map.Entry<String, Object> entry : tmpTable.entrySet())
        {
            // parseEvent stored these values as Integer via Integer.decode, so "0x10" is 16 and
            // "010" is octal 8. The string round trip keeps that number.
            returnTable.put(entry.getKey(), Integer.parseInt(String.valueOf(entry.getValue())));
        }
        return returnTable;
    }

    /**
     * Load the core-properties used for calling service.
     * @param stream Input stream containing the configuration.
     * @return Hashtable containing all entries as key/value pairs.
     * @throws IOException Exception in case of stream cannot be initialized.
     */
    public static Hashtable<String, String> loadSettings(final InputStream stream) throws IOException
    {
        final Hashtable<String, String> returnTable = new Hashtable<String, String>();
        final Hashtable<String, Object> tmpTable = new Hashtable<String, Object>();
        // Event entries are skipped here, so a settings table never holds E keys.
        load(stream, tmpTable, false);

        for (Map.Entry<String, Object> entry : tmpTable.entrySet())
        {
            returnTable.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return returnTable;
    }


    /**
     * Load the contents of handled property file into the table.
     * @param stream Input stream containing property data.
     * @param tmpTable Generic table to store the property entries in. If parseEvents is true
     *       then Object must be casted to Integer after retrieved from the table. If parseEvents
     *       is false then the Oject must be casted to String after from the table.
     * @param parseEvents True to read only event entries, false to read only the other entries.
     */
    private static void load(final InputStream stream, final Hashtable<String, Object> tmpTable,
                             boolean parseEvents)
    {
        BufferedReader reader = null;
        try
        {
            String line;
            // Uses the platform default charset. Closing the reader below also closes the caller's
            // stream.
            reader = new BufferedReader(new InputStreamReader(stream));

            boolean isEventEntry;
            while ((line = reader.readLine()) != null)
            {
                // Only a '#' in the first column marks a comment. An indented '#' line is parsed
                // like any other.
                if (line.startsWith(PREFIX_COMMENT))
                {
                    continue;
                }

                // split drops trailing empty strings, so a blank line, a line without '=', "KEY="
                // with no value and a line with a second '=' all fail the length check and are
                // ignored.
                final String[] tmp = line.split(EQUALITY_SIGN);
                if (tmp.length != 2)
                {
                    continue;
                }

                // Spaces around key and value are removed, so "A = b" stores key "A" with value
                // "b".
                tmp[0] = tmp[0].trim();
                tmp[1] = tmp[1].trim();

                // check if event entry
                isEventEntry = isEventEntry(tmp[0]);

                // store entry
                if (isEventEntry && parseEvents)
                {
                    parseEvent(tmp, tmpTable);
                }
                // A later line with the same key overwrites an earlier one.
                if (!isEventEntry && !parseEvents)
                {
                    tmpTable.put(tmp[0], tmp[1]);
                }
            }
        }
        catch (IOException oException)
        {
            // A read error is only logged. The entries read so far are kept and returned.
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(oException));
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException oException)
                {
                    LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(oException));
                }
            }
        }
    }

    /**
     * Creates a interval keyname to be used for getInterval.
     * @param eventType EventType of the event (e.g. EventType.BATTERY_EVENT).
     * @return Key to be used for iterval access via Configuration.getInterval
     */
    public static String getEventIntervalKeyName(final EventType eventType)
    {
        // Type id 5 gives "E05_INTERVAL". A negative id is not made positive here, so -5 gives
        // "E-5_INTERVAL".
        return EVENT_PREFIX
                + String.format("%02d", eventType.getTypeId()) + ConfigurationUtils.EVENT_SEPARATOR + ConfigurationUtils.EVENT_SUFFIX;
    }

    /**
     * Prepare the key/value pair to be stored.
     * Parse event lines and try creating the correct key.
     * Store the data into internal hash map table.
     * Fix the value type as int.
     * @param line Key/value pair extracted from one line in config file.
     * @param table Hashtable containing the entry.
     */
    private static void parseEvent(final String[] line, final Hashtable<String, Object> table)
    {
        // isEventEntry guaranteed a '_' after the digits, so startPos is valid. "E05_BATTERY"
        // becomes "E05" and "E05_BATTERY_INTERVAL" becomes "E05_INTERVAL". Text after the digits
        // is dropped, so two lines with the same digits overwrite each other.
        final int startPos = line[0].indexOf(EVENT_SEPARATOR);
        final StringBuilder tmpKey = new StringBuilder();
        tmpKey.append(EVENT_PREFIX).append(line[0].substring(1, startPos));

        // Checks the whole key, so any key ending in "INTERVAL" counts, even without a separator
        // before it.
        if (line[0].endsWith(EVENT_SUFFIX))
        {
            tmpKey.append(ConfigurationUtils.EVENT_SEPARATOR).append(EVENT_SUFFIX);
        }

        try
        {
            table.put(tmpKey.toString(), Integer.decode(line[1]));
        }
        catch (NumberFormatException nfe)
        {
            // A value that is not a number is logged and the entry dropped.
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(nfe));
        }
    }

    /**
     * Checks the given entry for the configured pattern.
     * Pattern: EXY_... where X and Y are digits between '0'..'9'
     * @param entry configuration key entry
     * @return true if the given entry matches our expectation, false otherwise
     */
    private static boolean isEventEntry(String entry)
    {
        // Any number of digits, including none, is accepted before the first '_'. "E_X", "E5_X"
        // and "E123_X" all count as event entries, while "ENABLE_X" and an empty key do not.
        if (entry.length() > 0 && entry.charAt(0) == EVENT_PREFIX)
        {
            int position = entry.indexOf(EVENT_SEPARATOR);

            if (position != -1)
            {
                String numbers = entry.substring(1, position);

                for (int n=0; n<numbers.length(); n++)
                {
                    if (!Character.isDigit(numbers.charAt(n)))
                    {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }
}
