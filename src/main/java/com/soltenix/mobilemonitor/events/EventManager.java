package com.soltenix.mobilemonitor.events;

import android.content.Intent;

import java.util.List;

/**
 * Buffers the trace events until the LoggingTask writes them.
 */
public interface EventManager {

    boolean eventsAvailable();

    /**
     * @return the buffered events, which are removed from the buffer
     */
    List<TraceEvent> getCurrentlyTrackedEvents();

    void add(TraceEvent event);

    /**
     * Turns a system intent into trace events; an intent that maps to no event is dropped.
     */
    void add(Intent intent);

    /**
     * Starts the listeners that produce events.
     */
    void register();

    void unregister();
}
