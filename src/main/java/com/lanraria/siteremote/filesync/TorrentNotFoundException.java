package com.lanraria.siteremote.filesync;

/**
 * The downloader has no task with the info hash.
 */
public class TorrentNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String infoHash64;

	public TorrentNotFoundException(String infoHash64)
	{
		super("No task with the info hash '" + infoHash64 + "'.");
		this.infoHash64 = infoHash64;
	}

	public String getInfoHash64()
	{
		return infoHash64;
	}
}
