/*
 * Base class for trace events. It holds an event type fixed at construction and a timestamp that
 * starts as the creation time in milliseconds but can be overwritten. It also holds an optional
 * extra-data string and a user id field that subclasses set and read. setExtraDataArray joins an
 * array into one comma-separated string through setExtraData, and subclasses build their CSV line
 * from these values.
 */
package com.soltenix.mobilemonitor.events;

public abstract class AbstractTraceEvent implements TraceEvent {
    protected String extraData = null;
    private long timestamp;
    private final EventType type;
    protected String currentUserId;
    
    protected static final char SEPARATOR = ',';
    
    public AbstractTraceEvent(final EventType type) {
        this.type = type;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * @return the extraData
     */
    @Override
    public final String getExtraData() {
        return this.extraData;
    }

    /**
     * @param extraData
     *            the extraData to set
     */
    @Override
    public final void setExtraData(final String extraData) {
        this.extraData = extraData;
    }

    @Override
    public final void setExtraDataArray(final String[] extraData) {
        // A null array leaves the current extra data unchanged, and an empty array sets it to the
        // empty string. For example, {"a","b","c"} becomes "a,b,c", with a separator only between
        // elements and none at the end.
        if (extraData != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < extraData.length; i++) {
                sb.append(extraData[i]);
                if (i != extraData.length - 1) {
                    sb.append(SEPARATOR);
                }
            }
            setExtraData(sb.toString());
        }
    }

    @Override
    public final void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public final long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public final EventType getEventType() {
        return this.type;
    }
    
}
