/*
 * Keeps HTTP authentication credentials in memory, keyed by a hostname and realm pair.
 */
package com.lanraria.core;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/* does NOT check for expiration or encrypt any credentials */
public class HttpAuthCache implements HttpAuthStore {
	Map<Pair<String,String>,Pair<String,String>> credentials = new HashMap<Pair<String,String>,Pair<String,String>>();
	
	@Override
	public void clearCredentials() {
		credentials.clear();
	}

	@Override
	public void saveCredentials(String hostname, String realm,
			String username, String password) {
		// Pair equality compares both members, so saving again for the same host and realm
		// replaces the earlier entry.
		credentials.put(new Pair<String,String>(hostname,realm),new Pair<String,String>(username,password));
	}
	
	@Override
	public String[] getCredentials(String hostname, String realm) {
		Pair<String,String> httpAuthUsernamePassword = credentials.get(new Pair<String,String>(hostname,realm));
 		// Returns null when nothing is stored; otherwise a two-element array holding the username,
 		// then the password.
 		return httpAuthUsernamePassword == null ? null : new String[] { httpAuthUsernamePassword.first, httpAuthUsernamePassword.second};
	}
}
