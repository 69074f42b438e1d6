package com.lanraria.siteremote.jobs;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Stands for a job that may run only while the user is idle, stored under the server's index
 * until the screensaver runs. The job loop then creates the real job by the stored name; a job
 * that waits longer than its timeout is aborted.
 */
public class SuspendedJob extends Job
{
	/**
	 * The argument that asks for the user to be idle ("true").
	 */
	public static final String UserIdleRequired = "UserIdleRequired";
	/**
	 * The argument with the seconds a job may wait for idle; a day without it.
	 */
	public static final String UserIdleTimeoutInSec = "UserIdleTimeoutInSec";

	private final String nameOfJobToSuspend;
	private final DateTime created = DateTime.now();

	public SuspendedJob(String nameOfJobToSuspend)
	{
		super("SuspendedJob");
		this.nameOfJobToSuspend = nameOfJobToSuspend;
	}

	public String getNameOfJobToSuspend()
	{
		return nameOfJobToSuspend;
	}

	public boolean isTimedOut()
	{
		long seconds = Long.parseLong(getArgumentByName(UserIdleTimeoutInSec, "86400"));
		return created.plus(Duration.standardSeconds(seconds)).isBeforeNow();
	}

	public static boolean IsUserIdleRequired(Map<String, String> args)
	{
		return args != null && "true".equals(args.get(UserIdleRequired));
	}

	/**
	 * Only pauses: the job stays stored until the user is idle.
	 */
	@Override
	protected Boolean RunMethod(ISuspendNextJob suspendNextJob)
	{
		setState(ExecutionState.Paused);
		return true;
	}
}
