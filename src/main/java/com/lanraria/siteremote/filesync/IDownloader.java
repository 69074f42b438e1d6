package com.lanraria.siteremote.filesync;

/**
 * Downloads the files of torrent tasks; the tasks are identified by their base64 info hash.
 */
public interface IDownloader
{
	/**
	 * @param subUrl the folder of the task below the root URL, or ""
	 */
	void Add(TorrentTask task, String subUrl) throws Exception;

	TorrentTask Get(String infoHash64) throws TorrentNotFoundException;

	DownloadState GetState(String infoHash64) throws TorrentNotFoundException;

	void Remove(String infoHash64) throws TorrentNotFoundException;

	void Start(String infoHash64) throws Exception;

	void Stop(String infoHash64) throws Exception;

	void addStateChangedListener(StateChangedListener listener);

	void removeStateChangedListener(StateChangedListener listener);

	void close();
}
