/*
 * Lets scripts register callback IDs that are notified whenever a VncSessionEvent is posted on the
 * event bus. An inner handler object is registered on the bus in the constructor and unregistered
 * by dispose. On each event it sends a callback with only a null argument to every registered ID.
 */
package com.lanraria.objectmodel.siteRemote;

import com.google.inject.Inject;
import com.lanraria.events.VncSessionEvent;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashSet;
import java.util.Set;

@RPCInterface("siteRemote.vnc")
public class Vnc implements Disposable {
	/**
	 * Held in a set, so an ID registered twice is notified once, and a single unregister removes
	 * it.
	 */
	Set<Integer> sessionStartedListeners = new HashSet<Integer>();
	EventBus eventBus;
	ObjectModel objectModel;
	EventHandlers eventHandlers;

	@Inject
	public Vnc(EventBus eventBus, ObjectModel objectModel){
		this.eventBus = eventBus;
		this.objectModel = objectModel;

		eventHandlers = new EventHandlers();
		eventBus.register(eventHandlers);
	}

	public void registerSessionStartedListener(int callBackId) {
		sessionStartedListeners.add(callBackId);
	}

	public void unregisterSessionStartedListener(int callBackId) {
		sessionStartedListeners.remove(callBackId);
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		eventBus.unregister(eventHandlers);
	}

	public class EventHandlers {
		@Subscribe
		public void handleVncSessionEventEvent(VncSessionEvent vncSessionEventEvent) {
			for (int handle : sessionStartedListeners)
				objectModel.sendCallback(handle, null);
		}
	}
}
