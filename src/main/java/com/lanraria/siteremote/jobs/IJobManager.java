package com.lanraria.siteremote.jobs;

/**
 * Keeps the jobs that are running or whose result has not been acknowledged by the server.
 */
public interface IJobManager
{
	/**
	 * @param jobName the name of the jobs, or null for all jobs
	 */
	Job[] GetJobs(String jobName);

	boolean HasJob();

	Boolean TryAddJob(Job job);

	/**
	 * @return the job with the index, or null
	 */
	Job TryGetJob(String jobIdx);

	Boolean TryRemoveJob(Job job);

	Boolean TryRemoveJob(String jobIdx);
}
