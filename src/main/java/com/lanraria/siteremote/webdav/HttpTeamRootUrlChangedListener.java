package com.lanraria.siteremote.webdav;

/**
 * Hears when the HTTP team root URL changes.
 */
public interface HttpTeamRootUrlChangedListener {
	/**
	 * @param httpUrl the new URL, or null if none is set
	 */
	void httpTeamRootUrlChanged(String httpUrl);
}
