package com.lanraria.siteremote.filesync;

import com.lanraria.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

/** Represents the event when a Sync task has completed.
 * The task is identified by its name given when creating the torrent.
 */
public class SyncTaskCompletedEvent extends JavaScriptEventObject
{
	
	private static final long serialVersionUID = -2165249588508842772L;
	/**
	 * Exposes a completed SyncTask under its name.
	 */
	SyncTask task;
	String syncName;
	
	/** Creates a SyncTaskCompletedEvent for the JavaScript API.
	 * 
	 * @param syncName The name of the task
	 * @param task The SyncTask object
	 */
	public SyncTaskCompletedEvent(String syncName, SyncTask task)
	{
		super(task);
		this.task = task;
		this.syncName = syncName;
	}
	
	/** Gets the associated name of the SyncTask.
	 * 
	 * @return the task name 
	 */
	public String getSyncName()
	{
		return syncName;
	}
	
	/** Gets the associated SyncTask instance
	 * 
	 * @return the associated SyncTask instance
	 */
	public SyncTask getSyncTask()
	{
		return task;
	}
	
	/* (non-Javadoc)
	 * @see com.lanraria.events.JavaScriptEventObject#getName()
	 */
	@Override
	public String getName()
	{
		return "SyncTaskCompleted";
	}

	/* (non-Javadoc)
	 * @see com.lanraria.events.JavaScriptEventObject#getParams()
	 */
	@Override
	public List<Object> getParams()
	{
		// The list order is name, DestinationDir, then MinSyncTimeUtc as epoch milliseconds.
		// Changing the order changes what each event parameter holds.
		List<Object> params = new ArrayList<Object>(3);
		params.add(syncName);
		params.add(task.DestinationDir);
		params.add(task.MinSyncTimeUtc.getMillis());
		
		return params;
	}
}
