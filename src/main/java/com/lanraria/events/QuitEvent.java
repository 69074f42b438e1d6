package com.lanraria.events;

import java.util.EventObject;

public class QuitEvent extends EventObject {

	private final boolean escape;

	/**
	 * escape is true when the user asked to leave the kiosk (gesture, home presses, escape
	 * command) and false for a plain quit.
	 */
	public QuitEvent(Object source, boolean escape) {
		super(source);
		this.escape = escape;
	}

	public boolean isEscape() {
		return escape;
	}

	public boolean isTriggered() {
		return escape;
	}
}
