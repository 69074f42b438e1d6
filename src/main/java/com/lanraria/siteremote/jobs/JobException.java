/*
 * A checked exception that carries the job name, an error code and a Result besides its message;
 * Job.Run copies the result, code and message into the job when RunMethod throws it. Each shorter
 * constructor delegates to the five-argument one, using 0 for the code and null for the inner
 * exception where these are not given.
 */
package com.lanraria.siteremote.jobs;

public class JobException extends Exception
{
	private static final long serialVersionUID = 8815729605226241550L;

	private String jobName;
	private Result result;
	private int errorCode;
	private Throwable innerException;
	
	public JobException(String jobName, String message, int code, Result jobResult, Throwable e)
	{
		super(message);
		this.jobName = jobName;
		this.errorCode = code;
		this.result = jobResult;
		// The inner exception is kept in its own field and not passed to super, so getCause()
		// stays null and it is reached only through getInnerException.
		this.innerException = e;
	}
	
	public JobException(String jobName, String message, int code, Result jobResult)
	{
		this(jobName, message, code, jobResult, null);
	}
	
	public JobException(String jobName, String message, Result jobResult)
	{
		this(jobName, message, 0, jobResult, null);
	}
	
	public JobException(String jobName, String message, Result jobResult, Throwable innerException)
	{
		this(jobName, message, 0, jobResult, innerException);
	}
	
	public String getJobName()
	{
		return jobName;
	}
	public void setJobName(String jobName)
	{
		this.jobName = jobName;
	}
	public Result getResult()
	{
		return result;
	}
	public void setResult(Result result)
	{
		this.result = result;
	}
	public int getErrorCode()
	{
		return errorCode;
	}
	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
	public Throwable getInnerException()
	{
		return innerException;
	}
}
