/*
 * Answers a server request for job results by sending a JobResultCommand for each matching stored
 * job. A job-idx argument selects one job and a job-name argument selects all jobs of that name;
 * both may be given. With neither, every stored job except this one is sent, and the job then
 * marks itself Completed.
 */
package com.lanraria.siteremote.jobs;

public class JobResultJob extends Job {
	private IJobManager jobManager;

	public JobResultJob(IJobManager jobManager){
		super("JobResult");
		if (jobManager == null){
			throw new IllegalArgumentException("jobManager may not be null for JobResultJob.");
		}
		this.jobManager = jobManager;
	}
	
	@Override
	protected Boolean RunMethod(ISuspendNextJob next) throws JobException, CommandException {
		String jobIdx = getArguments().get("job-idx");
		if(jobIdx != null){
			Job job = this.jobManager.TryGetJob(jobIdx);
			if (job == null){
				// An unknown index fails the job before any name-based results are sent.
				throw new JobException("JobResult", "Unknown job-idx!", 0, Result.JobException);
			}
			JobResultCommand jobResultCommand = new JobResultCommand(job);
			super.connection.sendCommand(jobResultCommand);
		}
		String jobName = getArguments().get("job-name");
		if(jobName != null){
			Job[] jobs = this.jobManager.GetJobs(jobName);
			for (Job j : jobs){
				JobResultCommand command = new JobResultCommand(j);
				super.connection.sendCommand(command);
			}
		}
		if((jobIdx == null) && (jobName == null)){
			Job[] jobs = this.jobManager.GetJobs((String)null);
			for (Job j : jobs){
				if (j == this)continue;
				JobResultCommand command = new JobResultCommand(j);
				super.connection.sendCommand(command);
			}
		}
		// Maximum progress together with Completed marks the job as done.
		this.setProgress(Integer.MAX_VALUE);
		this.setState(ExecutionState.Completed);
		return true;
	}
}
