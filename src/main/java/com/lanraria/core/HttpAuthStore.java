/*
 * Contract for saving, looking up and clearing HTTP auth credentials by hostname and realm.
 */
package com.lanraria.core;

public interface HttpAuthStore {
	public abstract void clearCredentials();

	public abstract void saveCredentials(String hostname, String realm,
			String username, String password);
	
	public abstract String[] getCredentials(String hostname, String realm);
}
