package com.lanraria.siteremote;

/**
 * Thrown when the named argument is missing or blank.
 */
public class ArgumentNullOrBlankException extends IllegalArgumentException {

	public ArgumentNullOrBlankException(String paramName) {
		super(paramName);
	}
}
