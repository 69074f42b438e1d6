package com.lanraria.siteremote.filesync;

import java.io.Serializable;

/**
 * The files of a sync task.
 */
public class Torrent implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String Name;

	public TorrentFile[] Files;
}
