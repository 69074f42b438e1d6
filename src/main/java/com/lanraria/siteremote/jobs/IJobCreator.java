package com.lanraria.siteremote.jobs;

/**
 * Creates jobs by the names the server uses.
 */
public interface IJobCreator
{
	/**
	 * The names of all jobs this creator knows.
	 */
	String[] getSupportedJobs();

	/**
	 * @return a new job, or null if the name is not known
	 */
	Job create(String jobName);

	Boolean isSupported(String jobName);
}
