package com.lanraria.events;

/**
 * Contract shared by the synchronous and asynchronous buses handed out by EventBuses.
 */
public interface EventBus {

	/**
	 * Registers {@code object} to receive events.
	 * 
	 * @param object
	 *            object to register.
	 */
	void register(Object object);

	/**
	 * Unregisters a registered {@code object}.
	 * 
	 * @param object
	 *            object to unregister.
	 */
	void unregister(Object object);

	/**
	 * Posts an event to this bus instance.
	 * 
	 * @param event
	 *            event to post.
	 */
	void post(Object event);

}
