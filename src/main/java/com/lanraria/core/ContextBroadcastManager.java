/*
 * Implements BroadcastManager by forwarding each call to a single Context that is taken from the
 * ContextProvider at construction.
 */
package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.inject.Inject;

public class ContextBroadcastManager implements BroadcastManager {

	private final Context context;

	@Inject
	public ContextBroadcastManager(ContextProvider contextProvider) {
		// The context is fetched once here and kept; later calls do not ask the provider again, so
		// the provider must already hold a context when this object is built.
		this.context = contextProvider.getContext();
	}

	@Override
	public void broadcast(Intent intent, boolean sticky) {
		// The sticky flag selects sendStickyBroadcast, whose intent stays around for later
		// receivers until removeStickyBroadcast drops it.
		if (sticky) {
			this.context.sendStickyBroadcast(intent);
		} else {
			this.context.sendBroadcast(intent);
		}
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver broadcastReceiver,
			IntentFilter intentFilter) {
		return this.context.registerReceiver(broadcastReceiver, intentFilter);

	}

	@Override
	public void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
		this.context.unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void removeStickyBroadcast(Intent intent) {
		this.context.removeStickyBroadcast(intent);
	}
}
