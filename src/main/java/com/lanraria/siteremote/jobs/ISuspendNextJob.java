package com.lanraria.siteremote.jobs;

import org.joda.time.Duration;

/**
 * Lets a running job stop the fetching of further jobs for a while, e.g. before a restart.
 */
public interface ISuspendNextJob
{
	void suspend(Duration suspendInterval);
}
