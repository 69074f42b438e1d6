package com.lanraria.siteremote.jobs;

import android.content.Context;

import com.lanraria.siteremote.ServerLoginManager;

import java.util.Arrays;
import java.util.Map;

import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for the next job ("getNextJob"). The parameter is the list of supported job
 * names, or null after the first request of a session. The result is null when the server has
 * no job, else {"Name", "JobIdx", "Arguments": {name: value}}.
 */
public class NextJobCommand extends Command
{
	public static class JobDescription
	{
		public String Name;
		public Map<String, String> Arguments;
		public String JobIdx;

		public JobDescription()
		{
		}
	}

	private final String[] supportedJobs;
	private final ServerLoginManager serverLoginManager;
	private JobDescription jobDescription;

	public NextJobCommand(Context context, String[] supportedJobs, ServerLoginManager serverLoginManager)
	{
		super("getNextJob", 1);
		this.supportedJobs = supportedJobs;
		this.serverLoginManager = serverLoginManager;
	}

	@Override
	public JSONArray getData()
	{
		JSONArray data = new JSONArray();
		data.put(supportedJobs == null ? JSONObject.NULL : new JSONArray(Arrays.asList(supportedJobs)));
		return data;
	}

	/**
	 * A job from the server means it is active: the presence is checked again soon.
	 */
	@Override
	public void complete(Object data, Object error) throws CommandException
	{
		super.complete(data, error);
		if (data instanceof JSONObject) {
			jobDescription = defaultGson.fromJson(data.toString(), JobDescription.class);
			if (serverLoginManager != null)
				serverLoginManager.checkLoginIn(Duration.standardSeconds(30));
		}
	}

	/**
	 * @return the job the server sent, or null if it had none
	 */
	public JobDescription getJobDescription()
	{
		return jobDescription;
	}
}
