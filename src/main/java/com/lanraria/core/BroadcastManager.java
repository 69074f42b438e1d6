/*
 * Registers and unregisters broadcast receivers, sends broadcasts either plain or sticky, and
 * removes sticky broadcasts, all behind one injectable interface.
 */
package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public interface BroadcastManager {

	Intent registerReceiver(BroadcastReceiver broadcastReceiver,
			IntentFilter intentFilter);

	void unregisterReceiver(BroadcastReceiver broadcastReceiver);

	void removeStickyBroadcast(Intent intent);

	void broadcast(Intent intent, boolean sticky);

}
