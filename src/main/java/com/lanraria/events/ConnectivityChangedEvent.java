package com.lanraria.events;

public class ConnectivityChangedEvent {
	public boolean connected;

	public ConnectivityChangedEvent(boolean connected) {
		this.connected = connected;
	}
}
