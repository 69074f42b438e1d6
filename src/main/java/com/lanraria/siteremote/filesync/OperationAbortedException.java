package com.lanraria.siteremote.filesync;

/**
 * A long operation, such as a download or a check, was stopped before it finished.
 */
public class OperationAbortedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OperationAbortedException()
	{
		super("The operation was aborted.");
	}
}
