package com.soltenix.mobilemonitor.events;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.listeners.SignalStrengthListener;
import com.soltenix.mobilemonitor.services.AppletService;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe singleton that buffers the trace events of the app. Events from system intents are
 * also handed to the applets (AppletService, TRACE_EVENT).
 */
public final class EventManagerImpl implements EventManager {

    private static final String LOG_TAG = EventManagerImpl.class.getName();

    private static EventManagerImpl instance;

    private final Context context;
    private final List<TraceEvent> events = new ArrayList<TraceEvent>();
    private boolean registered;

    private EventManagerImpl(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized EventManagerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new EventManagerImpl(context);
        }
        return instance;
    }

    @Override
    public synchronized boolean eventsAvailable() {
        return !events.isEmpty();
    }

    @Override
    public synchronized List<TraceEvent> getCurrentlyTrackedEvents() {
        List<TraceEvent> tracked = new ArrayList<TraceEvent>(events);
        events.clear();
        return tracked;
    }

    @Override
    public synchronized void add(TraceEvent event) {
        if (event != null) {
            events.add(event);
        }
    }

    @Override
    public void add(Intent intent) {
        String action = intent.getAction();
        String userId = CommonUtils.getCurrentUser().getId();
        EventType type = EventType.getTypeByStringAction(action);
        List<TraceEventImpl> newEvents = new ArrayList<TraceEventImpl>();
        if (type == EventType.MULTI_TYPE_INTENT) {
            for (EventType multiType : EventType.getMultiTypeByStringAction(action)) {
                newEvents.add(new TraceEventImpl(multiType, getExtraData(multiType, intent), userId));
            }
        } else if (type != EventType.INVALID) {
            newEvents.add(new TraceEventImpl(type, getExtraData(type, intent), userId));
        }
        for (TraceEventImpl event : newEvents) {
            add(event);
            forwardToApplets(event);
        }
    }

    private String getExtraData(EventType type, Intent intent) {
        switch (type) {
            case APP_INSTALLED:
            case APP_UNINSTALLED:
                return intent.getDataString() == null ? null
                        : CommonUtils.convertPackageNameToLogFormat(context, intent.getDataString());
            case MEMORY_PRESENCE:
                return Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) ? "1" : "0";
            case BATTERY_LEVEL:
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                return String.valueOf(scale > 0 && level >= 0 ? level * 100 / scale : level);
            case CHARGING_STATUS:
                return String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
            case CALL_INITIATED:
                return CommonUtils.hashPhoneNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            default:
                return null;
        }
    }

    private void forwardToApplets(TraceEvent event) {
        Intent intent = new Intent(context, AppletService.class);
        intent.setAction("com.soltenix.mobilemonitor.TRACE_EVENT");
        intent.putExtra("com.soltenix.mobilemonitor.timestamp", String.valueOf(event.getTimestamp()));
        intent.putExtra("com.soltenix.mobilemonitor.eventtype", String.valueOf(event.getEventType().getTypeId()));
        intent.putExtra("com.soltenix.mobilemonitor.extradata", event.getExtraData() == null ? "" : event.getExtraData());
        intent.putExtra("com.soltenix.mobilemonitor.testevent", "false");
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            LeoLog.e(LOG_TAG, "Cannot hand event to the applets. " + CommonUtils.getErrorMessage(e));
        }
    }

    @Override
    public synchronized void register() {
        if (!registered) {
            getTelephonyManager().listen(SignalStrengthListener.getInstance(context),
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            registered = true;
        }
    }

    @Override
    public synchronized void unregister() {
        if (registered) {
            getTelephonyManager().listen(SignalStrengthListener.getInstance(context), PhoneStateListener.LISTEN_NONE);
            registered = false;
        }
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
