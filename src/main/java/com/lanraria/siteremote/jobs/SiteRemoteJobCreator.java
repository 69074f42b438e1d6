package com.lanraria.siteremote.jobs;

import android.content.Context;

import com.lanraria.config.SettingsManager;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.RemoteLogHandler;
import com.lanraria.siteremote.webdav.WebDavHelper;

import java.util.Arrays;

/**
 * Creates the jobs of the SiteRemote client itself by the names the server uses.
 */
public class SiteRemoteJobCreator implements IJobCreator
{
	private static final String[] supportedJobs = { ApplicationJob.Name, "ChangeConfig", "FileDownload", FileActionJob.Name,
			"LogFile", OperationSystemJob.Name, WebDavDownloadJob.Name, "JobResult", ScriptJob.Name };

	private final Context context;
	private final Environment environment;
	private final SettingsManager configurations;
	private final RemoteLogHandler remoteLogHandler;
	private final IJobManager jobManager;
	private final WebDavHelper webDavHelper;

	public SiteRemoteJobCreator(Context context, Environment environment, SettingsManager configurations,
			RemoteLogHandler remoteLogHandler, IJobManager jobManager, WebDavHelper webDavHelper)
	{
		this.context = context;
		this.environment = environment;
		this.configurations = configurations;
		this.remoteLogHandler = remoteLogHandler;
		this.jobManager = jobManager;
		this.webDavHelper = webDavHelper;
	}

	@Override
	public String[] getSupportedJobs()
	{
		return supportedJobs.clone();
	}

	@Override
	public Job create(String jobName)
	{
		if (ApplicationJob.Name.equals(jobName))
			return new ApplicationJob(ApplicationJob.Name);
		if ("ChangeConfig".equals(jobName))
			return new ChangeConfigJob(context, environment, configurations);
		if ("FileDownload".equals(jobName))
			return new FileDownloadJob(context, environment);
		if (FileActionJob.Name.equals(jobName))
			return new FileActionJob(context, environment);
		if ("LogFile".equals(jobName))
			return new LogFileJob(remoteLogHandler);
		if (OperationSystemJob.Name.equals(jobName))
			return new OperationSystemJob(context);
		if (WebDavDownloadJob.Name.equals(jobName))
			return new WebDavDownloadJob(context, environment, webDavHelper);
		if ("JobResult".equals(jobName))
			return new JobResultJob(jobManager);
		if (ScriptJob.Name.equals(jobName))
			return new ScriptJob();
		return null;
	}

	@Override
	public Boolean isSupported(String jobName)
	{
		return Arrays.asList(supportedJobs).contains(jobName);
	}
}
