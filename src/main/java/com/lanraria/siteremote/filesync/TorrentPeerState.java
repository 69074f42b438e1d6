package com.lanraria.siteremote.filesync;

import java.io.Serializable;

/**
 * The download state of a torrent that the client reports to the server.
 */
public class TorrentPeerState implements Serializable
{
	private static final long serialVersionUID = 1L;

	public boolean Complete;

	public long DataBytesDownloaded;

	public String InfoHash64;

	public String Name;

	/**
	 * One bit per piece, set for the downloaded pieces.
	 */
	public byte[] BitMap;

	private boolean failed;

	public TorrentPeerState(boolean complete, long dataBytesDownloaded, String infoHash64, String name, byte[] bitMap)
	{
		this.Complete = complete;
		this.DataBytesDownloaded = dataBytesDownloaded;
		this.InfoHash64 = infoHash64;
		this.Name = name;
		this.BitMap = bitMap;
	}

	public void SetFailed(boolean failed)
	{
		this.failed = failed;
	}

	public boolean IsFailed()
	{
		return failed;
	}
}
