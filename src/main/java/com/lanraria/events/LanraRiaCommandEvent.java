package com.lanraria.events;

import java.util.EventObject;

import android.os.Bundle;

public class LanraRiaCommandEvent extends EventObject {

	private final String command;
	private final Bundle bundle;

	public LanraRiaCommandEvent(Object source, String command, Bundle bundle) {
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
