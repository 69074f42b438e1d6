/*
 * Holds two shared EventBusImpl instances, built with flag false and true and returned by
 * getSyncBus and getAsyncBus; the static post, register and unregister shortcuts act only on the
 * one from getSyncBus.
 */
package com.lanraria.events;

public final class EventBuses {

	private static final EventBus syncBus = new EventBusImpl(false);
	private static final EventBus asyncBus = new EventBusImpl(true);

	public static EventBus getAsyncBus() {
		return asyncBus;
	}

	public static EventBus getSyncBus() {
		return syncBus;
	}

	public static void post(Object event) {
		syncBus.post(event);
	}

	public static void register(Object object) {
		syncBus.register(object);
	}

	public static void unregister(Object object) {
		syncBus.unregister(object);
	}
}
