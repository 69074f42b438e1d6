package com.lanraria.objectmodel.siteRemote;

import com.google.inject.Inject;
import com.lanraria.events.EventBus;
import com.lanraria.events.SystemEvent;
import com.lanraria.rpc.RPCInterface;

/**
 * Lets a page report system events, such as an app start or the user going idle, to the
 * SiteRemote client and the other listeners of the event bus.
 */
@RPCInterface("siteRemote.events")
public class Events {
	EventBus eventBus;

	@Inject
	public Events(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	/**
	 * @param type the value of a SystemEvent.SystemEventType, e.g. 20 for AppStarted
	 * @param source the name of what the event is about, e.g. an app name; may be null
	 */
	public void post(int type, String source) {
		eventBus.post(new SystemEvent(SystemEvent.SystemEventType.fromValue(type), source));
	}

	/**
	 * @param delay how many seconds ago the event happened
	 */
	public void post(int type, String source, int delay) {
		eventBus.post(new SystemEvent(SystemEvent.SystemEventType.fromValue(type), source, delay));
	}
}
