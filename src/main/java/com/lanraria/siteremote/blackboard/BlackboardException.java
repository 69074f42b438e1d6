package com.lanraria.siteremote.blackboard;

/**
 * A blackboard value could not be read, written or serialized.
 */
public class BlackboardException extends Exception {

	private static final long serialVersionUID = 1L;

	public BlackboardException(String message) {
		super(message);
	}

	public BlackboardException(String message, Throwable cause) {
		super(message, cause);
	}
}
