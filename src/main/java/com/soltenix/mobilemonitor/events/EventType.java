/*
 * Enumerates the kinds of trace event, each with a numeric id that TraceEventImpl writes into its
 * CSV line. Three static lookups map outside inputs to constants. getTypeByStringAction maps an
 * Android broadcast action to one type, getTypeById maps a stored id back to its constant, and
 * getMultiTypeByStringAction expands an action that carries several readings into an array of
 * types. MULTI_TYPE_INTENT and SERVICE_EVENT are not traced kinds themselves: one tells the caller
 * to expand the action, the other marks service messages.
 */
package com.soltenix.mobilemonitor.events;

import android.content.Intent;
import android.provider.Telephony.Sms;

/**
 * A set of constants defining all possible event types of a {@link TraceEvent}.
 */
public enum EventType {
    /**
     * getTypeByStringAction returns this for an action that stands for several types, so the
     * caller must then ask getMultiTypeByStringAction for the real ones.
     */
    MULTI_TYPE_INTENT(-2),
    SERVICE_EVENT(-1),
    /**
     * Both single-type lookups fall back to INVALID when nothing matches.
     */
    INVALID(0),
    PHONE_SWITCHED_ON(1),
    PHONE_SWITCHED_OFF(2),
    APP_START(4),
    APP_START_BG(5),
    APP_FINISH(6),
    CALL_INITIATED(7),
    CALL_RECEIVED(8),
    CALL_TERMINATED(9),
    SMS_SENT(10),
    /**
     * Each constant ending in _C uses the negative of the id of its counterpart without the
     * suffix, for example SMS_SENT_C is -10 beside SMS_SENT at 10.
     */
    SMS_SENT_C(-10),
    SMS_RECEIVED(11),
    GPS(17),
    KEY_UNLOCK(18),
    KEY_LOCK(19),
    APP_INSTALLED(20),
    APP_UNINSTALLED(21),
    DATA_TRAFFIC_NETWORK(23),
    MEMORY_STATUS(24),
    MEMORY_PRESENCE(25),
    NETWORK_INFO(29),
    SIGNAL_STRENGTH(30),
    BATTERY_LEVEL(31),
    CHARGING_STATUS(32),
    BLUETOOTH_STATUS(33),
    CELL_INFO(34),
    URL_VISITED(37),
    URL_VISITED_C(-37),
    PICTURE_TAKEN(40),
    PICTURE_TAKEN_C(-40),
    VIDEO_TAKEN(41),
    VIDEO_TAKEN_C(-41),
    WALLPAPER_CHANGED(56),
    CDMA_CELL_INFO(67),
    BOOKMARK_ADDED(70),
    SEARCH_HISTORY_ENTRY(71),
    SEARCH_HISTORY_ENTRY_C(-71),
    SURVEY_RESULT(99);
    
    /**
     * This is the number written into stored lines and matched by getTypeById. Changing a value
     * here without changing its case there leaves existing lines unreadable by id.
     */
    private final int eventId;
    
    EventType(final int id) {
        this.eventId = id;
    }
    
    public int getTypeId() {
        return this.eventId;
    }
    
