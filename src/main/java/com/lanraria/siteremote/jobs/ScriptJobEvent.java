package com.lanraria.siteremote.jobs;

import java.util.EventObject;

/**
 * Asks the pages to run a script sent by the server, or to abort it.
 */
public class ScriptJobEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String script;
	private final boolean abort;

	/**
	 * @param id the guid of the script
	 * @param script the script to run; null when aborting
	 * @param abort true to abort the script with the id
	 */
	public ScriptJobEvent(Object source, String id, String script, boolean abort)
	{
		super(source);
		this.id = id;
		this.script = script;
		this.abort = abort;
	}

	public String getId()
	{
		return id;
	}

	public String getScript()
	{
		return script;
	}

	public boolean getAbort()
	{
		return abort;
	}
}
