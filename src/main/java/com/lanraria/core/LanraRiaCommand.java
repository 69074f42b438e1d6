package com.lanraria.core;

import java.util.EventObject;
import java.util.List;

/**
 * A command for the kiosk's pages, with its arguments; page listeners receive every command that
 * starts with the prefix they registered.
 */
public class LanraRiaCommand extends EventObject {
	private final String command;
	private final List<Object> args;

	public LanraRiaCommand(Object source, String command, List<Object> args) {
		super(source);
		this.command = command;
		this.args = args;
	}

	public String getCommand() {
		return command;
	}

	public List<Object> getArgs() {
		return args;
	}
}
