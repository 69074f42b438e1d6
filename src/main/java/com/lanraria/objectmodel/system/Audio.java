/*
 * Reads and sets a stream's volume as a fraction of that stream's maximum, with both calls
 * published under the RPC name "volume".
 */
package com.lanraria.objectmodel.system;

import android.media.AudioManager;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface("system.audio")
public class Audio {

	AudioManager audioManager;

	@Inject
	public Audio(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	@RPCMethod("volume")
	public float getVolume(int streamType) {

		int currentVolume = audioManager.getStreamVolume(streamType);
		int maxVolume = audioManager.getStreamMaxVolume(streamType);
		// For example, level 7 of a maximum of 15 returns about 0.467.
		return (float)currentVolume/(float)maxVolume;
	}

	@RPCMethod("volume")
	public void setVolumeForStream(float volume, int streamType) {
		int maxVolume = audioManager.getStreamMaxVolume(streamType);
		// The cast truncates toward zero, so 0.5 of 15 sets level 7. Passing 0 as the flags shows
		// no volume UI.
		int newVolume = (int)(maxVolume * volume);
		audioManager.setStreamVolume(streamType, newVolume, 0);
	}

}
