/*
 * Sync task states, each with a fixed integer code; find maps a code back to its state, or to null
 * when no state matches.
 */
package com.lanraria.siteremote.filesync;

public enum SyncState
{
	Running(0),
	Stopped(1),
	Paused(2),
	Preparing(3);
	
	private int value;
	
	SyncState(int value)
	{
		this.value = value;
	}
	
	public int toInteger()
	{
		return this.value;
	}
	
	public static SyncState find(int value) {
		for (SyncState state : SyncState.values()) {
			if (state.value == value) {
				return state;
			}
		}
		return null;
	}
}
