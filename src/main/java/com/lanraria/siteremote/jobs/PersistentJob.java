package com.lanraria.siteremote.jobs;

import java.util.ArrayList;
import java.util.List;

/**
 * A job that survives a restart: the job manager stores it with its state, progress and
 * arguments, and creates it again at the next start.
 */
public abstract class PersistentJob extends Job
{
	private List<IPersistentJobStateChangedListener> stateChangedListeners = new ArrayList<IPersistentJobStateChangedListener>();

	protected PersistentJob(String name)
	{
		super(name);
	}

	public void addStateChangedListener(IPersistentJobStateChangedListener listener)
	{
		synchronized (stateChangedListeners) {
			stateChangedListeners.add(listener);
		}
	}

	public void removeStateChangedListener(IPersistentJobStateChangedListener listener)
	{
		synchronized (stateChangedListeners) {
			stateChangedListeners.remove(listener);
		}
	}

	/**
	 * Called after the job was created again from the job file, with the state and progress
	 * stored there.
	 */
	public void afterLoad(ExecutionState state, int progress)
	{
		super.setState(state);
		setProgress(progress);
	}

	/**
	 * @return true once the job has been run since it was created; false for a job loaded from
	 *         the job file and not yet run
	 */
	public abstract boolean isStartedAfterLoad();

	/**
	 * Called when the job manager closes; a job that still runs should stop and save its
	 * progress.
	 */
	public void close()
	{
	}

	/**
	 * A state change is saved.
	 */
	@Override
	public void setState(ExecutionState value)
	{
		super.setState(value);
		SignalSaveState();
	}

	/**
	 * Asks the listeners to save the job.
	 */
	protected void SignalSaveState()
	{
		List<IPersistentJobStateChangedListener> listeners;
		synchronized (stateChangedListeners) {
			listeners = new ArrayList<IPersistentJobStateChangedListener>(stateChangedListeners);
		}
		for (IPersistentJobStateChangedListener listener : listeners)
			listener.stateChanged();
	}
}
