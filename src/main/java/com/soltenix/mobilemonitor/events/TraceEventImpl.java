/*
 * General trace event that carries any EventType with optional extra data, given either as one
 * string or as an array joined with commas. toCsvLine writes the timestamp, then the type id
 * padded to at least two digits with its sign kept, then the extra data when present.
 */
package com.soltenix.mobilemonitor.events;

public final class TraceEventImpl extends AbstractTraceEvent {
    
    public TraceEventImpl(final EventType eventType, final String currentUserId) {
        super(eventType);
        this.setUserId(currentUserId);
    }
    
    public TraceEventImpl(final EventType eventType, final String extraData, final String currentUserId) {
        this(eventType, currentUserId);
        setExtraData(extraData);
        this.setUserId(currentUserId);
    }
    
    public TraceEventImpl(final EventType eventType, final String[] extraData, final String currentUserId) {
        this(eventType, currentUserId);
        setExtraDataArray(extraData);
        this.setUserId(currentUserId);
    }
    
    /**
     * This method converts the object into a one line String containing the
     * time stamp and extra data (in CSV format). <br>
     * 
     * @return CSV dataline
     */
    @Override
    public String toCsvLine() {
        // For example, timestamp 5000, APP_START and extra data "x,y" give "5000,04,x,y".
        StringBuilder writableTraceEvent = new StringBuilder();
        writableTraceEvent.append(getTimestamp());
        writableTraceEvent.append(SEPARATOR);
        
        // ignore the sign when adding preceding zeros
        int eventType = this.getEventType().getTypeId();
        if (eventType < 0) {
            eventType *= -1;
        }
        
        // The absolute value is padded first and the sign added afterwards, because "%02d" applied
        // to -2 would give "-2" with no zero. This way -2 becomes "-02" and -10 becomes "-10".
        StringBuffer eventTypeSB = new StringBuffer(String.format("%02d", eventType));
        if (this.getEventType().getTypeId() < 0) {
            eventTypeSB.insert(0, "-");
        }
        writableTraceEvent.append(eventTypeSB.toString());
        
        // Null or empty extra data adds no trailing separator, so such a line has exactly two
        // fields.
        if (this.extraData != null && this.extraData.length() > 0) {
            writableTraceEvent.append(SEPARATOR);
            writableTraceEvent.append(this.extraData);
        }
        
        return writableTraceEvent.toString();
    }
    
    @Override
    public String getUserId() {
        return currentUserId;
    }
    
    @Override
    public String setUserId(final String currentUserId) {
        this.currentUserId = currentUserId;
        return currentUserId;
    }
    
}
