package com.lanraria.siteremote.filesync;

/**
 * Told when the download state of a task changes.
 */
public interface StateChangedListener
{
	void stateChanged(StateChangedEvent event);
}
