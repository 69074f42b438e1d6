package com.lanraria.siteremote.filesync;

import java.io.Serializable;

/**
 * What to download for a sync task and where to put it.
 */
public class TorrentTask implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The download folder; a relative path is taken below the sync root.
	 */
	public String DownloadDir;

	public boolean IsRunning;

	/**
	 * Files already in the download folder may be overwritten.
	 */
	public boolean Overwrite;

	/**
	 * Files in the download folder that are not part of the torrent are deleted.
	 */
	public boolean Sync;

	private Torrent torrent;

	/**
	 * Identifies the torrent's content; the server gives it with the torrent.
	 */
	private String torrentInfoHash64;

	public TorrentTask(Torrent torrent, String torrentInfoHash64)
	{
		this.torrent = torrent;
		this.torrentInfoHash64 = torrentInfoHash64;
	}

	/**
	 * Copies the settings; the torrent is shared.
	 */
	public TorrentTask(TorrentTask task)
	{
		this.torrent = task.torrent;
		this.torrentInfoHash64 = task.torrentInfoHash64;
		this.DownloadDir = task.DownloadDir;
		this.IsRunning = task.IsRunning;
		this.Overwrite = task.Overwrite;
		this.Sync = task.Sync;
	}

	public Torrent GetTorrent()
	{
		return torrent;
	}

	public String GetTorrentInfoHash64()
	{
		return torrentInfoHash64;
	}
}
