/*
 * Turns calls from named severity helpers into numeric priorities: 0 debug, 10 verbose, 20 info,
 * 30 warning, 40 error, 50 fatal. Every helper funnels into dispatch on the single shared
 * instance, through logMessage or logNow, or directly in the case of logFatalAt. dispatch wraps
 * the data in a LogEvent and posts it to the async event bus only when the priority reaches
 * minPriority (20 by default). It prints every message to the Android log regardless of that
 * threshold, at an Android level derived from the priority. logConsoleMessage turns WebView
 * console messages into text and either prints them directly or sends them through dispatch.
 */
package com.lanraria.util;

import android.webkit.ConsoleMessage;

import com.lanraria.events.EventBuses;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

/**
 * Log events at or above the minimum priority are posted to the event bus;
 * every event is also printed to the Android log.
 */

public class Log {

    /**
     * These strings are passed as the type argument and end up as the event tag and the "SK-"
     * Android tag; they are not final.
     */
    public static class Facility {
        public static String kioskAndroid = "LanraRia Android";
        public static String siteCash = "SiteCash";
        public static String siteCoach = "SiteCoach";
        public static String siteRemoteClient = "SiteRemote Client";
        public static String maintenance = "Maintenance";
    }

    /**
     * All static helpers use this eagerly created instance, so setMinPriority and the bus posting
     * apply to it alone.
     */
    private static final Log instance = new Log();

    public static Log getInstance() {
        return instance;
    }

    /**
     * Being an inner class, each event needs an owning Log, and super(Log.this) makes that Log the
     * event source.
     */
    public class LogEvent extends EventObject {
        Date timestamp;
        int priority;
        String tag;
        int type;
        String message;
        Map<String, String> params;

        public LogEvent(Date timestamp, int priority, String tag, int type, String message, Map<String, String> params) {
            super(Log.this);
            // type must fit in 16 bits so that getTypeHex yields at most four digits. A negative
            // subType therefore makes dispatch throw IllegalArgumentException, and so does a
            // priority outside 0..99.
            if(type > 0xffff || type < 0) throw new IllegalArgumentException("type");
            if(priority > 99 || priority < 0) throw new IllegalArgumentException("priority");
            this.timestamp = timestamp;
            this.priority = priority;
            this.tag = tag;
            this.type = type;
            this.message = message;
            this.params = params;
        }

        public Date getTimestamp() {
            return timestamp;
        }
        public String getTypeHex() {
            StringBuilder builder = new StringBuilder();
            // The value is left-padded to four hex digits: 1013 gives "3f5", which becomes "03f5".
            String s = Integer.toHexString(type);
            for(int i=0;i<4-s.length();i++)
                builder.append('0');
            builder.append(s);
            return builder.toString();
        }

        public String getMessage() {
            return message;
        }

        public Map<String, String> getParams() {
            return params;
        }
        public int getAndroidPriority() {
            // Integer division maps the priorities onto Android levels: 0 becomes 2 (VERBOSE), 10
            // becomes 3 (DEBUG), 20 becomes 4 (INFO), 30 becomes 5 (WARN), 40 becomes 6 (ERROR)
            // and 50 becomes 7 (ASSERT).
            return this.priority/10+2;
        }
        public int getPriority() {
            return priority;
        }
        public String getTag() {
            return tag;
        }
        public int getType() {
            return type;
        }
    }

    private int minPriority;

    public Log() {
        // At 20, debug (0) and verbose (10) messages are printed to the Android log but not posted
        // to the bus.
        minPriority = 20;
    }

    // prepares a formatted entry string
    private static String appendThrowable(String message, Throwable cause) {
        // Only the throwable's message is added, for example "Save failed (disk full)"; cause must
        // be non-null.
        return String.format("%s (%s)", message, cause.getMessage());
    }

    private static String formatWithCause(String message, Throwable cause) {
        // The fatal form puts the message, the cause message and the stack trace on separate
        // lines, which dispatch prints as separate Android log lines.
        return String.format("%s\n%s\n%s", message, cause.getMessage(), getStackTrace(cause));
    }

    /**
     * Normal debug messages
     */
    public static int logVerbose(String type, int subType, String message) {
        return instance.logMessage(10, type, subType, message);
    }

    public static int logError(String type, int subType, String message) {
        return instance.logMessage(40, type, subType, message);
    }

    public static int logErrorWithThrowable(String type, int subType, String message, Throwable cause) {
        return instance.logMessage(40, type, subType, appendThrowable(message, cause));
    }

    /**
     * e, logException and the three-argument static logMessage are aliases that all log at error
     * priority 40, unlike the instance logMessage, which takes a priority.
     */
    public static int e(String type, int subType, String message) {
        return logError(type, subType, message);
    }

    public static int logException(String type, int subType, String message, Throwable cause) {
        return logErrorWithThrowable(type, subType, message, cause);
    }

    public static int logMessage(String type, int subType, String message) {
        return logError(type, subType, message);
    }

