package com.lanraria.siteremote.jobs;

/**
 * Told when a persistent job has a state worth saving.
 */
public interface IPersistentJobStateChangedListener
{
	void stateChanged();
}
