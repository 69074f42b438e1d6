package org.apache.log4j;

/**
 * The project's facade over log4j 1.2: the named logger of the log4j hierarchy.
 */
public final class Log4J {

	private Log4J() {
	}

	public static Logger getLogger(String name) {
		return LogManager.getLogger(name);
	}
}
