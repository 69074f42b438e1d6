package com.lanraria.siteremote.sitecaster;

/**
 * A SiteCaster command read from the blackboard as JSON: an id that changes with every new
 * command, and the content.
 */
public class SiteCasterCommand {

	public SiteCasterCommand() {
	}

	public String Id;
	public String Content;
}
