/*
 * Runs a remote log-transfer job: it reads numeric limits and optional facility and level filters
 * from the job arguments, then sends the requested number of log messages over the job's
 * connection as a series of LogFileCommand batches built around the stored RemoteLogHandler. A
 * missing or non-numeric limit aborts with IncompleteJobInfo before anything is sent. Once sending
 * ends, the job marks itself completed.
 */
package com.lanraria.siteremote.jobs;

import com.lanraria.siteremote.RemoteLogHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LogFileJob extends Job {

    private RemoteLogHandler logCommand;

    public LogFileJob(RemoteLogHandler logCommand) {
        super("LogFile");
        this.logCommand = logCommand;
    }

    @Override
    protected Boolean RunMethod(ISuspendNextJob suspender) throws JobException, CommandException {

        // Both limits are required, and each check throws before the connection is used, so a bad
        // argument sends nothing.
        String maxBufferSizeStr = getArguments().get("max-buffer-size");
        if( null == maxBufferSizeStr )
            throw new JobException("LogFile", "Argument \"max-buffer-size\" missing in arguments.", 0, Result.IncompleteJobInfo);

        int maxBufferSize = 0;
        try {
            maxBufferSize = Integer.parseInt(maxBufferSizeStr);
        }
        catch (NumberFormatException e)
        {
            throw new JobException("LogFile", "Could not parse \"max-buffer-size\" in arguments.", 0, Result.IncompleteJobInfo);
        }

        String maxMessagesStr = getArguments().get("max-messages");
        if( null == maxMessagesStr )
            throw new JobException("LogFile", "Argument \"max-messages\" missing in arguments.", 0, Result.IncompleteJobInfo);

        int maxMessages = 0;
        try {
            maxMessages = Integer.parseInt(maxMessagesStr);
        }
        catch (NumberFormatException e)
        {
            throw new JobException("LogFile", "Could not parse \"max-messages\" in arguments.", 0, Result.IncompleteJobInfo);
        }

        String ignoredFacilitiesStr = getArguments().get("ignored-facilities");
        List<String> ignoredFacilities = new ArrayList<String>();
        // Either ';' or ',' separates names, so " kernel ;, net" yields ["kernel", "net"]: runs of
        // separators give no empty entries, and each name is trimmed.
        if( !StringUtils.isBlank(ignoredFacilitiesStr) )
            for( String facility: StringUtils.split(ignoredFacilitiesStr, ";,") )
            {
                if( !StringUtils.isBlank(facility) )
                    ignoredFacilities.add(StringUtils.trim(facility));
            }

        String ignoredLevelsStr = getArguments().get("ignored-levels");
        List<Integer> ignoredLevels = new ArrayList<Integer>();
        // Levels are matched case-sensitively by enum constant name, so "Warning,Error" becomes
        // [30, 40]. An unknown name such as "warn" is swallowed by the catch and is not filtered.
        if( !StringUtils.isBlank(ignoredLevelsStr) )
            for( String level: StringUtils.split(ignoredLevelsStr, ";,") )
            {
                try {
                    e_LogLevel logLevel = Enum.valueOf(e_LogLevel.class, StringUtils.trim(level));
                    ignoredLevels.add(logLevel.toInteger());
                }
                catch (Throwable ex)
                {
                }
            }

        int logSent = 0;
        // Counts down from maxMessages in chunks of at most 20, so 45 messages go out as 20, 20
        // and 5. Zero or a negative value sends no command, and a false return from sendCommand
        // stops the remaining batches.
        for( int left = maxMessages; left > 0; left -= logSent )
        {
            // send the log entries in batches of 20
            logSent = Math.min(left, 20);
            LogFileCommand command = new LogFileCommand(this.logCommand, maxBufferSize, logSent, ignoredLevels, ignoredFacilities);
            if( !this.connection.sendCommand(command) )
            {
                break;
            }
        }

        // Reached whether every batch went out or sending stopped early, so the job reports full
        // progress and success either way.
        setProgress(Integer.MAX_VALUE);
        setState(ExecutionState.Completed);
        return true;
    }

    /**
     * Maps level names to the numeric codes stored in the ignored-levels list. All is -1, and the
     * others step by 10.
     */
    enum e_LogLevel
    {
        All(-1),
        Noise(0),
        Debug(10),
        Notification(20),
        Warning(30),
        Error(40),
        FatalError(50);

        private int val;
        e_LogLevel(int value){ val = value; }
        public Integer toInteger(){ return  val; }
        /**
         * Reverse lookup from a numeric code that returns null when no constant matches, as with
         * find(15).
         */
        public static e_LogLevel find(int value){
            for(e_LogLevel l: values())
                if(l.val == value)
                    return l;
            return null;
        }
    }
}
