/*
 * Trace event for service messages with a severity level. It is always typed SERVICE_EVENT, keeps
 * its own ERROR, INFO or DEBUG level, and stores the message as extra data. toCsvLine writes a
 * level prefix, the timestamp and the message, where TraceEventImpl writes the numeric type id
 * instead.
 */
package com.soltenix.mobilemonitor.events;

/**
 * This event shall be used for debugging, info and error messages.
 */
public final class ServiceEvent extends AbstractTraceEvent {
    
    public static enum ServiceEventType {
        ERROR, INFO, DEBUG;
    }
    
    /**
     * This level is separate from the inherited EventType and only chooses the prefix in
     * toCsvLine.
     */
    private final ServiceEventType type;
    
    private static final String ERROR_PREFIX = "#ERROR: ";
    private static final String INFO_PREFIX = "#INFO: ";
    private static final String DEBUG_PREFIX = "#DEBUG: ";
    
    public ServiceEvent(final ServiceEventType type, final String currentUserId) {
        super(EventType.SERVICE_EVENT);
        this.type = type;
        this.setUserId(currentUserId);
    }
    
    public ServiceEvent(final ServiceEventType type, final String msg, final String currentUserId) {
        super(EventType.SERVICE_EVENT);
        this.type = type;
        this.setExtraData(msg);
        this.setUserId(currentUserId);
    }
    
    @Override
    public String toCsvLine() {
        // For example, INFO with timestamp 1000 and message "a\r\nb " yields "#INFO: 1000,a | b".
        // Only CRLF pairs are replaced, so a lone "\n" stays in the line. Without a message the
        // line ends right after the timestamp.
        StringBuilder sb = new StringBuilder();
        
        switch (this.type) {
        case ERROR:
            sb.append(ERROR_PREFIX);
            break;
        case INFO:
            sb.append(INFO_PREFIX);
            break;
        case DEBUG:
            sb.append(DEBUG_PREFIX);
            break;
        default:
            break;
        }
        
        sb.append(getTimestamp());
        
        if (this.extraData != null && this.extraData.length() > 0) {
            sb.append(SEPARATOR);
            sb.append(this.extraData.replace("\r\n", " | ").trim());
        }
        
        return sb.toString();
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
