/*
 * Turns Android broadcasts into event-bus SystemEvents and keeps every receiver it registers on
 * the held Context, so close can unregister them all at once.
 */
package com.lanraria.siteremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanraria.events.EventBuses;
import com.lanraria.events.SystemEvent;
import com.lanraria.events.SystemEvent.SystemEventType;

import java.util.ArrayList;
import java.util.List;

public class EventBusPublisher {

	private Context context;
	private List<BroadcastReceiver> broadcastReceivers = new ArrayList<BroadcastReceiver>(10);

	public EventBusPublisher(Context context) {
		this.context = context;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		broadcastReceivers.add(receiver);
		context.registerReceiver(receiver, filter);	
	}
	
	/**
	 * Each broadcast with this action posts a new SystemEvent of the given type and source; the
	 * Intent's contents are not read.
	 */
	public void registerStatusEvent(String action, final SystemEventType type, final String source)
	{
		BroadcastReceiver b = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				EventBuses.post(new SystemEvent(type, source));
			}
			
		};
		registerReceiver(b, new IntentFilter(action));		
	}

	public void unregisterAll()
	{
		for (BroadcastReceiver b : broadcastReceivers)
		{
			context.unregisterReceiver(b);
		}
		// Clearing the list makes a second call do nothing instead of unregistering the same
		// receivers again.
		broadcastReceivers.clear();
	}
	public void close()
	{
		unregisterAll();
	}
}
