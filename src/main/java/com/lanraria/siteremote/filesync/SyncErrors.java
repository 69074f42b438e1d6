package com.lanraria.siteremote.filesync;

/**
 * The last error of a sync task.
 */
public enum SyncErrors
{
	None,
	AddToTorrentFailed,
	ServiceNotAvailable,
	FirewallOrNatNotOpen,
	NotEnoughDiskSpace,
	TorrentStopped,
	TorrentStartStopFailed,
	CopyFailed
}
