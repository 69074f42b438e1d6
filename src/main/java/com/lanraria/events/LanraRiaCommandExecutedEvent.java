package com.lanraria.events;

import android.os.Bundle;

import java.util.EventObject;

/**
 * Answers a LanraRiaCommandEvent once its command has run. It is not a subclass, so the
 * command's own subscribers don't receive it.
 */
public class LanraRiaCommandExecutedEvent extends EventObject {
	private final String command;
	private final Bundle bundle;

	public LanraRiaCommandExecutedEvent(Object source, String command, Bundle bundle) {
		super(source);
		this.command = command;
		this.bundle = bundle;
	}

	public String getCommand() {
		return command;
	}

	public Bundle getBundle() {
		return bundle;
	}
}
