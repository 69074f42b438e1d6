/*
 * Handles a job whose arguments name an application and a command type; only "LanraRia" is
 * accepted as the application, and cmdtype "1" to "4" select one of three bus command names.
 * Missing or unknown arguments end the job at once with IncompleteJobInfo and an error message.
 * For a known command, RunMethod registers a listener, posts the command on EventBuses and blocks
 * for up to three seconds, while the listener's handler marks the job Completed and releases that
 * wait. If no acknowledgement arrived, the job is still Running afterwards and is completed with
 * NoLanraRia. Every return from RunMethod gives true.
 */
package com.lanraria.siteremote.jobs;

import android.os.Bundle;

import com.lanraria.events.LanraRiaCommandEvent;
import com.lanraria.events.LanraRiaCommandExecutedEvent;
import com.lanraria.events.EventBuses;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.ManualResetEvent;

import java.util.Map;

import org.joda.time.Duration;

/**
 * Forwards a restart, quit or logout command to LanraRia over the event bus and waits briefly for
 * an acknowledgement.
 */
public class ApplicationJob extends Job {

	public static final String Name = "Application";
	
	protected ApplicationJob(String name) {
		super(name);
	}

	@Override
	protected Boolean RunMethod(final ISuspendNextJob suspender) throws JobException,
			CommandException {
		Map<String,String> args = this.getArguments();
		if (!args.containsKey("appname"))
		{
            setResult(Result.IncompleteJobInfo);
            setErrorMessage("Argument 'appname' missing.");
            setState(ExecutionState.Completed);
            return true;
		}
		
		if (!args.containsKey("cmdtype"))
		{
			setResult(Result.IncompleteJobInfo);
            setErrorMessage("Argument 'cmdtype' missing.");
            setState(ExecutionState.Completed);
            return true;
		}
		
		String appname = args.get("appname");
		String cmdtype = args.get("cmdtype");
		
		if (appname.equals("LanraRia"))
		{
			LanraRiaCommandEvent cmdEvent = createLanraRiaCommandEvent(cmdtype);			
            // This call comes before cmdEvent is checked, so an unknown cmdtype also triggers the
            // two-minute suspension.
            suspender.suspend(Duration.standardMinutes(2));
			if (cmdEvent != null)
			{
				ManualResetEvent waitEvent = new ManualResetEvent(false);
				LanraRiaCommandExecutedListener listener = new LanraRiaCommandExecutedListener(waitEvent);
				EventBuses.register(listener);
				
				// The listener takes the same lock, so the Running state and its check below
				// cannot interleave with its Completed update. Running is set before posting: the
				// bus may deliver the acknowledgement before post returns.
				synchronized (waitEvent) {
					setState(ExecutionState.Running);
				}
				
				EventBuses.post(cmdEvent);
				
				try {
					// Neither a timeout nor an interrupt is reported here. Unless the listener
					// ran, both leave the state as Running, which the check below turns into
					// NoLanraRia.
					waitEvent.waitOneMillis(3000);
				} catch (InterruptedException e) {
				}
				// The listener is unregistered on both paths, whether the command was acknowledged
				// or the wait timed out.
				EventBuses.unregister(listener);
				
				synchronized (waitEvent) {
					if (getState() == ExecutionState.Running)
					{
						setResult(Result.NoLanraRia);
						setState(ExecutionState.Completed);
					}
				}
			}
			else
			{
				setResult(Result.IncompleteJobInfo);
                setErrorMessage("Value '"+cmdtype+"' for argument 'cmdtype' is unknown.");
                setState(ExecutionState.Completed);
			}
		}
		else
		{
			setResult(Result.IncompleteJobInfo);
            setErrorMessage("Application '"+appname+"' for argument 'appname' is unknown.");
            setState(ExecutionState.Completed);
		}
		return true;
	}
	
	
	/**
	 * Maps cmdtype to a bus command name: "1" gives restart, "2" gives quit, and both "3" and "4"
	 * give the browser logout. Any other value gives null. Each event carries this job as its
	 * source and an empty Bundle.
	 */
	private LanraRiaCommandEvent createLanraRiaCommandEvent(String cmdtype)
	{
		Bundle args = new Bundle();
		if (cmdtype.equals("1"))
		{			
			return new LanraRiaCommandEvent(this, "lanraRia.restart", args);
		}
		else if (cmdtype.equals("2"))
		{
			return new LanraRiaCommandEvent(this, "lanraRia.quit", args);
		}
		else if (cmdtype.equals("3"))
		{			
			return new LanraRiaCommandEvent(this, "lanraRia.apps.browser.logout", args);
		}
		else if (cmdtype.equals("4"))
		{			
			return new LanraRiaCommandEvent(this, "lanraRia.apps.browser.logout", args);
		}
		return null;
	}
	
	
	/**
	 * The class is inner, not static, so its handler can set the state of the enclosing job. It
	 * shares the wait event with RunMethod and also uses that event as the lock.
	 */
	public class LanraRiaCommandExecutedListener {
		ManualResetEvent resetEvent;
		public LanraRiaCommandExecutedListener(ManualResetEvent resetEvent) {
			this.resetEvent = resetEvent;
		}
		
		/**
		 * Runs for any LanraRiaCommandExecutedEvent while the listener is registered; the event's
		 * content is not inspected.
		 */
		@Subscribe
        public void handleLanraRiaCommandExecutedEvent(LanraRiaCommandExecutedEvent event)
		{
			synchronized (resetEvent) {
				ApplicationJob.this.setState(ExecutionState.Completed);
				
				resetEvent.set();
			}
		}
	}

}
