/*
 * Carries out a power command chosen by the "cmdtype" argument: "1" reboots with "reboot now", "2"
 * shuts down with "reboot -p", and "3" or any other value is rejected as an invalid action. Both
 * commands run through startShell, which waits up to 15 seconds for the shell to start. A failed
 * start becomes a JobException, while a successful start suspends the next job for two minutes
 * before this job completes.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;

import com.lanraria.core.ShellExecutor;
import com.lanraria.siteremote.ArgumentNullException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.Duration;

public class OperationSystemJob extends Job {

    /**
     * Passed to the base Job and returned by getName() in every error message.
     */
    public static final String Name = "Windows";

    private Context context;

    private static Logger Log = Logger.getLogger("SiteRemote Client:Job");

    public OperationSystemJob(Context context) {
        super(Name);

        if( null == context )
            throw new ArgumentNullException("context");

        this.context = context;
    }

    @Override
    protected Boolean RunMethod(ISuspendNextJob suspender) throws JobException, CommandException {

        // A null, empty or whitespace-only value fails with IncompleteJobInfo, not InvalidAction.
        String cmdTypeStr = getArguments().get("cmdtype");
        if( StringUtils.isBlank(cmdTypeStr) )
            throw new JobException(getName(), "Argument \"cmdtype\" missing.", Result.IncompleteJobInfo);

        ShellExecutor.AsyncCommand asyncResult;

        // Only reboot and shutdown are supported.
        if( cmdTypeStr.equalsIgnoreCase("3") )
        {
            // force logoff
            throw new JobException(getName(), "Unsupported action 'Logoff'.", Result.InvalidAction);
        }
        else if( cmdTypeStr.equalsIgnoreCase("1") )
        {
            // reboot
            asyncResult = startShell("reboot now");

            // An exception held by the command is reported as Result.JobException. Otherwise the
            // pending exception, which may be null, is appended to the message and reported as
            // StartProcessFailed.
            if(asyncResult.isFailed()) {

                Exception e = asyncResult.getException();
                if( null != e )
                    throw new JobException(getName(), "Cannot reboot the system. Device has to be rooted. Exception: " + e.getMessage(), Result.JobException, e);
                else {
                    Exception t = asyncResult.getPendingException();
                    String msg = "Cannot reboot the system.";
                    if (null != t)
                        msg += " Exception: " + t.getMessage();
                    throw new JobException(getName(), msg, Result.StartProcessFailed, t);
                }
            }

            // The shell started, so give the reboot time to take effect before running further jobs.
            suspender.suspend(Duration.standardMinutes(2));
        }
        else if( cmdTypeStr.equalsIgnoreCase("2") )
        {
            // shutdown via 'reboot -p'

            asyncResult = startShell("reboot -p");
            // Same two-level failure reporting as the reboot branch.
            if(asyncResult.isFailed()) {

                Exception e = asyncResult.getException();

                if( null != e )
                    throw new JobException(getName(), "Cannot shutdown the system. Device has to be rooted. Exception: " + e.getMessage(), Result.JobException, e);
                else {
                    Exception t = asyncResult.getPendingException();
                    String msg = "Cannot shutdown the system.";
                    if( null != t )
                        msg += " Exception: " + t.getMessage();
                    throw new JobException(getName(), msg, Result.StartProcessFailed, t);
                }
            }

            suspender.suspend(Duration.standardMinutes(2));
        }
        else
        {
            // Matching is case-insensitive but otherwise exact, so " 1" with a leading space ends
            // up here.
            throw new JobException(getName(),"Unsupported action'" + cmdTypeStr + "'.", Result.InvalidAction);
        }

        setState(ExecutionState.Completed);
        return true;
    }

    /**
     * Blocks until the command has started or the timeout passes. The returned command may still
     * report isFailed(), which the callers check.
     */
    private ShellExecutor.AsyncCommand startShell(String commandLine) throws JobException {

        // Bounds both the executor's own timeout and the wait below.
        final int TIMEOUT_MS = 15000;

        ShellExecutor executor = new ShellExecutor(context);
        ShellExecutor.AsyncCommand asyncResult = executor.execute(true, Duration.millis(TIMEOUT_MS), commandLine);

        try {
            // waitFor returns false when 15000 ms pass first, which is reported as
            // StartProcessFailed.
            if( !asyncResult.waitFor(TIMEOUT_MS) )
                throw new JobException(getName(), "Starting of SHELL timed out.", Result.StartProcessFailed);

            Log.debug("OperationSystemJob: started shell. " + (asyncResult.isFailed() ? "Failed." : "Success"));
            return asyncResult;
        }
        catch (InterruptedException e)
        {
            Log.error("Reboot/shutdown interrupted");
            throw new JobException(getName(), "Job interrupted", Result.JobException);
        }
    }
}
