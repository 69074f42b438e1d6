package com.lanraria.siteremote.jobs;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.XMPPException;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * 
 * Base class of a job to be executed.
 *
 */
public abstract class Job
{
	private static Logger Log = Logger.getLogger("SiteRemote Client:Job");
	
	protected ICommandConnection connection;
	
	private String name;
	private String jobIdx;
	private ExecutionState state;
	private String errorMessage;
	private int errorCode;
	private int progress;
	private Result result;

	private Map<String, String> arguments;
	
	protected Job(String name)
	{
		this.name = name;
		this.result = Result.Ok;
		this.state = ExecutionState.NotRunning;
	}
	
	/**
	 * The name of the job.
	 */
	public String getName() { return this.name; }
	
	/**
	 * A description of the error, if one occured.
	 */
	public String getErrorMessage() { return this.errorMessage; }
	public void setErrorMessage(String value) { this.errorMessage = value; } 
	
	/**
	 * The error code, if one occured.
	 */
	public int getErrorCode() { return this.errorCode; }
	public void setErrorCode(int value) { this.errorCode = value; }
	
	/**
	 * The current progress of the job.
	 */
	public void setProgress(int value) { this.progress = value; }
	public int getProgress() { return this.progress; }
	
	/**
	 * The result of the job execution.
	 */
	public Result getResult() { return this.result; }
	public void setResult(Result value) { this.result = value; }
	
	/**
	 * The execution state of the job.
	 */
	public ExecutionState getState() { return this.state; }
	public void setState(ExecutionState value) { this.state = value; }
	
	/**
	 * Arguments associated with this job. Can be null.
	 */
	public Map<String, String> getArguments() { return this.arguments; }
	
	/**
	 * Helper to retrieve a specific argument by name.
	 * @param name
	 * @param defaultValue
	 * @return the value of the argument, or defaultValue if not set. 
	 */
	public String getArgumentByName(String name, String defaultValue)
	{
		return (getArguments() != null && getArguments().containsKey(name)) ? getArguments().get(name) : defaultValue;
	}

	public void setArguments(Map<String, String> args) { this.arguments = args; }

	
	/**
	 * The id of this job.
	 */
	public String getJobIdx() { return this.jobIdx; }
	
	public Boolean hasJobIdx() { return this.jobIdx != null && !this.jobIdx.isEmpty(); }
	
	public void setJobIdx(String value) { this.jobIdx = value; }

	
	/**
	 * Sets the command connection / dispatcher for this job.
	 * This can be used by the Job to send Commands to the
	 * server.
	 * 
	 * @param value
	 */
	public void setConnection(ICommandConnection value) { this.connection = value; }
	public ICommandConnection getConnection() {return this.connection; }

	/**
	 * Checks for the existence of "Arguments", throws if missing.
	 * 
	 * @throws JobException
	 */
	protected void CheckForParameters() throws JobException
	{
		if (this.arguments == null)
			throw new JobException(this.name, "Incomplete job information, Arguments missing.", 0, Result.IncompleteJobInfo);
	}

	public boolean IsMaintenanceScreenRequired()
	{
		return (arguments != null && arguments.containsKey("MaintenanceScreenRequired") && arguments.get("MaintenanceScreenRequired").equals("true")) ? true : false;
	}
	
	public Boolean Run(ISuspendNextJob suspendNextJob)
	{
		try
		{
            Log.debug("Starting job '" + this.getName() + "'");

		    CheckForParameters();

		    this.state = ExecutionState.Running;
		    
		    return RunMethod(suspendNextJob);
		}
		catch (JobException ex)
		{
			Log.debug("JobException executing command for job '" + this.name + "': " + ex.getMessage(), ex);
			this.state = ExecutionState.Completed;
			this.result = ex.getResult(); 
			this.errorCode = ex.getErrorCode();
			this.errorMessage = ex.getMessage();
		}
		catch (Exception ex)
		{
			Log.debug("Exception executing job '" + this.getName() + "': " + ex.getMessage(), ex);
			this.state = ExecutionState.Completed;
			this.errorMessage = ex.getMessage();
			
			if ((ex instanceof XMPPException) || (ex instanceof CommandException))
				this.result = Result.CommandFailed;
			else
				this.result = Result.JobException;
		}
		
		return true;
	}

    /**
     * Parses a datetime string presumed to be in this format: 2008-12-24 10:23:52
     * 
     * @param dateTime The datetime string to parse.
     *
     * @return DateTime of the given string.
     */
    protected static DateTime DateTimeFromString(String dateTime)
    {
    	DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    	return fmt.parseDateTime(dateTime);
    }

	/**
	 * Do the job.
	 * 
	 * @throws JobException - Thrown, if the job fails.
	 */
	protected abstract Boolean RunMethod(ISuspendNextJob suspendNextJob) throws JobException, CommandException;
}
