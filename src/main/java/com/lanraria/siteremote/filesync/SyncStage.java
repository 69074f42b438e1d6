package com.lanraria.siteremote.filesync;

/**
 * The steps of a sync task, in order.
 */
public enum SyncStage
{
	AddToTorrent,
	Downloading,
	WaitForAppointment,
	Synchronizing,
	Synchronized
}
