package com.lanraria.siteremote;

/**
 * Thrown when the named argument is missing.
 */
public class ArgumentNullException extends IllegalArgumentException {

	public ArgumentNullException(String paramName) {
		super(paramName);
	}
}
