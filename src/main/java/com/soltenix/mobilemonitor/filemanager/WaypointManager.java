/*
 * Records a log of waypoints in waypoints.json through a singleton, each waypoint being a typed,
 * timestamped entry with a message. Each operation reads the whole list from the file, changes it
 * and writes it back inside a block synchronized on the instance. Concurrent add and remove calls
 * therefore do not lose each other's entries. Nothing is cached in memory, so getAll returns a
 * freshly read list, or an empty one when the read fails.
 */
package com.soltenix.mobilemonitor.filemanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WaypointManager extends AbstractJsonFileManager {
    
    // ---------------------------------------- internal classes ----------------------------------------
    
    public enum WaypointType {
        INITIALIZED,
        CONFIGURED,
        CONFIGURATION_FAILED,
        SURVEY_COMPLETED,
        SURVEY_STARTED,
        NOTIFICATION_OPENED,
        NOTIFICATION_DISMISSED
    }
    
    /**
     * Wrapper that gives the file a single JSON object holding the list.
     */
    public class Waypoints {
        private List<Waypoint> waypoints;
    }
    
    public static final class Waypoint {
        public final long timestamp;
        public final WaypointType type;
        
        public final String message;
        
        /**
         * The timestamp is taken in milliseconds when the object is built, and a null message is
         * stored as "", so a waypoint built here never has a null message.
         */
        public Waypoint(final WaypointType type, final String message) {
            this.timestamp = System.currentTimeMillis();
            this.type = type;
            
            if (message != null) {
                this.message = message;
            } else {
                this.message = "";
            }
        }
        
        @Override
        public String toString() {
            // For example, timestamp 1000, CONFIGURED and "ok" give "1000, CONFIGURED, ok". An
            // empty message still adds the separator, giving "1000, CONFIGURED, ".
            StringBuilder sb = new StringBuilder();
            sb.append(this.timestamp).append(", ");
            sb.append(this.type);
            
            if (message != null) {
                sb.append(", ").append(this.message);
            }
            
            return sb.toString();
        }
    }
    
    // ---------------------------------------- implementation ----------------------------------------
    
    private static WaypointManager instance;
    
    private WaypointManager(final Context context) {
        super(context);
    }
    
    public synchronized static WaypointManager getInstance(final Context context) {
        if (instance == null) {
            instance = new WaypointManager(context);
        }
        return instance;
    }
    
    public List<Waypoint> getAll() {
        // Starts with an empty list so that a failed read still returns a list rather than null.
        Waypoints waypoints = new Waypoints();
        waypoints.waypoints = new ArrayList<Waypoint>();
        
        synchronized (this) {
            final Waypoints persistedWaypoints = read(Waypoints.class);
            if (persistedWaypoints != null) {
                waypoints = persistedWaypoints;
            }
        }
        
        return waypoints.waypoints;
    }
    
    public void add(final Waypoint waypoint) {
        synchronized (this) {
            // When the file is absent, a new wrapper holding a one-element list is written, which
            // creates the file.
            Waypoints waypoints = read(Waypoints.class);
            if (waypoints != null) {
                waypoints.waypoints.add(waypoint);
            } else {
                waypoints = new Waypoints();
                waypoints.waypoints = new ArrayList<Waypoint>();
                waypoints.waypoints.add(waypoint);
            }
            
            write(waypoints);
        }
    }
    
    /**
     * Removes the stored waypoint with the same timestamp and type as the given one.
     */
    public void remove(final Waypoint waypoint) {
        synchronized (this) {
            Waypoint wpToRemove = null;
            final Waypoints waypoints = read(Waypoints.class);
            if (waypoints != null) {
                // Matches on timestamp and type only, not on the message. When several entries
                // match, the loop keeps the last one, and only that object is removed, since
                // Waypoint does not override equals.
                for (final Waypoint persistedWp : waypoints.waypoints) {
                    if (persistedWp.timestamp == waypoint.timestamp && persistedWp.type == waypoint.type) {
                        wpToRemove = persistedWp;
                    }
                }
            }
            
            // Nothing is written when no entry matched or the file could not be read, so the file
            // is left as it was.
            if (wpToRemove != null) {
                waypoints.waypoints.remove(wpToRemove);
                
                write(waypoints);
            }
        }
    }
    
    @Override
    protected String getDefaultFilename() {
        return "waypoints.json";
    }
}
