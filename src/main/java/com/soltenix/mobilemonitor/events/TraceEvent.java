package com.soltenix.mobilemonitor.events;

/**
 * Interface for events that have to be written to the trace data file.
 */
public interface TraceEvent {
    String getUserId();
    
    /**
     * ServiceEvent and TraceEventImpl return the id they store.
     */
    String setUserId(String currentUserId);
    
    /**
     * This method parses the object and converts it into a one line String
     * containing the time stamp and extra data (in CSV format). <br>
     * 
     * @return CSV dataline
     */
    String toCsvLine();
    
    /**
     * @return the extraData
     */
    String getExtraData();
    
    /**
     * @param extraData
     *            the extraData to set
     */
    void setExtraData(String extraData);
    
    /**
     * Joins the array with commas into the extra data. A null array keeps the current value.
     */
    void setExtraDataArray(String[] extraData);
    
    void setTimestamp(long timestamp);
    
    long getTimestamp();
    
    EventType getEventType();
}