    // ConsoleMessage is arbitrary javascript
    public static void logConsoleMessage(String tag, int type, ConsoleMessage consoleMessage, boolean isSiteRemote) {
        String log;
        if(consoleMessage.sourceId() != null) {
            // Only the last path segment of the source is kept, so "js/app.js" becomes "app.js".
            String[] sourceIdArray = consoleMessage.sourceId().split("/");
            String sourceId = sourceIdArray[sourceIdArray.length-1];
            log = String.format("%s; l %s: \"%s\";", sourceId, consoleMessage.lineNumber(), consoleMessage.message());
        }
        else {
            log = String.format("l %s: \"%s\";", consoleMessage.lineNumber(), consoleMessage.message());
        }

        String message;
        // Messages that are not from SiteRemote are printed straight to the Android log at the
        // matching level, bypassing dispatch and the bus. SiteRemote messages are not printed
        // here.
        switch (consoleMessage.messageLevel()) {
            case DEBUG:
                message = String.format("Script Debug: %s", log);
                if (!isSiteRemote) android.util.Log.d(tag, message);
                break;
            case LOG:
                message = String.format("Script Log: %s", log);
                if (!isSiteRemote) android.util.Log.i(tag, message);
                break;
            case WARNING:
                message = String.format("Script Warning: %s", log);
                if (!isSiteRemote) android.util.Log.w(tag, message);
                break;
            case ERROR:
                message = String.format("Script Error: %s", log);
                if (!isSiteRemote) android.util.Log.e(tag, message);
                break;
            default: // TIP
                message = String.format("Script Tip: %s", log);
                if (!isSiteRemote) android.util.Log.v(tag, message);
                break;
        }

        // otherwise route it through the regular log event pipeline
        if (isSiteRemote) {
            // TIP maps to priority 0, below the default minimum, so it is printed by dispatch but
            // not posted. DEBUG and LOG map to 20 and are posted.
            instance.logMessage(toPriority(consoleMessage.messageLevel()), tag, 1013, message);
        }
    }


    private static int toPriority(ConsoleMessage.MessageLevel messageLevel) {
        // TIP, and any level not listed, keeps priority 0.
        int priority = 0;
        switch (messageLevel) {
            case DEBUG:
                priority = 20;
                break;
            case LOG:
                priority = 20;
                break;
            case WARNING:
                priority = 30;
                break;
            case ERROR:
                priority = 40;
                break;
        }
        return priority;
    }

    public static String getStackTrace(Throwable e) {
        return android.util.Log.getStackTraceString(e);
    }

    /**
     * Useful debug messages
     */
    public static int logInfo(String type, int subType, String message) {
        return instance.logMessage(20, type, subType, message);
    }

    public static int info(String type, int subType, String message) {
        return logInfo(type, subType, message);
    }

    public static int info(String type, int subType, String message, Throwable cause) {
        return instance.logMessage(20, type, subType, appendThrowable(message, cause));
    }

    public static int logFacility(String type, int subType, String message) {
        return logInfo(type, subType, message);
    }

    public static int write(String type, int subType, String message) {
        return logWarning(type, subType, message);
    }

    /**
     * Function specific debug messages that should not interfere with release builds
     */
    public static int logDebug(String type, int subType, String message) {
        return instance.logMessage(0, type, subType, message);
    }

    public static int logWarning(String type, int subType, String message) {
        return instance.logMessage(30, type, subType, message);
    }

    public static int logWarningWithThrowable(String type, int subType, String message, Throwable cause) {
        return instance.logMessage(30, type, subType, appendThrowable(message, cause));
    }

    public static int logFatal(String type, int subType, String message) {
        return instance.logMessage(50, type, subType, message);
    }

    public static int logFatalWithThrowable(String type, int subType, String message, Throwable cause) {
        return instance.logMessage(50, type, subType, formatWithCause(message, cause));
    }

    public static int logFatalAt(String type, int subType, String message, Date dateTime) {
        // The caller-supplied time becomes the event timestamp, which LocalLogHandler also uses to
        // choose the day's file.
        return instance.dispatch(50, type, subType, message, null, dateTime);
    }

    public static int logWithParams(int priority, String type, int subType, String message, Map<String, String> params) {
        // params travel only on the posted event; dispatch does not print them.
        return instance.logNow(priority, type, subType, message, params);
    }

    public static void setMinPriority(int priority) {
        // No range check; later dispatch calls compare against the new value.
        instance.minPriority = priority;
    }

    public int logMessage(int priority, String type, int subType, String message) {
        return logNow(priority, type, subType, message, null);
    }

    public int logNow(int priority, String type, int subType, String message, Map<String, String> params) {
        // The timestamp is the moment of the call.
        return dispatch(priority, type, subType, message, params, Calendar.getInstance().getTime());
    }

    /**
     * Posts an event to async bus and prints to android log
     */
    public int dispatch(int priority, String type, int subType, String message, Map<String, String> params, Date dateTime) {
        // A null message becomes "", so the event carries a non-null message and the split below
        // does not fail.
        if(message == null) message = "";

        LogEvent e = new LogEvent(dateTime, priority, type, subType, message, params);
        // The event is posted before printing, and posting happens only at or above the threshold.
        if(priority >= minPriority)
            EventBuses.getAsyncBus().post(e);

        int lines = 0;
        // Splitting on LF or CRLF gives multi-line messages one Android entry per line.
        // android.util.Log.println returns bytes written, so the result is a total byte count, not
        // a line count.
        for(String line : message.split("\\r?\\n")) {
            lines += android.util.Log.println(e.getAndroidPriority(), "SK-"+type, line);
        }
        return lines;
    }
}
