/*
 * A composite IJobCreator that passes each call on to its registered creators in the order they
 * were added. getSupportedJobs joins every creator's names and keeps duplicates. create and
 * isSupported stop at the first creator that reports support for the name.
 */
package com.lanraria.siteremote.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JobCreators implements IJobCreator
{
	private List<IJobCreator> jobCreators = new ArrayList<IJobCreator>();
	
	public JobCreators()
	{
		
	}
	
	public void add(IJobCreator jobCreator)
	{
		jobCreators.add(jobCreator);
	}

	public Boolean remove(IJobCreator jobCreator)
	{
		// Removes the first entry equal to jobCreator and reports whether one was found.
		return jobCreators.remove(jobCreator);
	}
	
	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.jobs.IJobCreator#getSupportedJobs()
	 */
	public String[] getSupportedJobs()
	{
		List<String> jobNames = new ArrayList<String>();
		for (IJobCreator jobCreator : jobCreators)
			jobNames.addAll(Arrays.asList(jobCreator.getSupportedJobs()));

		String[] result = new String[jobNames.size()];
		jobNames.toArray(result);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.jobs.IJobCreator#create(java.lang.String)
	 */
	public Job create(String jobName)
	{
		// Stays null when no registered creator supports jobName.
		Job job = null;
		
		for (IJobCreator jobCreator : jobCreators)
		{
			if (jobCreator.isSupported(jobName))
			{
				job = jobCreator.create(jobName);
				// Stopping at the first match means the creator added earlier wins when two
				// support the same name.
				break;
			}
		}
		
		return job;
	}

	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.jobs.IJobCreator#isSupported(java.lang.String)
	 */
	public Boolean isSupported(String jobName)
	{
		for (IJobCreator jobCreator : jobCreators)
		{
			if (jobCreator.isSupported(jobName))
				return true;
		}
		return false;
	}
}
