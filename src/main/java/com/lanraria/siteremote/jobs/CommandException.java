package com.lanraria.siteremote.jobs;

/**
 * The server answered a command with an error, or its answer could not be used.
 */
public class CommandException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String commandName;

	public CommandException(String commandName, String message)
	{
		super(message);
		this.commandName = commandName;
	}

	public String getCommandName()
	{
		return commandName;
	}
}
