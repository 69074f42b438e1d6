package com.lanraria.siteremote.jobs;

import com.lanraria.events.EventBuses;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.ManualResetEvent;

import java.util.UUID;

/**
 * Runs a script of the server ("script") in the kiosk's pages: posts a ScriptJobEvent, which the
 * pages receive through siteRemote.scriptJob, and waits for the page's ScriptJobResult. A result
 * other than 0 fails the job with the page's error text; a script that does not finish within
 * "TimeoutInSec" (default 600) is aborted.
 */
public class ScriptJob extends Job
{
	public static final String Name = "Script";

	private final String scriptGuid = UUID.randomUUID().toString();
	private final ManualResetEvent finished = new ManualResetEvent(false);
	private ScriptJobResult scriptResult;

	public ScriptJob()
	{
		super(Name);
	}

	@Subscribe
	public void handleScriptJobResult(ScriptJobResult result)
	{
		if (scriptGuid.equals(result.getScriptGuid())) {
			scriptResult = result;
			finished.set();
		}
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob suspendNextJob) throws JobException
	{
		String script = getArgumentByName("script", null);
		if (script == null)
			throw new JobException(getName(), "Argument \"script\" missing.", Result.IncompleteJobInfo);
		long timeoutMs = Long.parseLong(getArgumentByName("TimeoutInSec", "600")) * 1000;

		EventBuses.register(this);
		try {
			EventBuses.post(new ScriptJobEvent(this, scriptGuid, script, false));
			if (!finished.waitOneMillis(timeoutMs)) {
				EventBuses.post(new ScriptJobEvent(this, scriptGuid, null, true));
				throw new JobException(getName(), "The script did not finish in time.", Result.Timeout);
			}
		} catch (InterruptedException e) {
			throw new JobException(getName(), "Interrupted while the script ran.", Result.Timeout);
		} finally {
			EventBuses.unregister(this);
		}
		if (scriptResult.getResult() != 0)
			throw new JobException(getName(), scriptResult.getErrorText(), scriptResult.getResult(), Result.JobException);
		setState(ExecutionState.Completed);
		return true;
	}
}
