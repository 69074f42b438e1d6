package com.lanraria.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Posts a ConnectivityChangedEvent for each connectivity broadcast the kiosk receives.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	private final EventBus eventBus;

	public ConnectivityReceiver(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		eventBus.post(new ConnectivityChangedEvent(networkInfo != null && networkInfo.isConnected()));
	}
}
