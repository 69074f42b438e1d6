package com.lanraria.siteremote.filesync;

/**
 * An action for the task loop; it may throw.
 */
public interface RunAction
{
	void run() throws Exception;
}
