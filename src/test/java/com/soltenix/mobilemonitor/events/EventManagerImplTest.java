/*
 * Checks how EventManagerImpl turns broadcast intents into trace events, and that EventType ids
 * map back to their types.
 */
package com.soltenix.mobilemonitor.events;

import android.content.Intent;
import android.os.BatteryManager;

import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.common.Configuration;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EventManagerImplTest extends AppTestBase {

    @Test
    public void batteryIntentGivesLevelAndChargingStatus() {
        EventManagerImpl events = EventManagerImpl.getInstance(app);
        // The level is scaled to a percentage: 40 of a scale of 50 gives 40 × 100 / 50 = 80.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        events.add(battery);

        List<TraceEvent> tracked = events.getCurrentlyTrackedEvents();
        // One battery intent yields two events, level first and charging status second. The
        // charging data is the raw plugged constant.
        assertEquals(2, tracked.size());
        assertEquals(EventType.BATTERY_LEVEL, tracked.get(0).getEventType());
        assertEquals("80", tracked.get(0).getExtraData());
        assertEquals(EventType.CHARGING_STATUS, tracked.get(1).getEventType());
        assertEquals(String.valueOf(BatteryManager.BATTERY_PLUGGED_USB), tracked.get(1).getExtraData());
        // Events that are only tracked do not make eventsAvailable return true.
        assertFalse(events.eventsAvailable());
    }

    @Test
    public void unknownActionGivesNoEvent() {
        EventManagerImpl events = EventManagerImpl.getInstance(app);
        // An app-internal action and screen-on map to no event at all.
        events.add(new Intent("com.soltenix.mobilemonitor.START_SERVICE"));
        events.add(new Intent(Intent.ACTION_SCREEN_ON));

        assertFalse(events.eventsAvailable());
        assertTrue(events.getCurrentlyTrackedEvents().isEmpty());
    }

    @Test
    public void traceTypesReadBackByIdAndServiceEventsAreAlwaysKept() {
        for (EventType type : EventType.values()) {
            // The two internal kinds have no id of their own to read back.
            if (type != EventType.MULTI_TYPE_INTENT && type != EventType.SERVICE_EVENT) {
                assertEquals(type, EventType.getTypeById(type.getTypeId()));
            }
        }
        // A service event counts as enabled without any configuration key switching it on.
        assertTrue(Configuration.isEnabled(new ServiceEvent(ServiceEvent.ServiceEventType.INFO, "started", "01")));
    }
}
