package com.lanraria.siteremote.filesync;

/**
 * Downloads the files of one torrent task.
 */
interface ITaskDownloader
{
	TorrentTask getTask();

	String getInfoHash64();

	DownloadState getState();

	/**
	 * One bit per piece, set for the downloaded pieces.
	 */
	byte[] getBitMap();

	void Start();

	void Stop();
}
