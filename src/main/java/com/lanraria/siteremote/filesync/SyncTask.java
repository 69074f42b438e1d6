package com.lanraria.siteremote.filesync;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A folder the server asks to synchronize: the torrent task that downloads it and the folder the
 * finished download is copied to, not before MinSyncTimeUtc.
 */
public class SyncTask implements Serializable
{
	private static final long serialVersionUID = 1L;

	public TorrentTask TorrentTask;

	public String TorrentInfoHash64;

	public String DestinationDir;

	public DateTime MinSyncTimeUtc;

	public SyncState getState()
	{
		return TorrentTask.IsRunning ? SyncState.Running : SyncState.Stopped;
	}
}
