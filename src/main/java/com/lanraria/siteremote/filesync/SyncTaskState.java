package com.lanraria.siteremote.filesync;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * The state of a sync task that the client reports to the server.
 */
public class SyncTaskState implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String TorrentInfoHash64;

	/**
	 * When the task was taken up (UTC).
	 */
	public DateTime CreationTimeUtc;

	public SyncStage Stage;

	public DateTime LastStepChangeTimeUtc;

	public SyncErrors LastError = SyncErrors.None;

	public String LastErrorText;

	public SyncTaskState(String torrentInfoHash64, DateTime creationTimeUtc, SyncStage stage, DateTime lastStepChangeTimeUtc)
	{
		this.TorrentInfoHash64 = torrentInfoHash64;
		this.CreationTimeUtc = creationTimeUtc;
		this.Stage = stage;
		this.LastStepChangeTimeUtc = lastStepChangeTimeUtc;
	}

	public boolean IsSynchronized()
	{
		return Stage == SyncStage.Synchronized;
	}

	public boolean HasError()
	{
		return LastError != SyncErrors.None;
	}
}