    /**
     * Compares the action with a fixed set of strings using equals, and the first matching branch
     * wins. A null or empty action yields INVALID, as does any action not listed.
     */
    public static EventType getTypeByStringAction(final String action) {
        EventType eventType = INVALID;
        
        if (action != null && action.length() > 0) {
            if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                eventType = EventType.CALL_INITIATED;
            } else if (action.equals(Sms.Intents.SMS_RECEIVED_ACTION)) {
                eventType = EventType.SMS_RECEIVED;
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                eventType = EventType.APP_INSTALLED;
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                eventType = EventType.APP_UNINSTALLED;
            } else if (action.equals(Intent.ACTION_WALLPAPER_CHANGED)) {
                eventType = EventType.WALLPAPER_CHANGED;
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                    action.equals("android.intent.action.QUICKBOOT_POWERON") ||
                    action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
                // The standard boot-completed action and two vendor quick-boot variants all map to
                // PHONE_SWITCHED_ON. The shutdown branch below mirrors this for
                // PHONE_SWITCHED_OFF.
                eventType = EventType.PHONE_SWITCHED_ON;
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // A battery change maps to no single type. MULTI_TYPE_INTENT tells the caller to
                // expand it, which yields BATTERY_LEVEL and CHARGING_STATUS.
                eventType = EventType.MULTI_TYPE_INTENT;
            } else if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
                    action.equals(Intent.ACTION_MEDIA_MOUNTED) ||
                    action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // Bad removal, mounting and unmounting of media all collapse into MEMORY_PRESENCE,
                // so the type alone does not tell which of them happened.
                eventType = EventType.MEMORY_PRESENCE;
            } else if (action.equals(Intent.ACTION_SHUTDOWN) ||
                    action.equals("android.intent.action.QUICKBOOT_POWEROFF") ||
                    action.equals("com.htc.intent.action.QUICKBOOT_POWEROFF")) {
                eventType = EventType.PHONE_SWITCHED_OFF;
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // User-present maps to KEY_UNLOCK and screen-off maps to KEY_LOCK. No screen-on
                // action is mapped, so it yields INVALID.
                eventType = EventType.KEY_UNLOCK;
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                eventType = EventType.KEY_LOCK;
            }
        }
        
        return eventType;
    }
    
    /**
     * Evaluates the EventType for a given event id.
     * 
     * @param eventId
     *            ID of the event
     * @return EventType object
     */
    public static EventType getTypeById(final int eventId) {
        // Any id without a case returns INVALID. This includes the ids of the two internal kinds,
        // -2 and -1. A new or changed constant needs its own case here to be found by id.
        EventType eventType = INVALID;
        
        // For example, 29 returns NETWORK_INFO and -37 returns URL_VISITED_C, while 3 and 22,
        // which belong to no constant, reach the default and stay INVALID.
        switch (eventId) {
        case -71:
            eventType = EventType.SEARCH_HISTORY_ENTRY_C;
            break;
        case -41:
            eventType = EventType.VIDEO_TAKEN_C;
            break;
        case -40:
            eventType = EventType.PICTURE_TAKEN_C;
            break;
        case -37:
            eventType = EventType.URL_VISITED_C;
            break;
        case -10:
            eventType = EventType.SMS_SENT_C;
            break;
        case 1:
            eventType = EventType.PHONE_SWITCHED_ON;
            break;
        case 2:
            eventType = EventType.PHONE_SWITCHED_OFF;
            break;
        case 4:
            eventType = EventType.APP_START;
            break;
        case 5:
            eventType = EventType.APP_START_BG;
            break;
        case 6:
            eventType = EventType.APP_FINISH;
            break;
        case 7:
            eventType = EventType.CALL_INITIATED;
            break;
        case 8:
            eventType = EventType.CALL_RECEIVED;
            break;
        case 9:
            eventType = EventType.CALL_TERMINATED;
            break;
        case 10:
            eventType = EventType.SMS_SENT;
            break;
        case 11:
            eventType = EventType.SMS_RECEIVED;
            break;
        case 17:
            eventType = EventType.GPS;
            break;
        case 18:
            eventType = EventType.KEY_UNLOCK;
            break;
        case 19:
            eventType = EventType.KEY_LOCK;
            break;
        case 20:
            eventType = EventType.APP_INSTALLED;
            break;
        case 21:
            eventType = EventType.APP_UNINSTALLED;
            break;
        case 23:
            eventType = EventType.DATA_TRAFFIC_NETWORK;
            break;
        case 24:
            eventType = EventType.MEMORY_STATUS;
            break;
        case 25:
            eventType = EventType.MEMORY_PRESENCE;
            break;
        case 29:
            eventType = EventType.NETWORK_INFO;
            break;
        case 30:
            eventType = EventType.SIGNAL_STRENGTH;
            break;
        case 31:
            eventType = EventType.BATTERY_LEVEL;
            break;
        case 32:
            eventType = EventType.CHARGING_STATUS;
            break;
        case 33:
            eventType = EventType.BLUETOOTH_STATUS;
            break;
        case 34:
            eventType = EventType.CELL_INFO;
            break;
        case 37:
            eventType = EventType.URL_VISITED;
            break;
        case 40:
            eventType = EventType.PICTURE_TAKEN;
            break;
        case 41:
            eventType = EventType.VIDEO_TAKEN;
            break;
        case 56:
            eventType = EventType.WALLPAPER_CHANGED;
            break;
        case 67:
            eventType = EventType.CDMA_CELL_INFO;
            break;
        case 70:
            eventType = EventType.BOOKMARK_ADDED;
            break;
        case 71:
            eventType = EventType.SEARCH_HISTORY_ENTRY;
            break;
        case 99:
            eventType = EventType.SURVEY_RESULT;
            break;
        default:
            break;
        }
        
        return eventType;
    }
    
    /**
     * The action must not be null, because equals is called on it directly with no check. Any
     * action other than a battery change yields an empty array, never null.
     */
    public static EventType[] getMultiTypeByStringAction(final String action) {
        EventType[] multiTypes;
        
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            multiTypes = new EventType[] { EventType.BATTERY_LEVEL, EventType.CHARGING_STATUS };
        } else {
            multiTypes = new EventType[] { };
        }
        
        return multiTypes;
    }
}
