/*
 * Appends log events to one text file per calendar day in a directory, named
 * prefix-yyyy-MM-dd.txt. onLogEvent, an event-bus subscriber, formats each event into a line and
 * passes it to write, which asks openStream for the stream of the event's day. openStream keeps
 * the current stream while the day matches lastDate, and otherwise closes it and opens the new
 * day's file in append mode. stream and lastDate act as one piece of shared state, and both close
 * and openStream reset them together.
 */
package com.lanraria.util;

import com.lanraria.events.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log events to one text file per day in the given directory.
 */
public class LocalLogHandler {

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside the
     * synchronized formatDate.
     */
    static final SimpleDateFormat DATE_FORMAT = createDateFormat();

    public static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    static final SimpleDateFormat TIME_FORMAT = createTimeFormat();

    public static SimpleDateFormat createTimeFormat() {
        // Z yields a numeric offset such as "+0100", so each line records its zone.
        return new SimpleDateFormat("HH:mm:ss Z", Locale.US); // Z is RFC822
    }

    static synchronized String formatDate(Date date) {
        String s = DATE_FORMAT.format(date);
        // yyyy-MM-dd is 10 characters for four-digit years; other lengths are only reported here,
        // and openStream rejects them.
        if(s.length() != 10) {
            android.util.Log.e("LocalLogHandler","invalid date to log");
        }
        return s;
    }

    static synchronized String formatTime(Date date) {
        return TIME_FORMAT.format(date);
    }

    File directory;
    String prefix;
    FileOutputStream stream = null;
    Date lastDate;

    public LocalLogHandler(File directory, String prefix) {
        this.directory = directory;
        this.prefix = prefix;
    }

    public void close() {
        if(stream != null) try {
            stream.flush();
            stream.close();
        } catch (IOException e) {
            Log.logFatalWithThrowable(Log.Facility.kioskAndroid, 0, "Could not close log file.", e);
        } finally {
            stream = null;
            lastDate = null;
        }
    }

    FileOutputStream openStream(Date dateTime) throws IOException {
        // Two events at 23:59 and 00:01 differ in day of month, so the second one falls through
        // and switches files.
        if (lastDate != null && isSameDay(dateTime, lastDate)) {
            return stream;
        }

        String name = formatDate(dateTime);
        if(name.length() != 10) throw new IOException("Invalid date string");

        File file = new File(directory, String.format("%s-%s.txt", prefix, name));
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Log directory does not exist. Could not create it.");
        }

        if(!file.exists() && !file.createNewFile()) {
            throw new IOException("Log file does not exist. Cannot create new file.");
        }

        // The old stream is closed only after the new file exists, so a failure above leaves the
        // previous day's stream and lastDate in place.
        if(stream != null) {
            stream.flush();
            stream.close();
            stream = null;
            lastDate = null;
        }

        try {
            // Append mode keeps earlier entries when the handler restarts on the same day.
            stream = new FileOutputStream(file, true);
            lastDate = dateTime;
        } catch(FileNotFoundException e) {
            throw new IOException("Could not open file output stream.");
        }

        return stream;
    }

    @Subscribe
    public void onLogEvent(Log.LogEvent event) {
        Date timestamp = event.getTimestamp();

        int priority = event.getPriority();

        // Priority 40 with type 1013 gives a line starting "40 03f5 " and then the padded date,
        // time, bracketed tag and message, ending in CRLF.
        String line = String.format(Locale.US,"%-2s %-4s %-10s %-14s [%s] %s\r\n",
            Integer.toString(priority),
            event.getTypeHex(),
            formatDate(timestamp),
            formatTime(timestamp),
            event.getTag(),
            event.getMessage()
        );

        write(timestamp, line);
    }

    boolean isSameDay(Date date1, Date date2) {
        // uses the deprecated Date accessors
        return date1.getYear() == date2.getYear()
            && date1.getMonth() == date2.getMonth()
            && date1.getDate() == date2.getDate();
    }

    /**
     * Synchronized so that concurrent events do not interleave stream switching and writes.
     */
    synchronized void write(Date dateTime, String msg) {
        try {
            FileOutputStream s = openStream(dateTime);
            s.write(msg.getBytes());
            s.flush();
        } catch(IOException e) {
            // eat, cannot log to debug this
        }
    }
}
