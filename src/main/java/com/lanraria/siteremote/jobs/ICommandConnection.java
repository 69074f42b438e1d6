package com.lanraria.siteremote.jobs;

/**
 * Sends commands to the server and hands the answers to them.
 */
public interface ICommandConnection
{
	/**
	 * Sends the command and passes the answer to {@link Command#complete(Object, Object)}, or a
	 * failure to {@link Command#onError(Exception)}.
	 *
	 * @return false if the command could not be sent or answered
	 * @throws CommandException the server answered with an error
	 */
	boolean sendCommand(Command command) throws CommandException;

	boolean isOpen();
}
