package com.lanraria.siteremote.jobs;

/**
 * The execution state of a job. The constant names are stored in the job file and sent to the
 * server.
 */
public enum ExecutionState
{
	NotRunning,
	Running,
	Paused,
	Completed,
	Aborted
}
