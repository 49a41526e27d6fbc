/*
 * Sends log calls to android.util.Log with a gate: error-level messages that have text are always
 * written, while verbose, debug, info and warn lines are written only when the configuration flag
 * INTERNALLOGGING is true, and anything else returns 0. Each level has a plain variant and one
 * that appends a newline and the throwable's stack trace. It also turns a failed ServiceTask into
 * an error ServiceEvent whose extra data is a readable report of the task's exception, and writes
 * that report to the error log.
 */
package com.soltenix.mobilemonitor.common;

import android.util.Log;

import com.soltenix.mobilemonitor.events.ServiceEvent;
import com.soltenix.mobilemonitor.events.TraceEvent;
import com.soltenix.mobilemonitor.tasks.ServiceTask;
import com.soltenix.mobilemonitor.tasks.TaskException;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LeoLog {

    /**
     * Wraps the task class name, exception type and messages in the report built by
     * e(ServiceTask).
     */
    public static final String QUOTE = "'";
    /**
     * These values equal those of android.util.Log, so println can compare the Log constants that
     * callers pass against ERROR.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    private LeoLog() {
    }

    /**
     * Builds an ERROR ServiceEvent for the current user's id and fills its extra data from
     * task.getTaskException(). The report quotes the task's full class name and the exception's
     * simple name, then the message, the cause message and, only when the cause has a message, the
     * subcause message, each on a CRLF-ended line. A stack trace follows only when
     * printStackTraceForLog() is true. Without an exception, a fixed 'Unknown exception' text is
     * used.
     */
    public static TraceEvent e(ServiceTask task) {

        TraceEvent resultEvent;

        User user = CommonUtils.getCurrentUser();

        resultEvent = new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, user.getId());

        String classLogTag = task.getClass().getName();

        TaskException exception = task.getTaskException();

        if (exception != null) {

            StringBuilder sb = new StringBuilder();
            sb.append(QUOTE).append(classLogTag).append(QUOTE);
            sb.append(" failed with exception ");
            sb.append(QUOTE).append(exception.getClass().getSimpleName()).append(QUOTE);
            sb.append("\r\n");

            if (exception.getMessage() != null) {
                sb.append("Message ");
                sb.append(QUOTE).append(exception.getMessage()).append(QUOTE);
                sb.append("\r\n");
            }

            if (exception.getCause() != null && exception.getCause().getMessage() != null) {
                sb.append("Cause ");
                sb.append(QUOTE).append(exception.getCause().getMessage()).append(QUOTE);
                sb.append("\r\n");

                if (exception.getCause().getCause() != null && exception.getCause().getCause().getMessage() != null) {
                    sb.append("Subcause ");
                    sb.append(QUOTE).append(exception.getCause().getCause().getMessage()).append(QUOTE);
                    sb.append("\r\n");
                }
            }

            if (exception.printStackTraceForLog() && exception.getStackTrace() != null && exception.getStackTrace().length > 0) {
                sb.append("Stacktrace ").append("\r\n");
                for (int i = 0; i < exception.getStackTrace().length; i++) {
                    sb.append(exception.getStackTrace()[i]).append("\r\n");
                }
            }

            resultEvent.setExtraData(sb.toString());
            // This is written at error level, so the report reaches the Android log whatever
            // INTERNALLOGGING says.
            LeoLog.e(classLogTag, sb.toString());

        } else {

            resultEvent.setExtraData("Unknown exception in class '" + classLogTag + "'");
            LeoLog.e(classLogTag, "Unknown exception.");
        }

        return resultEvent;
    }

    public static int v(String tag, String msg) {
        return println(Log.VERBOSE, tag, msg);
    }

    /**
     * Message and trace are joined by one newline; a null throwable gives an empty trace, so the
     * text ends with that newline.
     */
    public static int v(String tag, String msg, Throwable tr) {
        return println(Log.VERBOSE, tag, msg + '\n'
                + getStackTraceString(tr));
    }

    public static int d(String tag, String msg) {
        return println(Log.DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return println(Log.DEBUG, tag, msg + '\n'
                + getStackTraceString(tr));
    }

    public static int i(String tag, String msg) {
        return println(Log.INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return println(Log.INFO, tag, msg + '\n'
                + getStackTraceString(tr));
    }

    public static int w(String tag, String msg) {
        return println(Log.WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println(Log.WARN, tag, msg + '\n'
                + getStackTraceString(tr));
    }

    /**
     * Asks Android directly and does not consult INTERNALLOGGING, so a true result does not mean
     * println will write.
     */
    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static int w(String tag, Throwable tr) {
        return println(Log.WARN, tag, getStackTraceString(tr));
    }

    public static int e(String tag, String msg) {
        return println(Log.ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return println(Log.ERROR, tag, msg + '\n' + getStackTraceString(tr));
    }

    /**
     * Renders the printStackTrace output, causes included, into a String; null yields an empty
     * string.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Returns what Log.println returns when a line is written, else 0. An ERROR call with a null
     * or empty message falls through to the INTERNALLOGGING check and still returns 0 because of
     * the same message test.
     */
    private static int println(int priority, String tag, String msg) {

        if (priority == ERROR && msg != null && msg.length() > 0) {

            // Log error with android internal log
            return Log.println(priority, tag, msg);

        } else {

            // Check for an enabled internal logging in configuration
            boolean logInternal = Configuration.getBooleanSetting("INTERNALLOGGING");

            if (logInternal && msg != null && msg.length() > 0) {

                // Log info/debug/warn/error to android internal log if internal logging is enabled
                return Log.println(priority, tag, msg);

            } else {

                return 0;
            }
        }
    }
}
