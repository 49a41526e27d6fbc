/*
 * Builds a flat, display-ready array for a debug view from snapshot copies of the event, general
 * and permanent maps held by Configuration. The constructor fills everything at once, so the array
 * does not change after construction and does not reflect later reloads. Event keys are merged by
 * base name, settings whose key contains "TEXT" are dropped, and each of the three groups is
 * sorted by key and placed after its own separator text.
 */
package com.soltenix.mobilemonitor.common;

import android.content.Context;

import com.soltenix.gxlza.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

public final class ConfigurationModel
{
    private      Object[]                             model;
    private final HashMap<String, EventEntry>         eventModel            = new HashMap<String, EventEntry>();
    private final HashMap<String, SettingsEntry>      settingsModel         = new HashMap<String, SettingsEntry>();
    private final HashMap<String, SettingsEntry>      permanentSettingsModel = new HashMap<String, SettingsEntry>();
    /**
     * Each getter returns a clone, so these are copies taken when the model is created.
     */
    private final Hashtable<String, Integer>          eventMap              = Configuration.getEventMap();
    private final Hashtable<String, String>           settingsMap           = Configuration.getSettingMap();
    private final Hashtable<String, String>           permanentMap          = Configuration.getPermanentMap();
    private final Context                             context;

    public ConfigurationModel(Context context)
    {
        super();
        this.context = context;
        buildModel();
    }

    /**
     * Builds a flat list for the debug view: a separator text followed by the sorted entries,
     * for settings, events and permanent settings in turn.
     */
    private void buildModel()
    {
        for (String key : eventMap.keySet())
        {
            // A plain key and its interval key share one entry: "E05" and "E05_INTERVAL" both map
            // to base name "E05".
            final String eventName = key.replace("_INTERVAL", "");
            final boolean isInterval = key.contains("_INTERVAL");
            EventEntry eventEntry = eventModel.get(eventName);

            if (eventEntry == null)
            {
                eventEntry = new EventEntry();
                eventEntry.eventName = eventName;
            }

            if (isInterval)
            {
                eventEntry.interval = eventMap.get(key);
            }
            else
            {
                // Only a stored value of exactly 1 counts as enabled; an entry seen only through
                // its interval key keeps enabled false.
                eventEntry.enabled = eventMap.get(key) == 1;
            }

            eventModel.put(eventName, eventEntry);
        }

        for (String key : settingsMap.keySet())
        {
            if (!key.contains("TEXT"))
            {
                SettingsEntry settingsEntry = new SettingsEntry();
                settingsEntry.name = key;
                settingsEntry.value = settingsMap.get(key);

                settingsModel.put(key, settingsEntry);
            }
        }

        for (String key : permanentMap.keySet())
        {
            SettingsEntry permanentEntry = new SettingsEntry();
            permanentEntry.name = key;
            permanentEntry.value = permanentMap.get(key);

            permanentSettingsModel.put(key, permanentEntry);
        }

        // The three extra slots hold the three separator texts, and every entry fills one slot.
        // Example: 2 settings, 1 event and 0 permanent entries give 6 slots: separator at 0,
        // settings at 1–2, separator at 3, event at 4, separator at 5.
        model = new Object[eventModel.size() + settingsModel.size() + permanentSettingsModel.size() + 3];
        int i = 0;

        model[i] = context.getText(R.string.debugview_tab_configfile_settings_separator);

        ArrayList<String> sortedSettings = new ArrayList<String>(settingsModel.keySet());
        Collections.sort(sortedSettings);

        for (String key : sortedSettings)
        {
            // Pre-increment keeps slot 0 for the first separator and leaves i on the last filled
            // slot.
            model[++i] = settingsModel.get(key);
        }

        ArrayList<String> sortedEvents = new ArrayList<String>(eventModel.keySet());
        Collections.sort(sortedEvents);

        model[++i] = context.getText(R.string.debugview_tab_configfile_events_separator);

        for (String key : sortedEvents)
        {
            model[++i] = eventModel.get(key);
        }

        ArrayList<String> sortedPermanentModel = new ArrayList<String>(permanentSettingsModel.keySet());
        Collections.sort(sortedPermanentModel);

        model[++i] = context.getText(R.string.debugview_tab_configfile_permanentsettings_separator);

        for (String key : sortedPermanentModel)
        {
            model[++i] = permanentSettingsModel.get(key);
        }
    }

    public Object[] getModel()
    {
        return model;
    }

    public class SettingsEntry
    {
        public String name;
        public String value;

    }

    /**
     * Holds one event's merged state; interval stays null when the map has no interval key for
     * that event.
     */
    public class EventEntry
    {
        public String  eventName;
        public boolean enabled;
        public Integer interval;
    }
}
