package com.lanraria.siteremote.jobs;

/**
 * Posted by a page when a script of a ScriptJobEvent has finished.
 */
public class ScriptJobResult
{
	private final String scriptGuid;
	private final int result;
	private final String errorText;

	public ScriptJobResult(String scriptGuid, int result, String errorText)
	{
		this.scriptGuid = scriptGuid;
		this.result = result;
		this.errorText = errorText;
	}

	public String getScriptGuid()
	{
		return scriptGuid;
	}

	public int getResult()
	{
		return result;
	}

	public String getErrorText()
	{
		return errorText;
	}
}
